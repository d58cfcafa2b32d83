/*
 * Checks rules of the login component that do not depend on the screen layout: how LoginPrefUtils
 * merges and removes stored profiles, how EmployeeProfile derives initials and orders
 * institutions, and which toast each server refusal produces. Profiles are built straight from
 * JSON with the same Gson the requests use, so the keys here must match the server's. The last
 * test calls LoginVolleyFeedHandles directly to see that an HTTP failure reaches
 * NetworkListener.onError with its status code.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.commonmodules.logincomponent.api.LoginApplicationContext;
import dk.velberel.commonmodules.logincomponent.api.LoginVolleyFeedHandles;
import dk.velberel.commonmodules.logincomponent.api.NetworkListener;
import dk.velberel.commonmodules.logincomponent.api.requests.GsonRequest;
import dk.velberel.commonmodules.logincomponent.models.profile.EmployeeProfile;
import dk.velberel.commonmodules.logincomponent.models.profile.InstitutionModel;
import dk.velberel.commonmodules.logincomponent.utils.LoginPrefUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LoginRulesTest extends LoginTestBase {

    /**
     * Parses with GsonRequest's shared Gson, so the JSON is read the same way real responses are.
     */
    private static EmployeeProfile profile(String json) {
        return GsonRequest.getGson().fromJson(json, EmployeeProfile.class);
    }

    @Test
    public void updatingAStoredUserKeepsPlaceColourAndInstitution() {
        storeUser("{\"Id\":11,\"Username\":\"anna\",\"Name\":\"Anna\",\"defaultProfileImageColour\":-123,"
                + "\"previouslySelectedInstitution\":{\"InstitutionId\":103,\"InstitutionName\":\"Nordby Skole\"}}", "device-anna");
        storeUser(12, "bo", "Bo Holm", "device-bo");

        // The incoming profile has a new name and colour -5 but no previouslySelectedInstitution;
        // the asserts below show that the name is replaced while the stored colour -123 and
        // institution 103 survive.
        EmployeeProfile updated = LoginPrefUtils.updateSingleUser(profile("{\"Id\":11,\"Username\":\"anna\",\"Name\":\"Anna Berg\","
                + "\"Institutions\":[{\"InstitutionId\":103,\"InstitutionName\":\"Nordby Skole\"}],\"defaultProfileImageColour\":-5}"));

        List<EmployeeProfile> stored = LoginPrefUtils.getStoredUsers();
        // Order is kept: the updated user stays at index 0, ahead of the user stored second.
        assertEquals("Anna Berg", stored.get(0).getName());
        assertEquals(12, stored.get(1).getId());
        assertEquals(-123, updated.getDefaultProfileImageColour());
        assertEquals(103, stored.get(0).getPreviouslySelectedInstitution().getInstitutionId());

        // Removing by id also drops that user's device guid pref, which is keyed by username, and
        // leaves the other user's guid in place.
        LoginPrefUtils.removeSingleStoredUser(11);
        assertEquals(1, LoginPrefUtils.getStoredUsers().size());
        assertNull(pref("anna_instance_guid_post_pincode"));
        assertEquals("device-bo", pref("bo_instance_guid_post_pincode"));
    }

    @Test
    public void initialsAndInstitutionOrder() {
        // Initials are the first letters of the first and last words, uppercased: three words give
        // AB, one word gives A, a missing or empty name gives an empty string, and a leading space
        // is ignored.
        assertEquals("AB", profile("{\"Name\":\"anna marie berg\"}").getInitials());
        assertEquals("A", profile("{\"Name\":\"anna\"}").getInitials());
        assertEquals("", new EmployeeProfile().getInitials());
        assertEquals("", profile("{\"Name\":\"\"}").getInitials());
        assertEquals("AB", profile("{\"Name\":\" anna berg\"}").getInitials());

        // The institutions come back sorted by name, not in the order the JSON lists them.
        InstitutionModel[] institutions = profile("{\"Institutions\":[{\"InstitutionName\":\"Vesterbro\"},"
                + "{\"InstitutionName\":\"Amager\"},{\"InstitutionName\":\"Nordby\"}]}").getInstitutions();
        String[] names = new String[institutions.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = institutions[i].getInstitutionName();
        }
        assertArrayEquals(new String[]{"Amager", "Nordby", "Vesterbro"}, names);
    }

    @Test
    public void challengeRefusalsAreExplained() {
        LoginActivity activity = launch(LoginType.LOGIN);
        // A wrong password gives the wrong-credentials toast; the second login is for a user the
        // server refuses SMS for, and that toast is formatted with the customer name from the
        // launch intent.
        submit(activity, "anna", "wrong");
        waitUntil(() -> activity.getString(R.string.quicklogin_alert_wrong_userpass).equals(toast()));

        submit(activity, "dorte", "dorte-pass");
        waitUntil(() -> String.format(activity.getString(R.string.login_sms_not_available), "Ellystoffl").equals(toast()));
    }

    @Test
    public void wrongAndExpiredCodesAreExplained() {
        LoginActivity activity = launch(LoginType.LOGIN);
        submit(activity, "anna", "anna-pass");
        waitForDialog();
        ((EditText) dialog().findViewById(R.id.custom_input_dialog_input)).setText("wrong");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> activity.getString(R.string.quicklogin_alert_smsvalidation_wrong_code).equals(toast()));

        // A negative code lifetime on the server makes even the right code count as expired.
        server.codeLifetimeMillis = -1;
        submit(activity, "anna", "anna-pass");
        enterCode("anna");
        waitUntil(() -> activity.getString(R.string.quicklogin_alert_smsvalidation_expired_code).equals(toast()));
    }

    @Test
    public void unpaidCustomerIsTold() {
        storeUser(15, "erik", "Erik Dahl", "device-erik");
        LoginActivity activity = launch(LoginType.LOGIN);
        submit(activity, "erik", "erik-pass");
        waitUntil(() -> activity.getString(R.string.quicklogin_customer_payment_missing).equals(toast()));
    }

    @Test
    public void failedInstanceRequestReachesTheListener() {
        final List<Integer> statuses = new ArrayList<>();
        // Sent without any screen, right after startServer cleared the Volley token; the test
        // expects the failure's 401 status to reach onError.
        new LoginVolleyFeedHandles(LoginApplicationContext.getAppContext(), server.baseUrl()).getInstanceGuid(new NetworkListener<String>() {
            public void onError(String message, int statusCode) {
                statuses.add(statusCode);
            }

            public void acceptResponse(String response) {
            }
        });
        // onError arrives on the main looper, so waitUntil has to idle it before the list can
        // fill.
        waitUntil(() -> !statuses.isEmpty());
        assertEquals(401, (int) statuses.get(0));
    }
}
