/*
 * Checked exception that describes a failed web load as "message: url - code description". The
 * second constructor takes those parts from a request and error pair.
 */
package pl.zentalin.android.exception.nonfatal;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

public class OnReceivedError extends Exception {

    public OnReceivedError(String failingUrl, int errorCode, String description, String message) {
        super(message + ": " + failingUrl + " - " + errorCode + " " + description);
    }

    public OnReceivedError(WebResourceRequest request, WebResourceError error, String message) {
        // String.valueOf turns a null URL or description into the text "null" instead of throwing.
        this(String.valueOf(request.getUrl()), error.getErrorCode(), String.valueOf(error.getDescription()), message);
    }
}
