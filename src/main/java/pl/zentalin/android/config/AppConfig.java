/*
 * Supplies app-wide settings built from string resources and the build version: an identity
 * string, start and dictionary-search URLs, and a cookie URL list. It also holds a Firebase token
 * in memory. Each construction deletes an old "app-settings" preferences file, so every new
 * instance repeats that step.
 */
package pl.zentalin.android.config;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;

import pl.selnotia.BuildConfig;
import pl.selnotia.R;

public class AppConfig {

    private final Context context;

    /**
     * Held only in memory. It stays null until setFirebaseToken is called, and the Google login
     * hash reads it.
     */
    private String firebaseToken;

    public AppConfig(Context context) {
        this.context = context;

        migrateConfiguration();
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public String getAppIdString() {
        // Built on every call from string resources and the build's version name.
        String appIdString = getString(R.string.app_id_string_without_version) + " " + BuildConfig.VERSION_NAME;

        // The suffix is appended with a leading space only when it is non-empty. For example,
        // version "2.0" with suffix "en" gives "<base> 2.0 en", and with no suffix gives "<base>
        // 2.0".
        if (!getString(R.string.app_id_string_language_suffix).isEmpty()) {
            appIdString += " " + getString(R.string.app_id_string_language_suffix);
        }

        return appIdString;
    }

    public String getDefaultStartUrl() {
        return getUrlBase() + getString(R.string.app_start_path);
    }

    public String getDictionarySearchUrl(String searchText) {
        // searchText is appended as given, so the search-path resource must end exactly where the
        // query begins.
        return getUrlBase() + getString(R.string.dictionary_search_url) + searchText;
    }

    private String getUrlBase() {
        return getString(R.string.app_start_domain);
    }

    public List<String> getAppCookieUrls() {
        // The regex "\\," matches a literal comma. Entries are not trimmed, and Arrays.asList
        // returns a fixed-size list.
        return Arrays.asList(getString(R.string.app_cookie_urls_comma_separated).split("\\,"));
    }

    private String getString(int stringResource) {
        return context.getString(stringResource);
    }

    private void migrateConfiguration() {
        // A failure here is recorded in Crashlytics rather than thrown, so construction still
        // succeeds.
        try {
            context.deleteSharedPreferences("app-settings");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

}
