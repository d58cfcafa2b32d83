/*
 * Small stateless helpers for the login screens: hiding the soft keyboard, converting dp to pixels
 * using the application context's display metrics, and finding a profile's position in a list by
 * id.
 */
package dk.velberel.commonmodules.logincomponent.utils.helpers;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import dk.velberel.commonmodules.logincomponent.api.LoginApplicationContext;
import dk.velberel.commonmodules.logincomponent.models.profile.EmployeeProfile;

import java.util.List;

public class UtilsHelper {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        View v = activity.getCurrentFocus();
        // With no focused view, a fresh View is created so there is still an object to ask for a
        // window token.
        if (v == null) v = new View(activity);

        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = LoginApplicationContext.getAppContext().getResources().getDisplayMetrics();
        // Scales by the logical density; for example 10 dp at density 2 (320 dpi) gives 20 px.
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Returns -1 when no profile has the id. The loop does not stop at a match, so with several
     * matches the last one found decides the result, and its position comes from list.indexOf,
     * which returns the first element equal to it.
     */
    public static int indexOfUserProfileInUserProfileList(List<EmployeeProfile> list, int userProfileId) {
        int savedProfileIndex = -1;

        for (EmployeeProfile ep : list) {
            if (ep.getId() == userProfileId) {
                savedProfileIndex = list.indexOf(ep);
            }
        }
        return savedProfileIndex;
    }

}
