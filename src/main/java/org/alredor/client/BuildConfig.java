package org.alredor.client;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean OWNER_BUILD = false;
    public static final boolean BETA_BUILD = false;
    public static final boolean BETA_VERBOSE_LOGGING = false;
    public static final boolean PLAY_STORE_BUILD = false;
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 4360362;
    public static final String VERSION_NAME = "43603.62";

    public static final String FLAVOR = "client2";
    public static final String APPLICATION_ID = "org.alredor.client.second";

    public static final boolean REMOTE_EXECUTABLE_MODULES = true;

    public static final String MODULE_MANIFEST_URL = "https://downloads.example/game/Newest/android-module/manifest.json";

    public static final String MODULE_PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEjBmReu6DP0psJzxXkqozkNTdqoCOPXgKuLA8Abc4ZTDjbt6sB4TmPjkLclEUkA1i1yMGKd+lKb/xOYDsmMmW/A==";
}
