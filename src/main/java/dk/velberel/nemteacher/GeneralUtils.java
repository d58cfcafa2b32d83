/*
 * Shared app helpers for runtime permissions, the device language, the installed version name,
 * deciding whether a URL leaves the app, and a two-button confirmation dialog. The dialog passes
 * the user's choice back through the QuestionResponse callback interface. None of the methods keep
 * state between calls.
 */
package dk.velberel.nemteacher;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import dk.velberel.nemteacher.api.ApplicationContext;
import dk.velberel.nemteacher.config.Config;

import java.util.Locale;

public class GeneralUtils {

    /**
     * Requests the permission with request code 1 only when it is not yet granted and no rationale
     * needs showing; if a rationale is due, nothing happens, and the result arrives in the
     * activity's permission callback.
     */
    public static void askForPermission(Activity mainActivity, String permission) {
        if (ContextCompat.checkSelfPermission(mainActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, permission)) {
                ActivityCompat.requestPermissions(mainActivity,
                        new String[]{permission},
                        1);
            }
        }
    }

    public static String getAppLang() {
        // Gives the default locale's lowercase language code, such as "en", not the full locale.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Returns null when the package info cannot be found, so callers must handle a missing version
     * name.
     */
    public static String getAppVersionName(ApplicationContext ctx) {
        String versionName = null;
        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static boolean hasPermission(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Comparison is a case-insensitive prefix test, so a URL counts as internal if it starts with
     * any entry in Config.internalUrls, for example prefix "abc" makes "ABCdef" internal; with an
     * empty list every URL is external.
     */
    public static boolean isUrlExternal(String url) {
        boolean returnValue = true;
        for (String internalUrl : Config.internalUrls) {
            if (url.toLowerCase().startsWith(internalUrl.toLowerCase())) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    public static void showQuestionDialog(Activity activity, String message, final QuestionResponse response) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the two button constants are handled; closing the dialog any other way
                // calls neither callback method.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        response.positive();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        response.negative();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The button labels come from the logout confirm and cancel strings, whatever message is
        // shown.
        builder.setMessage(message)
                .setPositiveButton(activity.getResources().getString(R.string.logout_alert_confirm), dialogClickListener)
                .setNegativeButton(activity.getResources().getString(R.string.logout_alert_cancel), dialogClickListener).show();
    }

    /**
     * Implemented by callers of showQuestionDialog; exactly one method runs per button press, on
     * the thread that delivers the click.
     */
    public interface QuestionResponse {
        void positive();
        void negative();
    }

}
