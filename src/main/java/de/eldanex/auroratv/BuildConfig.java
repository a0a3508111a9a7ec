package de.eldanex.auroratv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.aurora.tvplayer";

  /**
   * The build type used to produce this build.
   */
  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final boolean PLAY_STORE = false;

  public static final String VERSION_NAME = "0.3.19-beta";

  public static final int VERSION_CODE = 36;

  public static final String DIAGNOSTICS_ENDPOINT = "https://diagnostics.example/v1/diagnostics/batches";
}
