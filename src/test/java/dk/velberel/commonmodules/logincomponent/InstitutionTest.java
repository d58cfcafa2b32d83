/*
 * Drives password logins through LoginActivity against LoginApiStubServer to check how the
 * institution choice is handled. A user whose stored profile names an earlier institution is asked
 * to choose, with that institution already checked. A user the server gives no institution gets an
 * error toast, and the screen stays open.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.AlertDialog;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;

import org.junit.Test;

public class InstitutionTest extends LoginTestBase {

    @Test
    public void severalInstitutionsAskWithThePreviousOneChosen() {
        storeUser("{\"Id\":11,\"Username\":\"anna\",\"Name\":\"Anna Marie Berg\",\"previouslySelectedInstitution\":"
                + "{\"InstitutionId\":103,\"InstitutionName\":\"Nordby Skole\"}}", "device-anna");
        LoginActivity activity = launch(LoginType.LOGIN);

        submit(activity, "anna", "anna-pass");

        waitForDialog();
        AlertDialog institutions = dialog();
        // Row 1 must start checked because the stored previouslySelectedInstitution, id 103, is
        // the institution shown in that row.
        assertEquals(1, institutions.getListView().getCheckedItemPosition());
        assertEquals("Nordby Skole", institutions.getListView().getItemAtPosition(1));
        // Cancelling the choice closes the dialog but leaves the activity running, so the user
        // stays on the login screen.
        institutions.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(institutions.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noInstitutionIsAnError() {
        storeUser(13, "carl", "Carl Lund", "device-carl");
        LoginActivity activity = launch(LoginType.LOGIN);

        submit(activity, "carl", "carl-pass");

        waitUntil(() -> activity.getString(R.string.quicklogin_alert_no_institutions).equals(toast()));
        assertFalse(activity.isFinishing());
    }
}
