/*
 * Tests a user's first login on a device against the server provided by LoginTestBase.
 * toPincodeCreation brings each test to the pincode creation step: it logs in with username and
 * password, enters the code the server issued for that user, and waits for createNewPincodeMode.
 * From there the tests cover creating a matching pincode and choosing an institution, resending
 * the code by mail, mismatched entries, a pincode set elsewhere in the meantime, and leaving
 * pincode creation.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.commonmodules.logincomponent.api.LoginVolleySingleton;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class FirstLoginTest extends LoginTestBase {

    private LoginActivity toPincodeCreation() {
        LoginActivity activity = launch(LoginType.LOGIN);
        submit(activity, "anna", "anna-pass");
        enterCode("anna");
        waitUntil(() -> activity.createNewPincodeMode);
        return activity;
    }

    @Test
    public void firstLoginApprovesTheDeviceCreatesPincodeAndChoosesInstitution() {
        LoginActivity activity = toPincodeCreation();
        // A preference keyed by the username already exists before any pincode is entered.
        assertNotNull(pref("anna_instance_guid_post_pincode"));

        // The same four digits are entered twice, first as the new pincode and then as its
        // confirmation.
        pressPin(activity, "1234");
        pressPin(activity, "1234");
        waitForDialog();
        AlertDialog institutions = dialog();
        // The user has three institutions, and choosing the first and confirming ends the login.
        assertEquals(3, institutions.getListView().getCount());
        institutions.getListView().setItemChecked(0, true);
        institutions.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The result carries the same token the singleton holds for later requests, plus the ids
        // of the chosen institution and of the user, while last_user_to_login stores user id 11 as
        // text.
        assertEquals(100, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(LoginVolleySingleton.getInstance().getToken(), result.getStringExtra("login_token"));
        assertNotNull(result.getStringExtra("login_token"));
        assertEquals(102, result.getIntExtra("institution_id", 0));
        assertEquals("Amager Skole", result.getStringExtra("institution_name"));
        assertEquals(11, result.getIntExtra("user_id", 0));
        assertEquals("https://amager.example.dk/start", result.getStringExtra("landing_page_url"));
        assertEquals("11", pref("last_user_to_login"));
    }

    @Test
    public void codeIsResentAsMailUnlessTheUserHasNoMailAddress() {
        LoginActivity activity = launch(LoginType.LOGIN);
        submit(activity, "anna", "anna-pass");
        waitForDialog();
        // The SMS code is read before the resend so the test can check that the mail resend
        // produces a new one.
        String smsCode = server.codeFor("anna");
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> activity.getString(R.string.quicklogin_alert_smsvalidation_email_sent).equals(toast()));
        // The code dialog stays open after the resend so the user can type the new code.
        assertTrue(dialog().isShowing());
        assertNotEquals(smsCode, server.codeFor("anna"));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // carl has no mail address, so the same resend ends in the failure toast.
        submit(activity, "carl", "carl-pass");
        waitForDialog();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitUntil(() -> activity.getString(R.string.quicklogin_alert_forgot_password_failed).equals(toast()));
    }

    @Test
    public void pincodeEntriesMustMatch() {
        LoginActivity activity = toPincodeCreation();
        pressPin(activity, "1234");
        // After the first entry the sub header asks for confirmation, and a different second entry
        // shows the no-match text and starts over, so the next two equal entries succeed.
        assertEquals(activity.getString(R.string.quicklogin_pin_controller_create_pin_confirm), activity.pincodeSubHeader.getText().toString());
        pressPin(activity, "5678");
        assertEquals(activity.getString(R.string.quicklogin_pin_controller_create_pin_no_match), activity.pincodeSubHeader.getText().toString());

        pressPin(activity, "4321");
        pressPin(activity, "4321");
        waitForDialog();
        assertEquals(3, dialog().getListView().getCount());
    }

    @Test
    public void pincodeSetMeanwhileReturnsToLogin() throws Exception {
        LoginActivity activity = toPincodeCreation();
        // Sets a pincode on the server for the same session over a plain HttpURLConnection with
        // the session token header, so the app's own request later finds a pincode already set.
        HttpURLConnection elsewhere = (HttpURLConnection) new URL(server.baseUrl() + "/auth/setpincode/9876").openConnection();
        elsewhere.setRequestMethod("PUT");
        elsewhere.setRequestProperty("X-SessionToken", LoginVolleySingleton.getInstance().getToken());
        assertEquals(200, elsewhere.getResponseCode());

        pressPin(activity, "1234");
        pressPin(activity, "1234");
        waitUntil(() -> activity.getString(R.string.quicklogin_alert_apierror_putpincode_already_set_message).equals(toast()));
        // The app shows the already-set toast and returns to the main login view.
        assertEquals(R.id.login_main_body_wrapper, activity.viewFlipper.getCurrentView().getId());
    }

    @Test
    public void leavingPincodeCreationForgetsTheDeviceAndAsksForInstitution() {
        LoginActivity activity = toPincodeCreation();
        // Going back during pincode creation deletes the stored device preference and returns to
        // the login view.
        activity.onBackPressed();
        assertNull(pref("anna_instance_guid_post_pincode"));
        assertEquals(R.id.login_main_body_wrapper, activity.viewFlipper.getCurrentView().getId());

        waitForDialog();
        // The arrow is disabled first so the assertion shows that cancelling the institution
        // dialog is what enables it again.
        activity.employeePager.setSubmitArrowEnabledStatus(false);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog().isShowing());
        assertTrue(newUserPage(activity).findViewById(R.id.imageview_login_component_arrow_signin).isEnabled());
    }
}
