/*
 * Builds a form-encoded POST, sends it, and reports the outcome to the CallbackWrapper exactly
 * once. It calls onFailure when building, sending or reading throws an IOException or
 * RuntimeException, and onResponse with the status and body otherwise. request chooses the thread,
 * execute does the work, and readAll drains a stream as UTF-8.
 */
package renbeto.analytics.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** POSTs form parameters and hands the answer to a CallbackWrapper. */
public class HttpUtils {

    /**
     * Posts the parameters form-encoded in UTF-8 to the url, on a new background thread when
     * async is true, else on the caller's thread.
     */
    public void request(boolean async, String url, Map<String, String> parameters, CallbackWrapper callback) {
        if (async) {
            // The thread is neither kept nor joined, and the callback then runs on it rather than
            // on the caller's thread.
            new Thread(() -> execute(url, parameters, callback)).start();
        } else {
            execute(url, parameters, callback);
        }
    }

    private void execute(String url, Map<String, String> parameters, CallbackWrapper callback) {
        int status;
        String body;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                // An & goes only between pairs, so an empty map sends an empty body.
                if (form.length() > 0) {
                    form.append('&');
                }
                // URLEncoder turns spaces into + and escapes reserved characters: {"a b": "x&y"}
                // becomes a+b=x%26y. A null key or value throws inside the try and ends as
                // onFailure.
                form.append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                status = connection.getResponseCode();
                // For a status of 400 or more, getInputStream would throw, so the error stream is
                // read instead. That stream can be null, which gives a null body.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? null : readAll(in);
            } finally {
                // disconnect runs on every path, including when writing or reading throws.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            callback.onFailure(e);
            return;
        }
        // This call is outside the try, so an exception thrown by the callback itself is not
        // turned into a second, onFailure call.
        callback.onResponse(status, body);
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // All bytes are collected before decoding once, so a multi-byte character split across
            // two reads still decodes correctly.
            return out.toString("UTF-8");
        }
    }
}
