/*
 * Checked exception whose message puts the SSL error's URL and its primary error number after the
 * given message.
 */
package pl.zentalin.android.exception.nonfatal;

import android.net.http.SslError;

public class OnReceivedSslError extends Exception {

    public OnReceivedSslError(SslError error, String message) {
        super(message + ": " + error.getUrl() + " - primary error " + error.getPrimaryError());
    }
}
