/*
 * Checks how the login screen is started and restored. The launcher starts LoginActivity for a
 * result with the API address, customer name, LOGIN type and app meta as JSON, then shows the
 * returned institution name and start address. A saved instance state from an earlier
 * LoginActivity takes priority over the extras of the intent it is recreated with.
 */
package dk.velberel.commonmodules.logincomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.commonmodules.logincomponent.api.requests.GsonRequest;
import dk.velberel.commonmodules.logincomponent.models.login.AppMetaModel;
import dk.velberel.nemteacher.MainActivity;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends LoginTestBase {

    @Test
    public void launcherOpensLoginAndShowsWhatItReturned() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(KeyVariables.LOGIN_REQUEST_CODE, started.requestCode);
        assertEquals(server.baseUrl(), intent.getStringExtra("base_api_url"));
        assertEquals("Ellystoffl", intent.getStringExtra("customer_name"));
        assertEquals(LoginType.LOGIN, intent.getSerializableExtra("LOGIN_TYPE"));
        // app_meta travels as a JSON string, read back with the same Gson; its language follows
        // the device locale.
        AppMetaModel meta = GsonRequest.getGson().fromJson(intent.getStringExtra("app_meta"), AppMetaModel.class);
        assertEquals("1.0.150-deaaed6", meta.getAppVersion());
        assertEquals(Locale.getDefault().getLanguage(), meta.getLanguage());

        // Seeded after the launcher has run but before LoginActivity is built, so the pager
        // already shows this user.
        storeUser(12, "bo", "Bo Holm", "device-bo");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        idle();
        // In LOGIN mode the close link is hidden; the NemID link shows because startServer set
        // Config.hasNemId.
        assertEquals(View.GONE, login.tvCloseWindow.getVisibility());
        assertEquals(View.VISIBLE, login.tvNemId.getVisibility());
        quickLogin(login, "Bo Holm", "1234");
        waitUntil(login::isFinishing);

        // The login result is handed to the launcher by hand; the launcher then shows the
        // institution name and the start address on two lines.
        shadowOf(main).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("Havneskolen\nhttps://havn.example.dk/start",
                ((TextView) main.findViewById(dk.velberel.nemteacher.R.id.main_result)).getText().toString());
    }

    @Test
    public void savedStateReplacesTheExtras() {
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class, loginIntent(LoginType.VALIDATION)).setup();
        // Fields are changed after setup so the saved state differs from both intents, and the
        // second intent also has another LoginType.
        first.get().baseUrl = "http://saved.example";
        first.get().customerName = "Saved";
        first.get().hasNemId = false;
        Bundle state = new Bundle();
        first.saveInstanceState(state);

        LoginActivity restored = Robolectric.buildActivity(LoginActivity.class, loginIntent(LoginType.LOGIN)).setup(state).get();
        assertEquals("http://saved.example", restored.baseUrl);
        assertEquals("Saved", restored.customerName);
        assertEquals(first.get().appMeta, restored.appMeta);
        assertFalse(restored.hasNemId);
        // VALIDATION comes from the saved state even though the new intent says LOGIN.
        assertEquals(LoginType.VALIDATION, restored.loginType);
    }
}
