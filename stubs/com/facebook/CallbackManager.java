// Stand-in for the Facebook SDK, which can't run here: hands activity results to the callbacks
// registered for their request codes (see com.facebook.login.LoginManager).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {

    public interface ResultCallback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, ResultCallback> callbacks = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, ResultCallback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }
}
