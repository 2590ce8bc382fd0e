package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvavo.vm.Function;
import com.solvavo.vm.LuaTable;

import app.notification.LocalNotificationManager;

/**
 * The launcher activity. Its static members hold the app's context, SDK levels and state, which
 * KonyApplication sets at start.
 */
public class KonyMain extends Activity {
	public static int targetSDKVersion;
	public static int mSDKVersion;
	/** 1 while this activity is in front. */
	public static int app_state;
	public static boolean isAppRunningWenPushOrLocalMsgeReceived;
	/** The running activity, or null. */
	public static KonyMain activity;

	static Context appContext;
	static Handler luaHandler;

	/**
	 * Calls the Function in msg.obj for event 7 with the notification table ("key0") and the
	 * action id ("key1").
	 */
	static class LuaHandler extends Handler {
		LuaHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Other codes are ignored. A missing key passes null to the Function, and an obj that
			// is not a Function throws ClassCastException.
			if (msg.what == 7) {
				Bundle data = msg.getData();
				((Function) msg.obj).execute(new Object[]{data.getSerializable("key0"), data.getSerializable("key1")});
			}
		}
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static Handler getLuaHandler() {
		return luaHandler;
	}

	public static String getAppIconName() {
		// Needs appContext set; an app whose icon id is 0 makes getResourceEntryName throw.
		return appContext.getResources().getResourceEntryName(appContext.getApplicationInfo().icon);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		dispatchLocalMessage(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A tap that reaches an instance already running arrives here instead of onCreate.
		dispatchLocalMessage(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app_state = 1;
	}

	@Override
	protected void onPause() {
		app_state = 0;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		activity = null;
		super.onDestroy();
	}

	/**
	 * A tapped notification or action hands its table to the offline callback.
	 */
	private void dispatchLocalMessage(Intent intent) {
		// Only the view action is handled; launcher starts and other intents pass through.
		if (intent != null && (getPackageName() + ".LOCAL_MSG_VIEW").equals(intent.getAction())) {
			LuaTable table = new LuaTable();
			// A missing extra gives null, which setTable leaves out of the table, so a body tap
			// has no actionId.
			for (String key : new String[]{"notificationId", "categoryId", "title", "message", "actionId"}) {
				table.setTable(key, intent.getStringExtra(key));
			}
			LocalNotificationManager.storeOrDispatchOffline(table);
		}
	}
}
