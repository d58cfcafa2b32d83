/*
 * Serializable client metadata (platform, app type, version, language and an optional token) that
 * Gson writes under short JSON keys. The constructor fills in the first four fields; the token
 * stays null until setToken is called.
 */
package dk.velberel.commonmodules.logincomponent.models.login;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppMetaModel implements Serializable {

    @SerializedName("platform")
    public String platform;

    /**
     * Written to JSON as "app", and appVersion as "v", not under the field names.
     */
    @SerializedName("app")
    public String appType;

    @SerializedName("v")
    public String appVersion;

    @SerializedName("language")
    public String language;

    @SerializedName("token")
    public String token;

    public AppMetaModel(String platform, String appType, String appVersion, String language) {
        this.platform = platform;
        this.appType = appType;
        this.appVersion = appVersion;
        this.language = language;
    }

    public String getAppType() {
        return appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getLanguage() {
        return language;
    }

    public String getPlatform() {
        return platform;
    }

    public String getToken() {
        return token;
    }

    /**
     * Only this setter assigns the token; under Gson's default settings a null token is left out
     * of the JSON.
     */
    public void setToken(String pushToken) {
        this.token = pushToken;
    }

}
