package data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's cached catalog responses and their times, as strings; a missing key reads as "".
 */
public class PreferenceHelper {

    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences("app_catalog", Context.MODE_PRIVATE);
    }

    public static PreferenceHelper getInstance(Context context) {
        return new PreferenceHelper(context.getApplicationContext());
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public String get(String key) {
        return preferences.getString(key, "");
    }
}
