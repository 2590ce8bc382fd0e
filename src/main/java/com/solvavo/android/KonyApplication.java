package com.solvavo.android;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

/**
 * The app's Application: sets what KonyMain hands out, so that the receiver also works in a
 * process that has no activity.
 */
public class KonyApplication extends Application {

	public static class KonyLogger {
		public void ь044C044C044C044Cь044Cь(int level, String tag, String message) {
			Log.d(tag, message);
		}

		public void logError(int level, String tag, String message) {
			Log.e(tag, message);
		}
	}

	private static final KonyLogger logger = new KonyLogger();

	public static KonyLogger getKonyLoggerInstance() {
		return logger;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs before any activity or receiver, so a process started only for a receiver still
		// finds the context.
		KonyMain.appContext = getApplicationContext();
		KonyMain.targetSDKVersion = getApplicationInfo().targetSdkVersion;
		KonyMain.mSDKVersion = Build.VERSION.SDK_INT;
		// Bound to the main looper, so callbacks posted here run on the UI thread.
		KonyMain.luaHandler = new KonyMain.LuaHandler(Looper.getMainLooper());
	}
}
