/*
 * Exercises pin logins of users already stored on the device. A right pin finishes LoginActivity
 * with the chosen institution and records who logged in last; a wrong pin gives a toast until the
 * third miss brings up a warning overlay. When the server reports the user locked or the device
 * guid unknown, stored data is dropped, and an unknown device falls back to the SMS-code
 * challenge. A password login of a stored user whose device guid is known needs no code.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.commonmodules.logincomponent.utils.LoginPrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class QuickLoginTest extends LoginTestBase {

    @Test
    public void storedUserLogsInWithPincode() {
        storeUser(12, "bo", "Bo Holm", "device-bo");
        LoginActivity activity = launch(LoginType.LOGIN);

        quickLogin(activity, "Bo Holm", "1234");

        waitUntil(activity::isFinishing);
        assertEquals(100, shadowOf(activity).getResultCode());
        // 104 is the institution the server returns for this user, passed back as institution_id;
        // last_user_to_login holds the user id as a string.
        assertEquals(104, shadowOf(activity).getResultIntent().getIntExtra("institution_id", 0));
        assertEquals("12", pref("last_user_to_login"));
    }

    @Test
    public void thirdWrongPincodeShowsTheWarning() {
        storeUser(12, "bo", "Bo Holm", "device-bo");
        LoginActivity activity = launch(LoginType.LOGIN);
        for (String pin : new String[]{"1111", "2222"}) {
            quickLogin(activity, "Bo Holm", pin);
            waitUntil(() -> activity.getString(R.string.quicklogin_alert_wrong_userpass).equals(toast()));
            // Reset so that the next round waits for its own toast and does not see the one before
            // it.
            ShadowToast.reset();
        }

        quickLogin(activity, "Bo Holm", "3333");
        // The overlay's views exist only once the overlay is shown, so the appearance of its title
        // view is the signal.
        waitUntil(() -> activity.findViewById(R.id.overlay_title) != null);
        assertEquals(activity.getString(R.string.quicklogin_alert_highlight_overlay_3_wrong_attempts_header),
                ((TextView) activity.findViewById(R.id.overlay_title)).getText().toString());
    }

    @Test
    public void lockedUserIsRemovedFromTheDevice() {
        storeUser(17, "gerda", "Gerda Vang", "device-gerda");
        LoginActivity activity = launch(LoginType.LOGIN);

        quickLogin(activity, "Gerda Vang", "9999");

        waitForDialog();
        assertEquals(activity.getString(R.string.quicklogin_alert_too_many_login_attempts_message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // A locked user loses both the profile and the device guid, and the pager shrinks to the
        // new-user page alone.
        assertEquals(0, LoginPrefUtils.getStoredUsers().size());
        assertNull(pref("gerda_instance_guid_post_pincode"));
        assertEquals(1, activity.employeePager.getCount());
    }

    @Test
    public void unknownDeviceRestartsWithTheChallenge() {
        // The server does not know this guid, so it drops the saved guid and sends a code, which
        // brings up the code dialog.
        storeUser(12, "bo", "Bo Holm", "device-of-old");
        LoginActivity activity = launch(LoginType.LOGIN);

        quickLogin(activity, "Bo Holm", "1234");

        waitForDialog();
        assertNull(pref("bo_instance_guid_post_pincode"));
        assertNotNull(server.codeFor("bo"));
    }

    @Test
    public void passwordLoginOfAUserWithSavedDeviceSkipsTheChallenge() {
        storeUser(12, "bo", "Bo Holm", "device-bo");
        LoginActivity activity = launch(LoginType.LOGIN);

        submit(activity, "bo", "bo-pass");

        waitUntil(activity::isFinishing);
        assertEquals(100, shadowOf(activity).getResultCode());
        // With the device known, no code is ever made for this user.
        assertNull(server.codeFor("bo"));
    }

    @Test
    public void removedUserLeavesPagerAndStorage() {
        storeUser(12, "bo", "Bo Holm", "device-bo");
        LoginActivity activity = launch(LoginType.LOGIN);

        // Clicking a page's remove icon removes the user from the pager, the stored list and the
        // guid pref.
        page(activity, "Bo Holm").findViewById(R.id.imageview_employee_pager_container_remove_user).performClick();
        idle();

        assertEquals(1, activity.employeePager.getCount());
        assertEquals(0, LoginPrefUtils.getStoredUsers().size());
        assertNull(pref("bo_instance_guid_post_pincode"));
    }
}
