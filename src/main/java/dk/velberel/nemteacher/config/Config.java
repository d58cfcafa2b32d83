package dk.velberel.nemteacher.config;

public class Config {

    /**
     * The login API. The setting login.api.url points it elsewhere; by default it is the stand-in
     * server on this machine.
     */
    public static String baseApiUrl = System.getProperty("login.api.url", "http://localhost:8080");
    public static String customerName = "Ellystoffl";
    public static boolean hasNemId = true;

    /**
     * Prefixes of the URLs the app treats as its own.
     */
    public static String[] internalUrls = {baseApiUrl};
}
