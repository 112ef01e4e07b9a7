/*
 * Checked exception whose message carries the unexpected start intent, written out with toUri(0),
 * so it can be reported.
 */
package pl.zentalin.android.exception.nonfatal;

import android.content.Intent;

public class IgnoredUnexpectedStartAppIntent extends Exception {

    public IgnoredUnexpectedStartAppIntent(Intent intent) {
        super("Unexpected start intent: " + intent.toUri(0));
    }
}
