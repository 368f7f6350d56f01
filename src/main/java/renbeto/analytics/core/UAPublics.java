package renbeto.analytics.core;

import android.content.Context;

/**
 * SDK-wide state: the application context, the cached auth token, whether this process has
 * reported its active user, and the shared HttpUtils.
 */
public final class UAPublics {

    static Context context;
    static volatile String token;
    static volatile boolean activeUserReported;
    private static final HttpUtils httpUtils = new HttpUtils();

    private UAPublics() {
    }

    public static Context getContext() {
        return context;
    }

    static void setContext(Context appContext) {
        context = appContext;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String tokenId) {
        token = tokenId;
    }

    public static boolean isActiveUserReported() {
        return activeUserReported;
    }

    public static void markActiveUserReported() {
        activeUserReported = true;
    }

    /** Drops the cached token, so that the next send asks the auth server again. */
    public static void notifySendFailed() {
        token = null;
    }

    public static HttpUtils getHttpUtils() {
        return httpUtils;
    }
}
