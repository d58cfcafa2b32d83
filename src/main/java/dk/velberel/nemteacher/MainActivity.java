/*
 * On first creation, starts LoginActivity for a result, passing it the API URL, the app meta as
 * JSON, the customer name, whether NemID is offered, and the LOGIN mode from Config and the build.
 * The answer comes back through onActivityResult, which reads only the extras of a result with
 * code 100.
 */
package dk.velberel.nemteacher;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.google.gson.Gson;

import dk.velberel.commonmodules.logincomponent.KeyVariables;
import dk.velberel.commonmodules.logincomponent.LoginType;
import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.commonmodules.logincomponent.models.login.AppMetaModel;
import dk.velberel.nemteacher.api.ApplicationContext;
import dk.velberel.nemteacher.config.Config;

/**
 * Launcher: opens the login screen and shows the institution and landing page it returns.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // savedInstanceState is non-null only when the activity is being recreated, for example
        // after a rotation, and starting the login then would open a second login screen.
        if (savedInstanceState == null) {
            startLogin();
        }
    }

    private void startLogin() {
        String versionName = GeneralUtils.getAppVersionName((ApplicationContext) getApplication());
        // The meta is built from the platform, the build flavor, the version name and the
        // language, and is sent as Gson JSON, the form that setAppMeta takes.
        AppMetaModel appMeta = new AppMetaModel("android", BuildConfig.FLAVOR, versionName, GeneralUtils.getAppLang());

        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra(KeyVariables.BASE_API_URL_KEY, Config.baseApiUrl);
        intent.putExtra(KeyVariables.APP_META, new Gson().toJson(appMeta));
        intent.putExtra(KeyVariables.CUSTOMER_NAME, Config.customerName);
        intent.putExtra(KeyVariables.HAS_NEM_ID, Config.hasNemId);
        intent.putExtra(KeyVariables.LOGIN_TYPE_INTENT_KEY, LoginType.LOGIN);
        startActivityForResult(intent, KeyVariables.LOGIN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // LoginActivity ends a completed login with result code 100.
        if (requestCode == KeyVariables.LOGIN_REQUEST_CODE && resultCode == 100 && data != null) {
            TextView result = findViewById(R.id.main_result);
            // A missing extra is null, which string concatenation writes as "null".
            result.setText(data.getStringExtra(KeyVariables.INSTITUTION_NAME) + "\n"
                    + data.getStringExtra(KeyVariables.LANDING_PAGE_URL));
        }
    }
}
