package app.notification;

import android.Manifest;
import android.content.pm.PackageManager;

import com.solvavo.android.KonyMain;

/**
 * Asks the running activity for the permission to post notifications.
 */
public class NotificationPermissions {

	/**
	 * Does nothing when no KonyMain runs or the permission is already granted.
	 */
	public static void requestPermission() {
		KonyMain activity = KonyMain.activity;
		if (activity != null && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			// Only a running activity can show the dialog; request code 1 comes back to that
			// activity's onRequestPermissionsResult.
			activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
		}
	}
}
