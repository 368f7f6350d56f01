package renbeto.analytics.core;

/**
 * Turns an HTTP outcome (status and body, or the exception that ended the request) into a
 * Listener's (response, success, error), where success means a 2xx status.
 */
public final class CallbackWrapper {

    public interface Listener {
        void onResult(String response, boolean success, Throwable error);
    }

    private final Listener listener;

    private CallbackWrapper(Listener listener) {
        this.listener = listener;
    }

    public static CallbackWrapper wrap(Listener listener) {
        return new CallbackWrapper(listener);
    }

    void onResponse(int status, String body) {
        listener.onResult(body, status >= 200 && status < 300, null);
    }

    void onFailure(Throwable error) {
        listener.onResult(null, false, error);
    }
}
