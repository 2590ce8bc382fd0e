/*
 * Drives the local notification jobs the way a script does, passing LuaTable arguments and
 * recording Callback functions, and checks the results through Robolectric's shadows of
 * AlarmManager, NotificationManager and PendingIntent. create() is expected to store a row and set
 * an alarm whose saved intent carries the notification's fields. fire() runs that alarm's
 * receiver, which either hands the notification to the online callback or posts it. Taps and
 * dismissals are replayed by launching KonyMain with, or sending, the posted notification's saved
 * intents, and a BOOT_COMPLETED broadcast makes the stored rows schedule again. The callbacks sit
 * in static fields, so one test clears offlineCallback by reflection before it runs.
 */
package app.notification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.StrictMode;
import android.os.strictmode.SqliteObjectLeakedViolation;
import android.os.strictmode.Violation;

import androidx.core.app.NotificationCompat;

import com.solvavo.android.KonyMain;
import com.solvavo.notification.KonyLocalNotificationBroadcastReceiver;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaTable;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The local notification jobs, called as a script calls them, with the receiver reached through
 * the alarms that create() sets.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {
	/**
	 * A fixed future trigger time with its SimpleDateFormat pattern, so a test can recompute the
	 * expected alarm time by parsing DATE with FORMAT.
	 */
	static final String DATE = "31/12/2030 23:59:00";
	static final String FORMAT = "dd/MM/yyyy HH:mm:ss";

	/**
	 * Keeps the arguments of its latest call so a test can read what the code under test passed;
	 * each call overwrites args.
	 */
	static class Callback implements Function {
		Object[] args;

		public Object[] execute(Object[] args) {
			this.args = args;
			return null;
		}
	}

	/**
	 * Builds a keyed LuaTable from alternating keys and values. Keys must be Strings, and an odd
	 * count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	static LuaTable table(Object... keysAndValues) {
		LuaTable t = new LuaTable();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			t.setTable((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return t;
	}

	/**
	 * Builds a list-style LuaTable with add() in argument order; the tests read it back through
	 * its list field.
	 */
	static LuaTable list(Object... items) {
		LuaTable t = new LuaTable();
		for (Object item : items) {
			t.add(item);
		}
		return t;
	}

	/**
	 * Passes only when the call throws a LuaError carrying this code; a normal return fails, and
	 * any other exception escapes the test.
	 */
	static void assertError(int code, Runnable call) {
		try {
			call.run();
			fail("no LuaError " + code);
		} catch (LuaError e) {
			assertEquals(code, e.code);
		}
	}

	/**
	 * Derives every field from the id, so assertions can predict them: id n1 gives message
	 * "Message n1", title "Title n1" and dateTime DATE in FORMAT.
	 */
	static void create(String id, LuaTable pspConfig, String categoryId) {
		LocalNotificationManager.create(new Object[]{table("id", id, "message", "Message " + id, "title", "Title " + id,
				"dateTime", table("date", DATE, "format", FORMAT), "pspConfig", pspConfig, "categoryId", categoryId)});
	}

	/**
	 * Tests compare this result with an empty Vector, which Vector.equals accepts for any empty
	 * List, and cast it to LuaTable once rows exist.
	 */
	static Object listed() {
		return LocalNotificationManager.listNotifications()[0];
	}

	static Context context() {
		return KonyMain.getAppContext();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * The intent a PendingIntent was built from, read from its shadow; this is how the tests see
	 * the extras an alarm or action will deliver.
	 */
	static Intent saved(PendingIntent pi) {
		return shadowOf(pi).getSavedIntent();
	}

	/**
	 * Runs what is queued on the main looper, so broadcasts and posted work finish before the next
	 * assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fires the earliest scheduled alarm, which must exist, then idles so the receiver it targets
	 * has run.
	 */
	static void fire() {
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		idle();
	}

	static NotificationManager notifications() {
		return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Fails unless exactly one notification is showing, then returns it.
	 */
	static Notification posted() {
		List<Notification> all = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	/** Starts KonyMain with the intent as Android would, then closes it again. */
	static void launch(Intent intent) {
		Robolectric.buildActivity(KonyMain.class, intent).setup().pause().stop().destroy();
		// Idling after destroy runs what the lifecycle left queued before the test reads the
		// callback arguments.
		idle();
	}

	/** Runs the calls and fails if a cursor that they opened is left for the garbage collector. */
	static void assertNoCursorLeft(Runnable calls) {
		// A synchronized Vector, because the listener's executor is Runnable::run, so it runs on
		// whichever thread reports the leak, possibly a finalizer thread.
		List<Violation> leaks = new Vector<>();
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyListener(Runnable::run, leak -> {
			if (leak instanceof SqliteObjectLeakedViolation) leaks.add(leak);
		}).build());
		calls.run();
		// A cursor leak is reported only when the cursor is finalized, so several GC and
		// finalization passes are made; one pass may not collect them all.
		for (int i = 0; i < 3; i++) {
			System.gc();
			System.runFinalization();
		}
		// The policy is relaxed before asserting, so a failure does not leave leak detection set
		// for later tests.
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		assertEquals(new Vector<Violation>(), leaks);
	}

	/**
	 * Registers a fresh online callback and returns the offline one; a valid table holding both
	 * keys is expected to give 0.
	 */
	static Callback register() {
		Callback offline = new Callback();
		assertEquals(0, LocalNotificationManager.registerCallbacks(new Object[]{
				table("onlinenotification", new Callback(), "offlinenotification", offline)}));
		return offline;
	}

	/** Category "chat" with a device action "reply" and a watch-only action "watch". */
	static void chatCategory() {
		NotificationSettingsApi.createAction(new Object[]{table("id", "reply", "label", "Reply")});
		// visibleOn 0.0 keeps "watch" off the device: alarmInBackgroundShowsTheNotification finds
		// one device action and two wearable actions. registerCategory must follow createCategory
		// before the category's actions can be read.
		NotificationSettingsApi.createAction(new Object[]{table("id", "watch", "label", "Watch", "pspConfig", table("visibleOn", 0.0))});
		NotificationSettingsApi.createCategory(new Object[]{table("categoryId", "chat",
				"actions", list(table("actionId", "reply"), table("actionId", "watch")))});
		NotificationSettingsApi.registerCategory(new Object[]{table("categories", list(table("categoryId", "chat")))});
	}

	@Test
	public void createStoresAndSchedulesTheAlarm() throws Exception {
		create("n1", null, "chat");

		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The expected trigger time is DATE parsed with FORMAT in the default time zone.
		assertEquals(new SimpleDateFormat(FORMAT).parse(DATE).getTime(), alarm.triggerAtTime);
		Intent intent = saved(alarm.operation);
		// The action is the package name plus ".localnotifications" and the component is the
		// receiver class, so the alarm reaches only KonyLocalNotificationBroadcastReceiver.
		assertEquals(context().getPackageName() + ".localnotifications", intent.getAction());
		assertEquals(KonyLocalNotificationBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals("n1", intent.getStringExtra("notificationId"));
		assertEquals("Message n1", intent.getStringExtra("message"));
		assertEquals("Title n1", intent.getStringExtra("title"));
		assertEquals("chat", intent.getStringExtra("categoryId"));
		assertEquals(1, ((LuaTable) listed()).size());
	}

	@Test
	public void createRejectsBadInput() {
		// Empty arguments give 101. A non-table argument, or a table without message, gives 100. A
		// dateTime that is not a table, a date that FORMAT cannot parse, or a numeric
		// backgroundColor gives 102.
		assertError(101, () -> LocalNotificationManager.create(new Object[0]));
		assertError(100, () -> LocalNotificationManager.create(new Object[]{"n1"}));
		assertError(100, () -> LocalNotificationManager.create(new Object[]{table("id", "n1", "title", "t")}));
		assertError(102, () -> LocalNotificationManager.create(new Object[]{table("id", "n1", "message", "m", "title", "t", "dateTime", "tomorrow")}));
		assertError(102, () -> LocalNotificationManager.create(new Object[]{table("id", "n1", "message", "m", "title", "t",
				"dateTime", table("date", "soon", "format", FORMAT))}));
		assertError(102, () -> create("n1", table("backgroundColor", 255.0), null));
		// The first valid create succeeds and the same id again gives 101; one alarm remains, so
		// no rejected call set an alarm.
		create("n1", null, null);
		assertError(101, () -> create("n1", null, null));
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void listGivesThePendingNotifications() {
		assertEquals(new Vector<Object>(), listed());
		create("n1", null, "chat");

		// Each row is a LuaTable holding the create fields, and dateTime keeps the caller's date
		// string and format as given.
		LuaTable row = (LuaTable) ((LuaTable) listed()).list.get(0);
		assertEquals("n1", row.getTable("id"));
		assertEquals("Message n1", row.getTable("message"));
		assertEquals("Title n1", row.getTable("title"));
		assertEquals("chat", row.getTable("categoryId"));
		LuaTable dateTime = (LuaTable) row.getTable("dateTime");
		assertEquals(DATE, dateTime.getTable("date"));
		assertEquals(FORMAT, dateTime.getTable("format"));
	}

	@Test
	public void cancelDeletesRowsAndAlarms() {
		create("n1", null, null);
		create("n2", null, null);

		// Unknown ids are ignored: cancelling "n1" and "unknown" removes only n1's alarm and row.
		LocalNotificationManager.cancelNotifications(new Object[]{list("n1", "unknown")});
		List<ScheduledAlarm> left = alarms().getScheduledAlarms();
		assertEquals(1, left.size());
		assertEquals("n2", saved(left.get(0).operation).getStringExtra("notificationId"));
		LuaTable rows = (LuaTable) listed();
		assertEquals(1, rows.size());
		assertEquals("n2", ((LuaTable) rows.list.get(0)).getTable("id"));
	}

	@Test
	public void createWithoutDateTimeIsListedCancelledAndRescheduledLikeAnyOther() {
		// Without dateTime the notification is still scheduled. Its listed dateTime uses the
		// default SimpleDateFormat pattern and the alarm time formatted with it, and the same id
		// is still rejected with 101.
		LuaTable now = table("id", "now", "message", "Right away", "title", "Now");
		LocalNotificationManager.create(new Object[]{now});
		ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		LuaTable dateTime = (LuaTable) ((LuaTable) ((LuaTable) listed()).list.get(0)).getTable("dateTime");
		assertEquals(new SimpleDateFormat().toPattern(), dateTime.getTable("format"));
		assertEquals(new SimpleDateFormat().format(new Date(alarm.triggerAtTime)), dateTime.getTable("date"));
		assertError(101, () -> LocalNotificationManager.create(new Object[]{now}));

		((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals("now", saved(alarms().peekNextScheduledAlarm().operation).getStringExtra("notificationId"));
		LocalNotificationManager.cancelNotifications(new Object[]{list("now")});
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(new Vector<Object>(), listed());
	}

	@Test
	public void createSkipsTheRequestCodesOfPendingNotifications() {
		// Ten creates, cancel n5, then n11 must still leave ten alarms. If n11 reused a pending
		// notification's request code, its PendingIntent would match that alarm's and replace it,
		// leaving nine.
		for (int i = 1; i <= 10; i++) {
			create("n" + i, null, null);
		}
		LocalNotificationManager.cancelNotifications(new Object[]{list("n5")});
		create("n11", null, null);
		assertEquals(10, alarms().getScheduledAlarms().size());
	}

	@Test
	public void createRebootAndCancelCloseTheirCursors() {
		// create, the boot rescheduling and cancel each reach the store, and every cursor they
		// open must be closed.
		assertNoCursorLeft(() -> {
			create("n1", null, null);
			context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			idle();
			LocalNotificationManager.cancelNotifications(new Object[]{list("n1")});
		});
	}

	@Test
	public void cancelRejectsBadInput() {
		// null arguments give 101, a non-table or an empty list gives 100, and a list holding a
		// number instead of an id string gives 102.
		assertError(101, () -> LocalNotificationManager.cancelNotifications(null));
		assertError(100, () -> LocalNotificationManager.cancelNotifications(new Object[]{"n1"}));
		assertError(100, () -> LocalNotificationManager.cancelNotifications(new Object[]{list()}));
		assertError(102, () -> LocalNotificationManager.cancelNotifications(new Object[]{list(1.0)}));
	}

	@Test
	public void registerCallbacksDeliversThePendingTap() throws Exception {
		// offlineCallback is static and may still be set by an earlier test. Clearing it makes the
		// launch below find no callback, so the tap has to wait until register() runs.
		Field offlineCallback = LocalNotificationManager.class.getDeclaredField("offlineCallback");
		offlineCallback.setAccessible(true);
		offlineCallback.set(null, null);
		launch(new Intent(context().getPackageName() + ".LOCAL_MSG_VIEW").putExtra("notificationId", "n1"));

		Callback offline = register();
		// The waiting tap reaches the callback through the main looper, so args is set only after
		// idle().
		idle();
		assertEquals("n1", ((LuaTable) offline.args[0]).getTable("notificationId"));
	}

	@Test
	public void registerCallbacksRejectsBadInput() {
		// null or two arguments give 1400; a non-table, or a table without offlinenotification,
		// gives 1401. These come back as return values, not as LuaErrors.
		assertEquals(1400, LocalNotificationManager.registerCallbacks(null));
		assertEquals(1400, LocalNotificationManager.registerCallbacks(new Object[]{table(), table()}));
		assertEquals(1401, LocalNotificationManager.registerCallbacks(new Object[]{"callbacks"}));
		assertEquals(1401, LocalNotificationManager.registerCallbacks(new Object[]{table("onlinenotification", new Callback())}));
	}

	@Test
	public void alarmInFrontReachesTheOnlineCallback() {
		// KonyMain is left resumed so the app is in front, and create asks it for
		// POST_NOTIFICATIONS.
		ActivityController<KonyMain> main = Robolectric.buildActivity(KonyMain.class).setup();
		Callback online = new Callback();
		LocalNotificationManager.registerCallbacks(new Object[]{table("onlinenotification", online, "offlinenotification", new Callback())});
		create("n1", null, null);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS,
				shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0]);

		// Firing while the activity is resumed sends the notification to the online callback
		// instead of posting it, and its row is gone afterwards.
		fire();
		main.pause().stop().destroy();
		LuaTable notification = (LuaTable) online.args[0];
		assertEquals("n1", notification.getTable("notificationId"));
		assertEquals("Title n1", notification.getTable("title"));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
		assertEquals(new Vector<Object>(), listed());
	}

	@Test
	public void alarmInBackgroundShowsTheNotification() {
		chatCategory();
		// Category priority 2.0 is expected to give notification priority 2 and a channel with
		// IMPORTANCE_HIGH; badges off for localNotification turns off the channel badge.
		NotificationSettingsApi.setProperties(new Object[]{table("categoryId", "chat", "properties", table("priority", 2.0))});
		NotificationSettingsApi.setShowBadge(new Object[]{"localNotification", false});
		// backgroundColor "#FF0000" becomes Color.RED and vibrate true a vibrating channel; the
		// posted notification carries FLAG_NO_CLEAR.
		create("n1", table("backgroundColor", "#FF0000", "vibrate", true), "chat");
		fire();

		Notification shown = posted();
		assertEquals("Title n1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Message n1", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, shown.priority);
		assertEquals(Color.RED, shown.color);
		assertEquals(Notification.FLAG_NO_CLEAR, shown.flags & Notification.FLAG_NO_CLEAR);
		assertEquals(1, shown.actions.length);
		assertEquals("Reply", shown.actions[0].title.toString());
		assertEquals(2, new NotificationCompat.WearableExtender(shown).getActions().size());
		NotificationChannel channel = notifications().getNotificationChannel(shown.getChannelId());
		// The channel id is "local_" plus the package name.
		assertEquals("local_" + context().getPackageName(), channel.getId());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
		assertFalse(channel.canShowBadge());
		assertTrue(channel.shouldVibrate());
	}

	@Test
	public void tapsReachTheOfflineCallback() {
		// register() comes first so both taps find the offline callback already set.
		Callback offline = register();
		chatCategory();
		create("n1", null, "chat");
		fire();
		Notification shown = posted();

		// The action's saved intent gives offline arguments (notification, "reply"), and the row
		// is deleted by the tap.
		launch(saved(shown.actions[0].actionIntent));
		assertEquals("reply", offline.args[1]);
		LuaTable notification = (LuaTable) offline.args[0];
		assertEquals("n1", notification.getTable("notificationId"));
		assertEquals("Message n1", notification.getTable("message"));
		assertEquals("chat", notification.getTable("categoryId"));
		assertEquals(new Vector<Object>(), listed());

		// The content intent gives null as the action id, with the same notification fields.
		launch(saved(shown.contentIntent));
		assertNull(offline.args[1]);
		assertEquals("Title n1", ((LuaTable) offline.args[0]).getTable("title"));
	}

	@Test
	public void dismissalDeletesTheRow() throws Exception {
		create("n1", null, null);
		fire();
		assertEquals(1, ((LuaTable) listed()).size());

		// Sending the delete intent, as the system does on a swipe, removes the row; firing alone
		// left it listed.
		posted().deleteIntent.send();
		idle();
		assertEquals(new Vector<Object>(), listed());
	}

	@Test
	public void rebootSchedulesEveryNotificationAgainWithItsExtras() {
		listed();
		create("n1", table("priority", 1.0, "visibility", 1.0, "backgroundColor", "#FF0000", "vibrate", true), null);
		create("n2", null, null);
		Map<String, Integer> requestCodes = new HashMap<>();
		AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		// Request codes are noted per id and every alarm is cancelled, so all alarms seen after
		// the boot broadcast come from rescheduling.
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			requestCodes.put(saved(alarm.operation).getStringExtra("notificationId"), shadowOf(alarm.operation).getRequestCode());
			alarmManager.cancel(alarm.operation);
		}

		context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Map<String, Intent> rescheduled = new HashMap<>();
		for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			Intent intent = saved(alarm.operation);
			String id = intent.getStringExtra("notificationId");
			// Each rescheduled alarm keeps its request code, and n1's pspConfig comes back as
			// typed extras: priority and visibility as ints from 1.0, the color as a string and
			// vibrate as a boolean; -9 is only a default that must not be returned.
			assertEquals(requestCodes.get(id), (Integer) shadowOf(alarm.operation).getRequestCode());
			rescheduled.put(id, intent);
		}
		assertArrayEquals(new Object[]{"n1", "n2"}, rescheduled.keySet().stream().sorted().toArray());
		Intent n1 = rescheduled.get("n1");
		assertEquals("Message n1", n1.getStringExtra("message"));
		assertEquals(1, n1.getIntExtra("priority", -9));
		assertEquals(1, n1.getIntExtra("visibility", -9));
		assertEquals("#FF0000", n1.getStringExtra("backgroundColor"));
		assertTrue(n1.getBooleanExtra("vibrate", false));
		// n2 had no pspConfig, so no priority extra is added.
		assertFalse(rescheduled.get("n2").hasExtra("priority"));
	}
}
