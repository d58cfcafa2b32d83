/*
 * Checks how LoginActivity behaves for each LoginType and around its input. In VALIDATION mode the
 * close link cancels, and either a pin login or a password-plus-code login ends with RESULT_OK.
 * Back first leaves the pin page, then sends the user to the home screen instead of finishing. No
 * request goes out when a field is empty or no network is reported.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;

import org.junit.Test;

public class ModesTest extends LoginTestBase {

    @Test
    public void validationCloseLinkCancels() {
        LoginActivity activity = launch(LoginType.VALIDATION);
        assertEquals(View.VISIBLE, activity.tvCloseWindow.getVisibility());

        activity.tvCloseWindow.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void validationEndsOkAfterLogonOrChallenge() {
        storeUser(12, "bo", "Bo Holm", "device-bo");
        LoginActivity byPincode = launch(LoginType.VALIDATION);
        quickLogin(byPincode, "Bo Holm", "1234");
        waitUntil(byPincode::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(byPincode).getResultCode());
        // Validation returns no data, unlike the LOGIN result that other tests read extras from.
        assertNull(shadowOf(byPincode).getResultIntent());

        LoginActivity byChallenge = launch(LoginType.VALIDATION);
        submit(byChallenge, "anna", "anna-pass");
        enterCode("anna");
        waitUntil(byChallenge::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(byChallenge).getResultCode());
    }

    @Test
    public void backLeavesThePincodePageThenSendsHomeForward() {
        storeUser(12, "bo", "Bo Holm", "device-bo");
        LoginActivity activity = launch(LoginType.LOGIN);
        page(activity, "Bo Holm").performClick();
        assertEquals(R.id.pincode_wrapper, activity.viewFlipper.getCurrentView().getId());

        // The first back only flips the ViewFlipper back to the main body and starts nothing.
        activity.onBackPressed();
        assertEquals(R.id.login_main_body_wrapper, activity.viewFlipper.getCurrentView().getId());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The second back starts a home-screen intent and leaves the activity running.
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nothingIsSentWithoutNetworkOrInput() {
        LoginActivity activity = launch(LoginType.LOGIN);
        submit(activity, "anna", "");
        submit(activity, "", "anna-pass");
        // The sign-in arrow stays enabled after the empty submits; the real check is the assert at
        // the end that the server made no code.
        assertTrue(newUserPage(activity).findViewById(R.id.imageview_login_component_arrow_signin).isEnabled());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing both the wifi and the mobile network info makes the activity see no connection,
        // so it shows a toast instead of sending.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        submit(activity, "anna", "anna-pass");
        assertEquals(activity.getString(R.string.quicklogin_alert_no_internet), toast());

        idle();
        // No code for this user shows that none of the three submits reached the server.
        assertNull(server.codeFor("anna"));
    }
}
