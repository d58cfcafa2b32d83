/*
 * Robolectric tests of the GeneralUtils helpers: which URLs count as internal, how the yes/no
 * dialog reports the pressed button, how a runtime permission is requested, and where the app
 * language and version come from. The dialog and permission tests each build their own
 * MainActivity. The permission test must grant CAMERA only after its first check and request, and
 * then build a second activity to see the granted state.
 */
package dk.velberel.nemteacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import dk.velberel.nemteacher.api.ApplicationContext;
import dk.velberel.nemteacher.config.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilsTest {

    @Test
    public void onlyConfiguredPrefixesAreInternal() {
        String internal = Config.internalUrls[0];
        // An upper-cased configured prefix with a path after it must still count as internal, so
        // the check must ignore case and allow trailing paths.
        assertFalse(GeneralUtils.isUrlExternal(internal.toUpperCase() + "/users/employeeme"));
        // The same prefix placed after another host must count as external, so only a leading
        // match makes a URL internal.
        assertTrue(GeneralUtils.isUrlExternal("https://example.org" + internal));
    }

    @Test
    public void questionDialogAnswersWithTheButtonPressed() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final List<String> answers = new ArrayList<>();
        GeneralUtils.QuestionResponse response = new GeneralUtils.QuestionResponse() {
            public void positive() {
                answers.add("positive");
            }

            public void negative() {
                answers.add("negative");
            }
        };

        // A new dialog is shown for each button, so each click answers its own dialog.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            GeneralUtils.showQuestionDialog(activity, "Log out?", response);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            // AlertDialog delivers button clicks through a Handler message, so the listener runs
            // only after the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The order of the answers follows the loop's button order.
        assertEquals(List.of("positive", "negative"), answers);
        assertEquals(activity.getString(R.string.logout_alert_cancel),
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void permissionIsAskedForOnlyUntilGranted() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertFalse(GeneralUtils.hasPermission(activity, Manifest.permission.CAMERA));

        GeneralUtils.askForPermission(activity, Manifest.permission.CAMERA);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The helper must use request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // The grant is made on the application, so the activity built next sees it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity granted = Robolectric.setupActivity(MainActivity.class);
        GeneralUtils.askForPermission(granted, Manifest.permission.CAMERA);
        assertTrue(GeneralUtils.hasPermission(granted, Manifest.permission.CAMERA));
        // Null means the second activity never sent a request, because its permission was already
        // granted.
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void appLanguageAndVersionComeFromLocaleAndManifest() {
        assertEquals(Locale.getDefault().getLanguage(), GeneralUtils.getAppLang());
        // This must equal the versionName the build writes into the manifest. The cast needs the
        // test application to be an ApplicationContext.
        assertEquals("1.0.150-deaaed6", GeneralUtils.getAppVersionName((ApplicationContext) RuntimeEnvironment.getApplication()));
    }
}
