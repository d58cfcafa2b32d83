/*
 * Covers NemID login. LoginActivity starts NemIdActivity for a result; NemIdActivity loads the
 * server's nemlogon page in a WebView, shows the view once the applet script loads, and watches
 * for a redirect to the server's UnattendedToken path naming the user. The token redirect finishes
 * NemIdActivity. Handing its result back makes LoginActivity log the user in and save the device
 * for that user. The last test checks that only the exact API scheme, host and port count, that
 * nothing is taken before the applet loads, and that an unknown user ends in a toast and a cancel.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebViewClient;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.commonmodules.logincomponent.activities.NemIdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class NemIdTest extends LoginTestBase {

    /**
     * Resource URL that NemIdActivity treats as the applet appearing; passing it to onLoadResource
     * makes the WebView visible.
     */
    private static final String APPLET = "https://applet.danid.dk/auth2/applet.js";

    @Test
    public void nemIdTokenLogsTheUserIn() {
        LoginActivity login = launch(LoginType.LOGIN);
        nemIdLogin(login);
        // LOGIN mode finishes with result code 100 and the logged-in user's id in user_id; 16 is
        // the id the server gives the NemID user.
        assertEquals(100, shadowOf(login).getResultCode());
        assertEquals(16, shadowOf(login).getResultIntent().getIntExtra("user_id", 0));
        assertNotNull(pref("frida_instance_guid_post_pincode"));
    }

    @Test
    public void nemIdAfterAPasswordAttemptSavesTheDeviceForTheNemIdUser() {
        LoginActivity login = launch(LoginType.LOGIN);
        submit(login, "anna", "anna-pass");
        waitForDialog();
        // Declining the code dialog leaves the password attempt unfinished before the switch to
        // NemID.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        nemIdLogin(login);
        assertNotNull(pref("frida_instance_guid_post_pincode"));
        // The device is saved under the user NemID logged in, not under the username typed in the
        // abandoned password attempt.
        assertNull(pref("anna_instance_guid_post_pincode"));
    }

    /** Signs in as frida on the stand-in NemID page and hands the result back to the login screen. */
    private void nemIdLogin(LoginActivity login) {
        login.tvNemId.performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(KeyVariables.NEM_ID_REQUEST_CODE, started.requestCode);

        // Built from the intent LoginActivity sent, so it takes its base URL from there.
        NemIdActivity nemId = Robolectric.buildActivity(NemIdActivity.class, started.intent).setup().get();
        assertEquals(server.baseUrl() + "/auth/nemlogon", shadowOf(nemId.webView).getLastLoadedUrl());
        WebViewClient client = nemId.getWebViewClient();
        client.onLoadResource(nemId.webView, APPLET);
        assertEquals(View.VISIBLE, nemId.webView.getVisibility());
        // True means the WebView does not load the URL; the activity handles the token itself.
        assertTrue(client.shouldOverrideUrlLoading(nemId.webView, server.baseUrl() + "/auth/nemlogon/UnattendedToken?logonid=1&user=frida"));
        waitUntil(nemId::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(nemId).getResultCode());

        // Robolectric does not route results between activities, so the NemID result is delivered
        // to the login screen by hand.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(nemId).getResultIntent());
        waitUntil(login::isFinishing);
    }

    @Test
    public void onlyTheApiHostIsInterceptedOnceTheAppletShows() throws Exception {
        String base = server.baseUrl();
        // The port is parsed from the base URL so that the other addresses can keep it or change
        // only it.
        int port = Integer.parseInt(base.substring(base.lastIndexOf(':') + 1));
        Intent intent = new Intent().putExtra(KeyVariables.BASE_API_URL_KEY, base);
        NemIdActivity nemId = Robolectric.buildActivity(NemIdActivity.class, intent).setup().get();
        WebViewClient client = nemId.getWebViewClient();

        // Sent before the applet has loaded; the assertFalse below shows that this token is not
        // acted on.
        client.shouldOverrideUrlLoading(nemId.webView, base + "/auth/nemlogon/UnattendedToken?logonid=1&user=frida");
        client.onLoadResource(nemId.webView, APPLET);
        // Three addresses that each differ from the API address in one part: host name, scheme or
        // port (the port steps down at 65535 to stay valid).
        for (String other : new String[]{"http://localhost:" + port + "/x?user=frida", "https://127.0.0.1:" + port + "/x",
                "http://127.0.0.1:" + (port == 65535 ? port - 1 : port + 1) + "/x"}) {
            client.shouldOverrideUrlLoading(nemId.webView, other);
        }
        // A real sleep and then an idle give any wrongly started request time to finish the
        // activity, so the assertFalse has meaning.
        Thread.sleep(500);
        idle();
        assertFalse(nemId.isFinishing());

        assertTrue(client.shouldOverrideUrlLoading(nemId.webView, base + "/auth/nemlogon/UnattendedToken?logonid=1&user=nobody"));
        // Once a token is taken, the WebView is hidden at once, before the server answers.
        assertEquals(View.GONE, nemId.webView.getVisibility());
        // The server does not know this user, which gives the could-not-find-user toast and
        // RESULT_CANCELED.
        waitUntil(nemId::isFinishing);
        assertEquals(nemId.getString(R.string.quicklogin_button_login_nemid_could_not_find_user), toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(nemId).getResultCode());
    }
}
