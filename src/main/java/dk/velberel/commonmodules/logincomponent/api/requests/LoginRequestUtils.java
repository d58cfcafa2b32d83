/*
 * Adds the headers that the login API requests send, which here is only the session token, read
 * from LoginVolleySingleton at the moment of each call.
 */
package dk.velberel.commonmodules.logincomponent.api.requests;

import dk.velberel.commonmodules.logincomponent.api.LoginVolleySingleton;

import java.util.Map;

public class LoginRequestUtils {

    public static final String SESSION_TOKEN_HEADER = "X-SessionToken";

    /**
     * Adds the session token, once there is one.
     */
    public static void addStandartHeaders(Map<String, String> headers) {
        String token = LoginVolleySingleton.getInstance().getToken();
        if (token != null) {
            headers.put(SESSION_TOKEN_HEADER, token);
        }
    }
}
