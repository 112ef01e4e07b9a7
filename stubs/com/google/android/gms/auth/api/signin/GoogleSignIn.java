// Stand-in for Google Sign-In, which can't run here. getSignInIntent() names a stand-in sign-in
// screen; as a device's would, its result Intent carries the account's server auth code, or a
// status code when the sign-in failed. The signed-in account is remembered for this process.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    public static final String EXTRA_STATUS_CODE = "statusCode";

    static GoogleSignInAccount lastSignedInAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Held only in memory for this process; Google Sign-In also returns an account saved by an
        // earlier run.
        return lastSignedInAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.getStringExtra(EXTRA_SERVER_AUTH_CODE) != null) {
            lastSignedInAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
            return Tasks.forResult(lastSignedInAccount);
        }
        int statusCode = data != null ? data.getIntExtra(EXTRA_STATUS_CODE, CommonStatusCodes.CANCELED) : CommonStatusCodes.CANCELED;
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
