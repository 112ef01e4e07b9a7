// Stand-in for Facebook Login, which can't run here. The login starts a stand-in login screen for
// a result; as a device's would, its result Intent carries the access token, or an error message.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.AccessToken;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.STAND_IN_LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "accessToken";
    public static final String EXTRA_ERROR = "error";
    public static final int LOGIN_REQUEST_CODE = 0xFB10;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only writes a log line in this stub, whereas Facebook's logOut also clears the current
     * access token and profile.
     */
    public void logOut() {
        Log.i("LoginManager", "logged out");
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent loginIntent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_ACCESS_TOKEN) != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN))));
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
