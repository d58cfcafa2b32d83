/*
 * A Volley request that parses its answer into a Gson target class. The constructor copies the
 * caller's headers, or starts with an empty map, and adds the session token through
 * LoginRequestUtils, so the request carries the token set at construction rather than at sending.
 * Volley parses the answer with parseNetworkResponse on its network thread and hands the result to
 * deliverResponse. The shared Gson is also exposed for other parsing, such as
 * LoginVolleySingleton's app meta.
 */
package dk.velberel.commonmodules.logincomponent.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses the UTF-8 answer with Gson into the given class; an answer Gson cannot read is a
 * ParseError. Sends the given headers plus the standard ones.
 */
public class GsonRequest<T> extends Request<T> {

    private static final Gson gson = new Gson();

    public final Class<T> clazz;
    public final Map<String, String> headers;
    public final Response.Listener<T> listener;

    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        // Copying means later changes to the caller's map do not reach the request, and adding the
        // token leaves the caller's map unchanged.
        this.headers = headers == null ? new HashMap<String, String>() : new HashMap<>(headers);
        LoginRequestUtils.addStandartHeaders(this.headers);
        this.listener = listener;
    }

    public static Gson getGson() {
        return gson;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, StandardCharsets.UTF_8);
            // An empty body makes Gson return null, which is delivered as a successful null result
            // rather than as an error.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
