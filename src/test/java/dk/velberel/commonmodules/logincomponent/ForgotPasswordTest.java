/*
 * Tests the forgot password flow, where askForNewPassword taps the link, types a username into the
 * input dialog's field and confirms. A user with a mail address gets the success toast. A user
 * without one gets the highlight overlay, whose steps the tests walk through, and the NemID step
 * appears only when Config.hasNemId is true.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.nemteacher.config.Config;

import org.junit.Test;

public class ForgotPasswordTest extends LoginTestBase {

    private static void askForNewPassword(LoginActivity activity, String username) {
        activity.tvForgotPassword.performClick();
        waitForDialog();
        ((EditText) dialog().findViewById(R.id.custom_input_dialog_input)).setText(username);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String overlayText(LoginActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void resetIsSentToTheUsersMail() {
        LoginActivity activity = launch(LoginType.LOGIN);
        askForNewPassword(activity, "anna");
        waitUntil(() -> activity.getString(R.string.quicklogin_alert_forgot_password_success).equals(toast()));
    }

    @Test
    public void userWithoutMailIsShownTheWayToNemId() {
        LoginActivity activity = launch(LoginType.LOGIN);
        askForNewPassword(activity, "dorte");

        // The overlay appears only after the server answers, so the test waits until its title
        // view exists.
        waitUntil(() -> activity.findViewById(R.id.overlay_title) != null);
        assertEquals(activity.getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_header), overlayText(activity, R.id.overlay_title));
        activity.findViewById(R.id.overlay_button).performClick();
        assertEquals(activity.getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_step2_message), overlayText(activity, R.id.overlay_text));
        assertEquals(activity.getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_step2_button), overlayText(activity, R.id.overlay_button));
        activity.findViewById(R.id.overlay_button).performClick();
        assertEquals(activity.getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_step3_message), overlayText(activity, R.id.overlay_text));
        // This step marks a view on screen, so the marker is shown over it.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlay_marker).getVisibility());
        activity.findViewById(R.id.overlay_button).performClick();
        // After the last step the overlay is removed from the content root, so its views are no
        // longer found.
        assertNull(activity.findViewById(R.id.overlay_title));
    }

    @Test
    public void withoutNemIdTheOverlayEndsAfterOnePage() {
        // The flag is set before launch so the login screen starts without NemID and hides its
        // link.
        Config.hasNemId = false;
        LoginActivity activity = launch(LoginType.LOGIN);
        assertEquals(View.GONE, activity.tvNemId.getVisibility());
        askForNewPassword(activity, "dorte");

        waitUntil(() -> activity.findViewById(R.id.overlay_title) != null);
        activity.findViewById(R.id.overlay_button).performClick();
        // Without NemID, step 2 is left out: one press leads from the header page straight to step
        // 3, and the next press closes the overlay.
        assertEquals(activity.getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_step3_button), overlayText(activity, R.id.overlay_button));
        activity.findViewById(R.id.overlay_button).performClick();
        assertNull(activity.findViewById(R.id.overlay_title));
    }
}
