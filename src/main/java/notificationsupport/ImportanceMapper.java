/*
 * Converts a notification priority to a channel importance, treating values beyond -2..2 as the
 * nearest end.
 */
package notificationsupport;

import android.app.NotificationManager;

/**
 * Maps a NotificationCompat priority (-2..2) to a channel importance.
 */
public class ImportanceMapper {
	public static int toImportance(int priority) {
		if (priority <= -2) {
			return NotificationManager.IMPORTANCE_MIN;
		} else if (priority == -1) {
			return NotificationManager.IMPORTANCE_LOW;
		} else if (priority == 0) {
			return NotificationManager.IMPORTANCE_DEFAULT;
		}
		// Priorities 1, 2 and above all give IMPORTANCE_HIGH.
		return NotificationManager.IMPORTANCE_HIGH;
	}
}
