// Stand-in for the Facebook SDK, which can't run here (see com.facebook.login.LoginManager).
package com.facebook;

public class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
