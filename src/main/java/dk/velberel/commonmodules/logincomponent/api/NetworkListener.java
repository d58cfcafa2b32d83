package dk.velberel.commonmodules.logincomponent.api;

/**
 * Result of a login API call: the parsed answer, or a message with the HTTP status (0 when no
 * answer came).
 */
public interface NetworkListener<T> {

    void onError(String message, int statusCode);

    void acceptResponse(T response);
}
