/*
 * Shared JUnit base run under Robolectric. Before each test it starts a fresh LoginApiStubServer,
 * points the app config at it, and clears the cached token and current profile so that one test's
 * login cannot leak into the next. Its helpers work LoginActivity the way a user would: typing on
 * the new-user pager page, pressing pin keys and approving dialogs. waitUntil polls the main
 * looper until Volley's answers have arrived. storeUser seeds shared preferences with profiles and
 * device guids, as an earlier login leaves them.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.commonmodules.logincomponent.api.LoginApplicationContext;
import dk.velberel.commonmodules.logincomponent.api.LoginVolleySingleton;
import dk.velberel.commonmodules.logincomponent.api.requests.GsonRequest;
import dk.velberel.commonmodules.logincomponent.models.profile.EmployeeProfile;
import dk.velberel.commonmodules.logincomponent.utils.LoginPrefUtils;
import dk.velberel.nemteacher.MainActivity;
import dk.velberel.nemteacher.config.Config;
import dk.velberel.stubserver.LoginApiStubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stand-in login API server for each test and drives the login screen as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LoginTestBase {

    protected LoginApiStubServer server;

    @Before
    public void startServer() throws Exception {
        // Each test needs its own server, and Config.baseApiUrl must hold its address before any
        // activity starts; StartTest expects the launcher's intent to carry exactly this address.
        server = new LoginApiStubServer(0);
        Config.baseApiUrl = server.baseUrl();
        // StartTest relies on this to find the NemID link visible.
        Config.hasNemId = true;
        // The token and current profile are static, so they must be cleared to keep a login from
        // carrying over between tests.
        LoginVolleySingleton.getInstance().setToken(null);
        EmployeeProfile.setSelf(null);
    }

    @After
    public void stopServer() {
        // An @After method also runs when the test fails, so a server never outlives its test.
        server.stop();
    }

    /** The intent MainActivity starts the login screen with, in the given mode. */
    protected static Intent loginIntent(LoginType type) {
        // The launcher itself is started and its outgoing intent taken, so tests get the same
        // extras MainActivity sends (base URL, customer name, app meta); only the login type is
        // replaced.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.putExtra(KeyVariables.LOGIN_TYPE_INTENT_KEY, type);
    }

    protected static LoginActivity launch(LoginType type) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, loginIntent(type)).setup().get();
        // One idle after setup, so that tasks the activity posted while being created have run
        // before the test looks at its views.
        idle();
        return activity;
    }

    protected static void idle() {
        // Advances the main looper's clock by 100 ms and runs everything due in that window,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper, where Volley answers, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Up to 300 rounds of 100 ms of looper time plus a 20 ms real sleep. The sleep gives the
        // server and Volley's background threads real time to answer, which is at least 6 s of
        // wall time before the test fails.
        for (int i = 0; i < 300; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The pager page showing this name; the new-user page shows R.string.quicklogin_label_name_login_newuser. */
    protected static View page(LoginActivity activity, String name) {
        // Matches on the shown name, not on position, because stored users and the new-user page
        // share the pager; only pages the pager currently holds as children are searched.
        ViewGroup pager = activity.viewPager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.pagerNameView)).getText().toString().equals(name)) {
                return page;
            }
        }
        throw new AssertionError("no page for " + name);
    }

    protected static View newUserPage(LoginActivity activity) {
        return page(activity, activity.getString(R.string.quicklogin_label_name_login_newuser));
    }

    protected static void submit(LoginActivity activity, String username, String password) {
        // Always types on the new-user page, whatever page is current; empty strings are typed as
        // given.
        View page = newUserPage(activity);
        ((EditText) page.findViewById(R.id.edittext_login_component_username)).setText(username);
        ((EditText) page.findViewById(R.id.edittext_login_component_password)).setText(password);
        page.findViewById(R.id.imageview_login_component_arrow_signin).performClick();
    }

    protected static void pressPin(LoginActivity activity, String pin) {
        // For each digit, every pad row is scanned and each key whose label equals that digit is
        // clicked; a digit with no key is skipped without error. The pad is assumed to be rows of
        // TextView keys.
        for (char digit : pin.toCharArray()) {
            ViewGroup pad = activity.pinLockView;
            for (int row = 0; row < pad.getChildCount(); row++) {
                ViewGroup keys = (ViewGroup) pad.getChildAt(row);
                for (int key = 0; key < keys.getChildCount(); key++) {
                    TextView button = (TextView) keys.getChildAt(key);
                    if (button.getText().toString().equals(String.valueOf(digit))) {
                        button.performClick();
                    }
                }
            }
        }
        // One idle after the whole pin, so that work posted by the key presses runs.
        idle();
    }

    protected static AlertDialog dialog() {
        // Robolectric's most recent dialog, which may already be dismissed; this is why
        // waitForDialog also checks isShowing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void waitForDialog() {
        waitUntil(() -> dialog() != null && dialog().isShowing());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Types the one-time code the server "sent" into the code dialog and approves it. */
    protected void enterCode(String username) {
        waitForDialog();
        AlertDialog codeDialog = dialog();
        ((EditText) codeDialog.findViewById(R.id.custom_input_dialog_input)).setText(server.codeFor(username));
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Stores a user on this device as an earlier login would, with its device guid. */
    protected static void storeUser(int id, String username, String name, String instanceGuid) {
        // PincodeLength 4 matches the four-digit pins that the quick-login tests press.
        storeUser("{\"Id\":" + id + ",\"Username\":\"" + username + "\",\"Name\":\"" + name + "\",\"PincodeLength\":4}", instanceGuid);
    }

    protected static void storeUser(String profileJson, String instanceGuid) {
        EmployeeProfile profile = GsonRequest.getGson().fromJson(profileJson, EmployeeProfile.class);
        LoginPrefUtils.updateSingleUser(profile);
        // The guid key is the username plus _instance_guid_post_pincode; tests read the same key
        // through pref to see whether a device is still registered.
        LoginPrefUtils.saveToPrefs(LoginApplicationContext.getAppContext(), profile.getUsername() + "_instance_guid_post_pincode", instanceGuid);
    }

    protected static String pref(String key) {
        // Gives null when the key is absent.
        return LoginPrefUtils.getFromPrefs(LoginApplicationContext.getAppContext(), key, null);
    }

    /** Quick login of a stored user: tap the user's page, then the pin. */
    protected static void quickLogin(LoginActivity activity, String name, String pin) {
        // Tapping the page is what switches to the pin pad, so it has to come before the digits.
        page(activity, name).performClick();
        pressPin(activity, pin);
    }
}
