package renbeto.analytics.core;

/** The auth server's JSON answer: {"token":"…"}. */
public class AuthResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
