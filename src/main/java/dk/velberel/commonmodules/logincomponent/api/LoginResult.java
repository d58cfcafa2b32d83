package dk.velberel.commonmodules.logincomponent.api;

/**
 * Gson model of the login API's error body, e.g. {"Message":"3"}.
 */
public class LoginResult {

    public String Message;
}
