/*
 * A JSONObject request for calls whose answer body may be empty. The request body is the JSON's
 * text, or no body when the JSON is null. Headers are built afresh on each getHeaders call, so
 * they carry the session token that is current when Volley sends. The answer is decoded with the
 * charset from its headers, falling back to PROTOCOL_CHARSET, and is then parsed.
 */
package dk.velberel.commonmodules.logincomponent.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON request whose empty answer is delivered as null instead of failing to parse.
 */
public class JsonObjectRequestWithNull extends JsonRequest<JSONObject> {

    public JsonObjectRequestWithNull(int method, String url, JSONObject jsonRequest,
                                     Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        LoginRequestUtils.addStandartHeaders(headers);
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // Only a zero-length body becomes null; a body of only whitespace is not empty, so
            // JSONObject throws and the result is a ParseError.
            JSONObject result = json.isEmpty() ? null : new JSONObject(json);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }
}
