// Stand-in for the Facebook SDK, which can't run here (see com.facebook.login.LoginManager).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
