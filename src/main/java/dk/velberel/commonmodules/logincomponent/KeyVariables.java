/*
 * Holds the string keys that the login component uses to store and pass values, such as
 * BASE_API_URL_KEY, which NemIdActivity reads from its intent extras, and LOGIN_TOKEN, which it
 * returns as a result extra. It also holds three integer request codes for the login, validation
 * and NemID flows.
 */
package dk.velberel.commonmodules.logincomponent;

public class KeyVariables {
    //Login component keys
    public final static String CUSTOMER_NAME = "customer_name";
    public final static String BASE_API_URL_KEY = "base_api_url";
    /**
     * CustomImageCache also uses this key as the name of its disk cache.
     */
    public final static String CACHE_UTIL_KEY = "cache_utl_quick_login";
    public final static String SAVED_USERS = "saved_users";
    public final static String LAST_USER_TO_LOGIN = "last_user_to_login";
    public final static String USER_ID = "user_id";
    public final static String LANDING_PAGE_URL = "landing_page_url";
    public final static String APP_TYPE = "app_type";
    public final static String LOGIN_TOKEN = "login_token";
    public final static String LOGIN_TYPE_INTENT_KEY = "LOGIN_TYPE";
    public static final String HAS_NEM_ID = "has_nem_id";
    /**
     * The stored key text is "instance_guid_post_pincode", not the constant's name. Anything
     * already saved under it is found only by this exact text.
     */
    public static final String INSTANCE_GUID = "instance_guid_post_pincode";

    public final static String LANGUAGE = "language";
    public final static String APP_META = "app_meta";

    public static final String INSTITUTION_ID = "institution_id";
    public static final String INSTITUTION_NAME = "institution_name";
    public static final String VERSION_NUMBER = "version_number";
    public static final String PLATFORM_TYPE = "platform_type";

    /**
     * The three codes are distinct values, 100 to 102. They must stay distinct so that each flow's
     * result can be told apart.
     */
    public static final int LOGIN_REQUEST_CODE = 100;
    public static final int VALIDATION_REQUEST_CODE = 101;
    public static final int NEM_ID_REQUEST_CODE = 102;






}
