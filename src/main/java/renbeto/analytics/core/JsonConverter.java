/*
 * Shares one Gson instance and turns its runtime exceptions into null, so callers must check for
 * null. fromJson also gives null for null or empty input.
 */
package renbeto.analytics.core;

import com.google.gson.Gson;

/** JSON through Gson; null where Gson can't convert. */
public class JsonConverter {

    private final Gson gson = new Gson();

    public String toJson(Object value) {
        try {
            return gson.toJson(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public <T> T fromJson(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
