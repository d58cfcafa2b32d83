/*
 * Volley request at HIGH priority that sends the standard headers from LoginRequestUtils. It
 * returns the raw reply without parsing JSON: the status code, response headers and body text,
 * wrapped in a SessionTokenObject. NemIdActivity uses it to read the X-SessionToken header after a
 * NemID login.
 */
package dk.velberel.commonmodules.logincomponent.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import dk.velberel.commonmodules.logincomponent.api.requests.LoginRequestUtils;

import java.util.HashMap;
import java.util.Map;

public class SessionTokenRequest extends Request<SessionTokenRequest.SessionTokenObject>{

        public final Response.Listener<SessionTokenObject> listener;
        /**
         * Request headers. The constructor fills them, so getHeaders returns this map.
         */
        public Map<String, String> headers;



    /**
         * Creates a new request for the given url.
         *
         * @param url           URL to fetch
         * @param errorListener Error listener, or null to ignore errors
         * @param listener      Listener to receive the session token response
         */
        public SessionTokenRequest(String url, Response.ErrorListener errorListener, Response.Listener<SessionTokenObject> listener){
            super(url, errorListener);
            // At this point the headers field is still null, so addStandartHeaders creates the map
            // before filling it.
            addStandartHeaders();
            this.listener = listener;

        }

        private void addStandartHeaders(){
            if (headers == null) headers = new HashMap<>();
            LoginRequestUtils.addStandartHeaders(headers);
        }
        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // super.getHeaders is reached only if headers is null, which does not happen after
            // construction.
            return headers != null ? headers : super.getHeaders();
        }

        @Override
        public Priority getPriority() {
            return Priority.HIGH;
        }

        @Override
        public Response<SessionTokenObject> parseNetworkResponse(NetworkResponse response){
            try {
                SessionTokenObject obj = new SessionTokenObject();
                obj.statusCode = response.statusCode;
                obj.headers = response.headers;

                // Decoded with the platform default charset. The text is kept as-is in page and
                // not parsed.
                String json = new String(response.data);
                obj.page = json;

                // The cache entry is derived from the reply's cache headers, as Volley does for
                // other requests.
                return Response.success(obj, HttpHeaderParser.parseCacheHeaders(response));

            } catch (JsonSyntaxException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        public void deliverResponse(SessionTokenObject obj) {

            // Called by Volley on delivery. NemIdActivity's listener checks statusCode and the
            // headers.
            listener.onResponse(obj);
        }

        /**
         * Inner class, so each instance belongs to the request that created it in
         * parseNetworkResponse.
         */
        public class SessionTokenObject{
            public String page;
            public Map<String, String> headers;
            public int statusCode;
        }
    }
