// Stand-in for Google Sign-In, which can't run here (see GoogleSignIn): the account a sign-in hands back.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
