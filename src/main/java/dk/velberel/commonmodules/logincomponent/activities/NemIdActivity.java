/*
 * Runs a NemID login inside a WebView. It loads the base API URL plus "/auth/nemlogon" and keeps a
 * spinner showing until a resource from the NemID applet loads. From then on, it re-requests
 * through Volley any page on the API's own scheme, host and port. A 204 reply carrying an
 * X-SessionToken header is returned to the caller as LOGIN_TOKEN with RESULT_OK, while an error or
 * a missing token shows a toast and finishes. The WebView callbacks and the lifecycle methods
 * share the url, hasLoaded and shouldDoubleFetch fields, and initView must run before
 * handleWebLoading.
 */
package dk.velberel.commonmodules.logincomponent.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import dk.velberel.commonmodules.logincomponent.KeyVariables;
import dk.velberel.commonmodules.logincomponent.R;
import dk.velberel.commonmodules.logincomponent.api.LoginVolleySingleton;
import dk.velberel.commonmodules.logincomponent.api.SessionTokenRequest;

public class NemIdActivity extends AppCompatActivity {

    public WebView webView;
    public WebViewClient webViewClient;
    /**
     * Full login URL built by handleWebLoading. isApiUrl compares navigation targets against it.
     */
    public String url;
    public CookieManager cookieManager;
    /**
     * Stays false until the applet resource has been seen. Until then, shouldOverrideUrlLoading
     * lets every URL load normally. handleWebLoading resets it to false.
     */
    public boolean shouldDoubleFetch = false;
    public boolean hasLoaded = false; // set once the NemID applet is loading; checked in onResume
    public ProgressBar spinner;
    public static final String TAG = "nem_Id";

    @Override
    public void onPause(){
        super.onPause();
        webView.stopLoading();
    }

    @Override
    public void onResume(){
        // hasLoaded starts false, so the resume that follows onCreate loads the page again. Every
        // later resume also reloads it until the applet has been seen.
        if (!hasLoaded) {
            handleWebLoading();
        }
        super.onResume();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // cookieManager is set only by handleWebLoading, which onCreate always calls.
        // removeAllCookie works on the process-wide CookieManager, so it clears cookies for every
        // WebView in the app, not only this one.
        clearWeb();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nem_id);

        // handleWebLoading dereferences webView, so the views must be found first.
        initView();
        handleWebLoading();
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void clearWeb(){
        webView.stopLoading();
        webView.clearFormData();
        webView.clearHistory();
        webView.clearCache(true);
        cookieManager.removeAllCookie();
    }

    private void handleWebLoading(){
        Bundle bundle = getIntent().getExtras();
        this.url = bundle != null ? bundle.getString(KeyVariables.BASE_API_URL_KEY) : "";
        this.url = this.url + "/auth/nemlogon";

        // getWebViewClient returns the same cached client, so reloading does not create a new one.
        webView.setWebViewClient(getWebViewClient());
        shouldDoubleFetch = false;
        webView.clearCache(true);
        webView.loadUrl(this.url);
        CookieSyncManager.createInstance(this);
        cookieManager = CookieManager.getInstance();
        webView.getSettings().setJavaScriptEnabled(true);
        cookieManager.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
    }

    private boolean isApiUrl(String target) {
        if (this.url == null || target == null) {
            return false;
        }
        Uri base = Uri.parse(this.url);
        Uri candidate = Uri.parse(target);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(candidate.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(candidate.getScheme())
                && base.getPort() == candidate.getPort();
    }

    private void hideSpinnerAndShowWebView() {
        webView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
    }

    /**
     * Finds and sets views. This should only be done once.
     */
    private void initView() {
        webView = findViewById(R.id.activity_nem_id_webview);
        spinner = findViewById(R.id.activity_nem_id_spinner);
    }


    /**
     * Created once on first use and cached in webViewClient, so the same state-sharing client is
     * used for every load.
     */
    public WebViewClient getWebViewClient(){
        if (webViewClient == null) {
            webViewClient = new WebViewClient(){

                @Override
                public void onLoadResource(WebView view, String url) {
                    // Seeing the applet resource reveals the WebView, stops onResume from
                    // reloading, and arms the re-fetch logic.
                    if (url.contains("https://applet.danid.dk/auth2")) {
                        hideSpinnerAndShowWebView();
                        hasLoaded = true;
                        shouldDoubleFetch = true;
                    }
                    super.onLoadResource(view, url);
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (shouldDoubleFetch) {

                        // The Volley request is extra. The WebView still loads the same URL unless
                        // the check below returns true.
                        if (isApiUrl(url)) {
                        SessionTokenRequest request = new SessionTokenRequest(url, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(NemIdActivity.this, getString(R.string.quicklogin_button_login_nemid_could_not_find_user), Toast.LENGTH_SHORT).show();
                                NemIdActivity.this.finish();
                            }
                        }, new Response.Listener<SessionTokenRequest.SessionTokenObject>() {
                            @Override
                            public void onResponse(SessionTokenRequest.SessionTokenObject obj) {
                                // A success with any status other than 204 does nothing, so the
                                // activity stays open.
                                if (obj.statusCode == 204) {

                                    String token = obj.headers.get("X-SessionToken");
                                    if (token == null) {
                                        Toast.makeText(NemIdActivity.this, getString(R.string.quicklogin_button_login_nemid_could_not_find_user), Toast.LENGTH_SHORT).show();
                                        NemIdActivity.this.finish();
                                    } else {
                                        Intent data = new Intent();
                                        data.putExtra(KeyVariables.LOGIN_TOKEN, token);
                                        // The token reaches the calling activity as the
                                        // LOGIN_TOKEN extra.
                                        setResult(RESULT_OK, data);
                                        NemIdActivity.this.finish();
                                    }
                                }
                            }
                        });

                        LoginVolleySingleton.getInstance().getRequestQueue().add(request);
                        }

                        // Checked whether or not the URL matched the API. The match is
                        // case-insensitive on both "unattendedtoken" and "logonid". Returning true
                        // stops the WebView from navigating, and the view is hidden.
                        if (url.toLowerCase().contains("UnattendedToken".toLowerCase()) && url.toLowerCase().contains("logonid")) {
                            webView.setVisibility(View.GONE);
                            return true;
                        }

                    }
                    return false;
                }
            };
        }

        return webViewClient;
    }
}
