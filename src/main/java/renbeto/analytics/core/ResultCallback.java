package renbeto.analytics.core;

/** Receives an auth token, or null where none could be had. */
public interface ResultCallback {
    void onResult(String token);
}
