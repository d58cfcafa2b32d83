package dk.velberel.nemteacher;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dk.velberel.nemteacher.ellystoffl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ellystoffl";
  public static final int VERSION_CODE = 150;
  public static final String VERSION_NAME = "1.0.150-deaaed6";
}
