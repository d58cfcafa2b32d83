/*
 * Builds and enqueues Volley requests for the login API on the shared queue from
 * LoginVolleySingleton, formatting each URL from baseUrl and a template. Every outcome reaches the
 * caller's NetworkListener as acceptResponse or onError(message, statusCode). statusCode is 0 when
 * no HTTP response arrived and 500 when local JSON handling failed. GET calls go through
 * getGsonRequest with Gson parsing, and POST and PUT calls use JsonObjectRequestWithNull.
 * postLogin and putChallenge store the returned SessionToken in LoginVolleySingleton before
 * reporting "logged in".
 */
package dk.velberel.commonmodules.logincomponent.api;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import dk.velberel.commonmodules.logincomponent.api.requests.GsonRequest;
import dk.velberel.commonmodules.logincomponent.api.requests.JsonObjectRequestWithNull;
import dk.velberel.commonmodules.logincomponent.models.login.AppMetaModel;
import dk.velberel.commonmodules.logincomponent.models.profile.EmployeeProfile;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginVolleyFeedHandles {
    /**
     * Used with DefaultRetryPolicy and a backoff multiplier of 1, so Volley doubles the timeout on
     * each retry. Three retries allow up to four attempts, at 30, 60, 120 and 240 seconds.
     */
    public final static int RETRY_AMOUNT = 3;
    public final static int GET_RETRY_AMOUNT = 5;
    public final static int TIMEOUT_MS = 30000;
    public final static int GET_TIMEOUT_MS =30000;

    public final static String SETPINCODE_URL = "%s/auth/setpincode/%s";
    public final static String LOGIN_URL  = "%s/auth/logon";
    public final static String EMPLOYEE_ME_URL = "%s/users/employeeme";
    public final static String PASSWORD_RESET_URL = "%s/auth/passwordreset/%s?languagecode=%s";
    /**
     * %d needs an int user id, as passed by postInstanceGuid.
     */
    public final static String APPAPPROVALS_URL = "%s/users/%d/apps/approvals";
    public final static String APPSINSTANCES_URL = "%s/apps/instances";
    public final static String CHALLENGE_URL = "%s/auth/challenge";
    public final String baseUrl;
    public final Context context;
    public final RequestQueue queue;


    public final static String TAG = "login_volley";


    public LoginVolleyFeedHandles(Context context, String baseUrl) {
        this.baseUrl = baseUrl;
        this.context = context;
        // Shared queue, so requests from every instance go through one queue.
        queue = LoginVolleySingleton.getInstance().getRequestQueue();
    }

    /**
     * The language comes from the stored app meta if there is one, otherwise from the device
     * locale. Only the username is URL-encoded: "a b@x" becomes "a%20b%40x".
     */
    public void getPasswordReset(String username, final NetworkListener<String> networkListener){
        String languageCode;
        AppMetaModel model = LoginVolleySingleton.getInstance().getAppMeta();
        if (model == null) {
            languageCode = Locale.getDefault().getLanguage(); //en, da, de
        } else {
            languageCode = model.getLanguage();
        }
        String url = String.format(PASSWORD_RESET_URL, baseUrl, Uri.encode(username), languageCode);
        GsonRequest<String> request = getGsonRequest(String.class, networkListener, url);
        queue.add(request);
    }

    public void getEmployeeMe(final NetworkListener<EmployeeProfile> networkListener){
        String url = String.format(EMPLOYEE_ME_URL, baseUrl);
        GsonRequest<EmployeeProfile> gsonRequest = getGsonRequest(EmployeeProfile.class, networkListener, url);
        queue.add(gsonRequest);
    }

    /**
     * Shared GET builder. On error, the body is decoded as UTF-8 if it exists, and null is passed
     * otherwise. The status is 0 when there is no network response.
     */
    private <T> GsonRequest<T> getGsonRequest(Class<T> tClass, final NetworkListener<T> networkListener, String url) {
        GsonRequest<T> gsonRequest = new GsonRequest<>(Request.Method.GET, url, tClass, null, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                networkListener.acceptResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String rawError = null;
                if (error.networkResponse != null) {
                    try {
                        byte[] errorbytes = error.networkResponse.data;
                        if (errorbytes != null) {
                            rawError = new String(errorbytes, "UTF-8");
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                NetworkResponse networkResponse = error.networkResponse;
                int statusCode = 0;
                if (networkResponse != null){
                    statusCode = networkResponse.statusCode;
                }
                networkListener.onError(rawError, statusCode);
            }
        });
        // GET timeout and retry count. With multiplier 1, the timeout doubles on each of the five
        // retries.
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(GET_TIMEOUT_MS, GET_RETRY_AMOUNT, 1));
        return gsonRequest;
    }

    /**
     * Posts the json object and parses a non-null response body into the given class.
     */
    private <T> void postJsonRequest(String url, final Class<T> tClass, JSONObject object, final NetworkListener<T> networkListener) {
        // Used by postChallenge and postInstanceGuid.
        JsonObjectRequestWithNull postRequest = new JsonObjectRequestWithNull(Request.Method.POST, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null body reaches the listener as null instead of going through Gson,
                        // and String listeners get the body's JSON text.
                        Gson gson = GsonRequest.getGson();
                        if (response != null) {
                            networkListener.acceptResponse(tClass == String.class ? tClass.cast(response.toString()) : gson.fromJson(response.toString(), tClass));
                        } else {
                            networkListener.acceptResponse(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // getMessage may be null, and the listener receives it unchanged.
                        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        networkListener.onError(error.getMessage(), statusCode);
                    }
                });
        // Retries are not limited to idempotent calls, so this POST can be sent up to four times.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, RETRY_AMOUNT, 1));
        queue.add(postRequest);
    }

    //Login
    public void postChallenge(String userName, String password, Boolean useMail, final NetworkListener<String> networkListener) {
        // JSONObject.put with a null value removes the key, so a null argument leaves that field
        // out of the body. JSONException is only printed, and the request is still sent.
        String url = String.format(CHALLENGE_URL, baseUrl);
        JSONObject object = new JSONObject();
        try {
            object.put("Username", userName);
            object.put("Password", password);
            object.put("UseEmail", useMail);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The String listener receives the reply's JSON text, or null when the body is null.
        postJsonRequest(url, String.class, object, networkListener);

    }

    /**
     * Step 2: The user has received his one time code via sms or eamil. Use this to continue and get a token.
     */
    public void putChallenge(String username, String password, String oneTimeCode, final NetworkListener<String> networkListener){
        // Same URL as postChallenge, but sent as PUT with the one-time code in place of UseEmail.
        String url = String.format(CHALLENGE_URL,baseUrl);

        JSONObject object = new JSONObject();
        try {
            object.put("Username", username);
            object.put("Password", password);
            object.put("OneTimeCode", oneTimeCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JsonObjectRequestWithNull postRequest = new JsonObjectRequestWithNull(Request.Method.PUT, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // The token is saved in the singleton before the listener is told. A
                            // reply without SessionToken leaves the stored token unchanged and
                            // reports error 500.
                            LoginVolleySingleton.getInstance().setToken(response.getString("SessionToken"));

                            networkListener.acceptResponse("logged in");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            networkListener.onError(e.getMessage(), 500);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        final int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;

                        // A 401 also shows a toast. The listener always receives "failed login",
                        // whatever the status.
                        if (statusCode == 401) {
                            Toast.makeText(context, "Log user out", Toast.LENGTH_SHORT).show();
                        }
                        networkListener.onError("failed login", statusCode);
                    }
                });

        postRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, RETRY_AMOUNT, 1));
        queue.add(postRequest);

    }

    /**
     * First post we do! Get small jsonobject back.
     */
    
    
    public void postLogin(String username, String password, boolean usePincode, String instanceGuid, final NetworkListener<String> networkListener){
        // A null instanceGuid leaves the InstanceGuid field out of the body.
        String url = String.format(LOGIN_URL, baseUrl);

        JSONObject object = new JSONObject();
        try {
            object.put("Username", username);
            object.put("Password", password);
            object.put("UsePincode", usePincode);
            object.put("InstanceGuid", instanceGuid);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequestWithNull postRequest = new JsonObjectRequestWithNull(Request.Method.POST, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Same token handling as putChallenge: the token is stored first, then
                            // "logged in" is reported.
                            LoginVolleySingleton.getInstance().setToken(response.getString("SessionToken"));

                            networkListener.acceptResponse("logged in");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            networkListener.onError(e.getMessage(), 500);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        try {
                            // The error body is parsed as a LoginResult, and its Message field is
                            // passed on with the HTTP status. If there is no network response, the
                            // JSON is bad, or the result is null, the catch reports the exception
                            // message with 500.
                            String responseBody = new String(error.networkResponse.data, "UTF-8");
                            //{"Errors":[],"Message":"SMS-koden er sendt til mobilnummeret","ValidationResult":0,"Success":false}
                            Gson gson = new Gson();
                            LoginResult obj = gson.fromJson(responseBody, LoginResult.class);

                            int statusCode = error.networkResponse.statusCode;
                            String message = obj.Message;

                            networkListener.onError(message, statusCode);
                        } catch (Exception e) { //could be null
                            e.printStackTrace();
                            networkListener.onError(e.getMessage(),500);
                        }

                    }
                });
        postRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, RETRY_AMOUNT, 1));
        queue.add(postRequest);
    }



    public void putPincode(String pincode, final NetworkListener<String> networkListener){
        // The pincode is put into the path without URL encoding. The PUT has no body.
        String url = String.format(SETPINCODE_URL, baseUrl, pincode);

        JsonObjectRequestWithNull postRequest = new JsonObjectRequestWithNull(Request.Method.PUT, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The reply body is ignored, and both outcomes report fixed strings.
                        networkListener.acceptResponse("SetPincode - Success");

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        networkListener.onError("SetPincode - Error", statusCode);
                    }
                });

        postRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, RETRY_AMOUNT, 1));
        queue.add(postRequest);

    }


    public void getInstanceGuid(final NetworkListener<String> networkListener) {
        String url = String.format(APPSINSTANCES_URL, baseUrl);
        // POST with no body. The reply's InstanceGuid string is passed on, and a missing field
        // becomes error 500.
        JsonObjectRequestWithNull postRequest = new JsonObjectRequestWithNull(Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //{"InstanceGuid": "my-guid-value"}
                        try {
                            String instanceGuid = response.getString("InstanceGuid");
                            networkListener.acceptResponse(instanceGuid);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            networkListener.onError(e.getMessage(), 500);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        networkListener.onError(error.getMessage(), statusCode);
                    }
                });

        postRequest.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, RETRY_AMOUNT, 1));
        queue.add(postRequest);
    }


    public void postInstanceGuid(int userId, String appName, String instancesGuid, final NetworkListener<String> networkListener){
        // The user id fills the %d of the approvals path. The app name and instance GUID go in the
        // JSON body.
        String url = String.format(APPAPPROVALS_URL, baseUrl, userId);

        JSONObject object = new JSONObject();
        try {
            object.put("ApprovalName", appName);
            object.put("InstanceGuid", instancesGuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        postJsonRequest(url, String.class, object, networkListener);
    }
}
