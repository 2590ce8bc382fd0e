/*
 * Reads and writes boolean notification settings in the private "konynotification"
 * SharedPreferences, reached through the shared instance.
 */
package app.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvavo.android.KonyMain;

/**
 * The notification settings, kept in the app's SharedPreferences.
 */
public class Config {
	public static final Config instance = new Config();

	private SharedPreferences preferences() {
		// Relies on KonyApplication.onCreate having set the context; the file is looked up again
		// on every call.
		return KonyMain.getAppContext().getSharedPreferences("konynotification", Context.MODE_PRIVATE);
	}

	public void putBoolean(String key, Boolean value) {
		preferences().edit().putBoolean(key, value).apply();
	}

	public Boolean getBooleanPreference(String key, Boolean defaultValue) {
		return preferences().getBoolean(key, defaultValue);
	}
}
