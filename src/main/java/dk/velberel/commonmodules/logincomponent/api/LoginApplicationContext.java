package dk.velberel.commonmodules.logincomponent.api;

import android.app.Application;
import android.content.Context;

/**
 * The application object; getAppContext gives it to the login component's helpers.
 */
public class LoginApplicationContext extends Application {

    private static LoginApplicationContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }
}
