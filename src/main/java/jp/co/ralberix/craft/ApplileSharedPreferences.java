/*
 * Wraps the app's private preferences file: booleans are written asynchronously, and reads go
 * through the store returned by get.
 */
package jp.co.ralberix.craft;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application's own shared preferences.
 */
class ApplileSharedPreferences {

    private SharedPreferences sharedPreferences;

    ApplileSharedPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    void setValue(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    void setValueIfNotExists(String key, boolean value) {
        // A key already present keeps its value, even false, so this only seeds defaults.
        if (!sharedPreferences.contains(key)) {
            setValue(key, value);
        }
    }

    SharedPreferences get() {
        return sharedPreferences;
    }

}
