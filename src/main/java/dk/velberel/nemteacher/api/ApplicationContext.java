package dk.velberel.nemteacher.api;

import dk.velberel.commonmodules.logincomponent.api.LoginApplicationContext;

/**
 * The app's Application; the login component's getAppContext gives this same object.
 */
public class ApplicationContext extends LoginApplicationContext {
}
