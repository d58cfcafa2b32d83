/*
 * Holds the login component's shared network state in one lazily created instance. That state is a
 * Volley request queue built on the application context, an image loader over that queue with a
 * memory and disk cache, the session token that request headers read, and the app meta kept as
 * JSON. getRequestQueue relies on LoginApplicationContext.onCreate having run, since it takes its
 * context from getAppContext.
 */
package dk.velberel.commonmodules.logincomponent.api;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import dk.velberel.commonmodules.logincomponent.api.requests.GsonRequest;
import dk.velberel.commonmodules.logincomponent.models.login.AppMetaModel;

/**
 * One request queue, image loader, session token and app meta for the whole login component.
 */
public class LoginVolleySingleton {

    /**
     * The caches are 4 MiB (4,194,304 bytes) in memory and 10 MiB (10,485,760 bytes) on disk.
     */
    public static final int MEMORY_CACHE_BYTES = 4 * 1024 * 1024;
    public static final int DISK_CACHE_BYTES = 10 * 1024 * 1024;

    private static LoginVolleySingleton instance;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private String token;
    private String appMeta;

    /**
     * The method is synchronized so that two threads calling it at once cannot create two
     * instances.
     */
    public static synchronized LoginVolleySingleton getInstance() {
        if (instance == null) {
            instance = new LoginVolleySingleton();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(LoginApplicationContext.getAppContext());
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new CustomImageCache(MEMORY_CACHE_BYTES, DISK_CACHE_BYTES));
        }
        return imageLoader;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Takes the Gson JSON of an AppMetaModel, as passed in the extra app_meta.
     */
    public void setAppMeta(String appMeta) {
        this.appMeta = appMeta;
    }

    public AppMetaModel getAppMeta() {
        // The JSON is parsed again on each call, so each caller gets a new AppMetaModel, and the
        // result is null until setAppMeta has been given a value.
        return appMeta == null ? null : GsonRequest.getGson().fromJson(appMeta, AppMetaModel.class);
    }
}
