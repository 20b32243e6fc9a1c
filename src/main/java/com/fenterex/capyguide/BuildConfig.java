package com.fenterex.capyguide;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.fenterex.capyguide";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "portal";

  public static final int VERSION_CODE = 34;

  public static final String VERSION_NAME = "34.0";

  public static final boolean DEBUG = false;

  /** Base URL of the panel portal. */
  public static final String PORTAL_URL = "https://portal.example";

  /** TV pairing + remote endpoints on the portal. */
  public static final String PAIR_API_PATH = "/api/xtream/tv-login";
  public static final String REMOTE_API_PATH = "/api/xtream/tv-remote";

  public static final boolean QR_PAIRING = true;

  public static final String PLAYLIST_NAME = "Portal";

  public static final String XTREAM_URL = "https://portal.example";
}
