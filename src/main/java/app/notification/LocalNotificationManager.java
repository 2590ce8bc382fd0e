/*
 * Schedules, lists and cancels local notifications requested from Lua script, and routes fired
 * notifications back to Lua callbacks. create validates a Lua table, rejects an id already in
 * LocalNotificationStore, saves the record with a request code from nextRequestCode, then sets a
 * wake-up alarm whose broadcast goes to KonyLocalNotificationBroadcastReceiver.
 * cancelNotifications rebuilds a matching PendingIntent from the stored request code to cancel
 * that alarm. Static fields hold the online and offline callbacks and one offline notification
 * held back until registerCallbacks supplies valid callbacks. Each store operation opens its own
 * LocalNotificationStore and closes it afterwards.
 */
package app.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.notification.KonyLocalNotificationBroadcastReceiver;
import com.solvavo.vm.Function;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class LocalNotificationManager
{
    private static final String TAG = "KonyLocalNotificationManager";

    /**
     * Only one held-back notification is kept: a second call to storeOrDispatchOffline before
     * callbacks are registered overwrites pendingTable, so the earlier one is never dispatched.
     */
    private static boolean hasPendingCallback = false;
    private static LuaTable pendingTable = null;
    /**
     * After registerCallbacks reads a callback table, these are either both Function values or
     * both null; a call with a wrong argument count leaves them unchanged.
     */
    private static Object onlineCallback;
    private static Object offlineCallback;

    private static final String KEY_ID = "id";
    private static final String KEY_DATE_TIME = "dateTime";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ALARM_ID = "alarmid";
    private static final String KEY_CATEGORY_ID = "categoryId";
    /**
     * Key used in the broadcast extras and looked up again in the fired notification table by
     * dispatchNotification, while KEY_ID is the key read from the Lua input table.
     */
    private static final String KEY_NOTIFICATION_ID = "notificationId";
    private static final String KEY_PSP_CONFIG = "pspConfig";
    /*
    psp Keys
     */
    private static final String KEY_PRIORITY = "priority";
    private static final String KEY_VISIBILITY = "visibility";
    private static final String KEY_BACKGROUND_COLOR = "backgroundColor";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_ONLINE_NOTIFICATION = "onlinenotification";
    private static final String KEY_OFFLINE_NOTIFICATION = "offlinenotification";

    //there are at most 50 concurrent alarm ids supported
    private static int requestCodeCounter = 0;

    /**
     * @param luaArgs kony.localnotifications.create(notification)
     */
    public static void create(Object[] luaArgs)
    {
        // Error codes used in this method are 101 for a missing argument or a duplicate id, 100
        // for wrong argument types and 102 for bad date or backgroundColor input.
        if (luaArgs == null || luaArgs.length < 1) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.create invalid no args");
            throw new LuaError(101, "Error", "Invalid number of arguments for kony.localnotifications.create()");
        }
        if (!(luaArgs[0] instanceof LuaTable)) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.create invalid args");
            throw new LuaError(100, "Error", "Invalid type of arguments for kony.localnotifications.create()");
        }

        LuaTable notification = (LuaTable) luaArgs[0];
        Object id = notification.getTable(KEY_ID);
        Object dateTime = notification.getTable(KEY_DATE_TIME);
        Object message = notification.getTable(KEY_MESSAGE);
        Object title = notification.getTable(KEY_TITLE);
        Object categoryId = notification.getTable(KEY_CATEGORY_ID);
        Object pspConfig = notification.getTable(KEY_PSP_CONFIG);

        // id, message and title are required strings; dateTime, categoryId and pspConfig are
        // optional.
        if (!(id instanceof String) || !(message instanceof String) || !(title instanceof String)) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.create invalid  type of notificationid arg");
            throw new LuaError(100, "Error", "Invalid type of arguments for kony.localnotifications.create()");
        }

        // The permission request is made only when both the app's target SDK and the device are
        // Android 13 or later, and create checks no result from it, so the notification is saved
        // and scheduled in every case.
        if (KonyMain.targetSDKVersion >= Build.VERSION_CODES.TIRAMISU && KonyMain.mSDKVersion >= Build.VERSION_CODES.TIRAMISU)
            NotificationPermissions.requestPermission();

        // dateTime is either a table with string date and format entries, parsed in the default
        // locale and time zone, or nil meaning now; a format with only hour and minute fields
        // gives a time on the epoch day, long past, so the alarm goes off almost at once.
        long dateTimeMillis = 0;
        Object dateTimeFormat = null;
        if (dateTime instanceof LuaTable) {
            LuaTable dateTimeTable = (LuaTable) dateTime;
            Object date = dateTimeTable.getTable("date");
            dateTimeFormat = dateTimeTable.getTable("format");
            if (!(date instanceof String) || !(dateTimeFormat instanceof String)) {
                KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.create invalid date  args");
                throw new LuaError(102, "Error", "Invalid date input for kony.localnotifications.create()");
            }
            Date parsed;
            try {
                SimpleDateFormat parser = new SimpleDateFormat((String) dateTimeFormat);
                // SimpleDateFormat is lenient by default and parse(String) may stop before the end
                // of the text, so trailing characters after a matching prefix are accepted.
                parsed = parser.parse((String) date);
            } catch (ParseException | IllegalArgumentException e) {
                KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.create via date input parse exception");
                throw new LuaError(102, "Error", "Invalid date input for kony.localnotifications.create()");
            }
            dateTimeMillis = parsed.getTime();
        } else if (dateTime != LuaNil.nil) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.create via invalid date input");
            throw new LuaError(102, "Error", "Invalid date input for kony.localnotifications.create()");
        } else {
            //if no date is specified then call it immediately
            Calendar now = Calendar.getInstance();
            dateTimeMillis = now.getTimeInMillis();
            // A pattern is stored in both branches, so the saved record always carries a format
            // alongside the time.
            dateTimeFormat = new SimpleDateFormat().toPattern();
        }

        // A categoryId of the wrong type is dropped silently instead of raising an error.
        if (categoryId == LuaNil.nil || !(categoryId instanceof String)) {
            categoryId = null;
        }

        //check if notification id already exists
        LocalNotificationStore store = new LocalNotificationStore();
        // The store is closed before each throw below as well as on the normal path.
        if (store.getNotification((String) id) != null) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.create via exception notification id already exist");
            store.close();
            throw new LuaError(101, "Error", "notification id already exist");
        }

        Object priority = null;
        Object visibility = null;
        Object vibrate = null;
        Object backgroundColor = null;
        // A pspConfig that is not a table is ignored; nil entries stay null so the store and
        // scheduleAlarm treat them as absent. Only backgroundColor is type-checked here; priority,
        // visibility and vibrate are converted later in scheduleAlarm.
        if (pspConfig instanceof LuaTable) {
            LuaTable pspConfigTable = (LuaTable) pspConfig;
            Object pPriority = pspConfigTable.getTable(KEY_PRIORITY);
            if (pPriority != LuaNil.nil) {
                priority = pPriority;
            }
            Object pVisibility = pspConfigTable.getTable(KEY_VISIBILITY);
            if (pVisibility != LuaNil.nil) {
                visibility = pVisibility;
            }
            Object pVibrate = pspConfigTable.getTable(KEY_VIBRATE);
            if (pVibrate != LuaNil.nil) {
                vibrate = pVibrate;
            }
            Object pBackgroundColor = pspConfigTable.getTable(KEY_BACKGROUND_COLOR);
            if (pBackgroundColor != LuaNil.nil)
                backgroundColor = pBackgroundColor;

            if(backgroundColor!=null && !(backgroundColor instanceof String)){
                KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.create via invalid args fro background colour");
                store.close();
                throw new LuaError(102,"Error","Invalid backgroundColor input for kony.localnotifications.create()");
            }
        }

        // The request code is both saved with the record and used as the PendingIntent request
        // code, which is how cancelNotifications later rebuilds a matching PendingIntent.
        int requestCode = nextRequestCode(KonyMain.getAppContext());
        store.saveNotification(id, message, title, categoryId, dateTimeMillis, dateTimeFormat, requestCode, priority, visibility, backgroundColor, vibrate);
        store.close();
        // The casts hold because the types of id, message and title were checked at the top of the
        // method.
        scheduleAlarm((String) id, (String) message, (String) title, categoryId, dateTimeMillis, requestCode, priority, visibility, backgroundColor, vibrate);

        KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.create ");
    }


    /**
     * Packs the notification into the extras of an explicit broadcast intent and sets an
     * RTC_WAKEUP alarm at dateTimeMillis. With FLAG_UPDATE_CURRENT, reusing a request code already
     * in use updates that PendingIntent's extras, and AlarmManager.set replaces the earlier alarm
     * registered for it.
     */
    public static void scheduleAlarm(String id, String message, String title, Object categoryId, long dateTimeMillis, int requestCode, Object priority, Object visibility, Object bgColor, Object vibrate) {
        Intent alarmIntent = new Intent(KonyMain.getAppContext(), KonyLocalNotificationBroadcastReceiver.class);
        // Action, component and package must match those built in cancelNotifications;
        // PendingIntent matching ignores extras, so the cancel side finds the same PendingIntent
        // from the request code alone.
        alarmIntent.setAction(KonyMain.getAppContext().getPackageName()+".localnotifications");

        Bundle notificationMap = new Bundle();
        notificationMap.putString(KEY_NOTIFICATION_ID, id);
        notificationMap.putString(KEY_MESSAGE, message);
        notificationMap.putString(KEY_TITLE, title);
        if(categoryId!=null)
            notificationMap.putString(KEY_CATEGORY_ID, (String) categoryId);

        // The helper's result is treated as a Double and truncated toward zero, so a priority of
        // 2.9 is put as 2; a null result leaves the key out.
        Object sPriority = CommonUtil.ѡ0461ѡѡ0461ѡѡѡ(priority, 1);
        if(sPriority!=null){
            notificationMap.putInt(KEY_PRIORITY, (int) ((double)(Double)sPriority));
        }

        Object sVisibility = CommonUtil.ѡ0461ѡѡ0461ѡѡѡ(visibility, 1);
        if(sVisibility!=null){
            notificationMap.putInt(KEY_VISIBILITY, (int) ((double)(Double)sVisibility));
        }

        // backgroundColor goes through the same helper with 2 as the second argument and is put as
        // a String.
        Object sbgColor = CommonUtil.ѡ0461ѡѡ0461ѡѡѡ(bgColor, 2);
        if(sbgColor!=null)
            notificationMap.putString(KEY_BACKGROUND_COLOR,(String)sbgColor);

        // The vibrate key is set only when a value was given, so the receiver finds no key at all
        // otherwise.
        if(vibrate!=null && vibrate != LuaNil.nil)
            notificationMap.putBoolean(KEY_VIBRATE, (boolean)CommonUtil.ѡѡѡѡѡ0461ѡѡ(vibrate));

        alarmIntent.putExtras(notificationMap);

        alarmIntent.setPackage(KonyMain.getAppContext().getPackageName());

        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 a PendingIntent must declare its mutability, and getBroadcast throws
        // IllegalArgumentException without it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) //For Android 12 and above
            flag |= PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pi = PendingIntent.getBroadcast(KonyMain.getAppContext(), requestCode,
                alarmIntent, flag);

        AlarmManager alarmManager = (AlarmManager) KonyMain.getAppContext().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device; set is not exact on recent Android
        // versions, so delivery may be delayed.
        alarmManager.set(AlarmManager.RTC_WAKEUP, dateTimeMillis, pi);
    }

    /**
     * @return Returns a <code>LuaTable</code> of array of notification objects which haven't been triggered yet.
     */
    public static Object[] listNotifications() {
        LocalNotificationStore store = new LocalNotificationStore();
        LuaTable notifications = store.getNotifications();
        store.close();
        // When there are no rows the single element is an empty Vector instead of the store's
        // table.
        if (notifications != null && notifications.size() > 0) {
            return new Object[]{notifications};
        } else {
            return new Object[]{new Vector<Object>()};
        }
    }

    /**
     * @param luaArgs kony.localnotifications.cancel(notificationIDs) - cancels the specified pending notifications
     */
    public static void cancelNotifications(Object[] luaArgs) {
        if (luaArgs == null || luaArgs.length < 1) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.cancel via invalid no of args");
            throw new LuaError(101, "Error", "Invalid number of arguments for kony.localnotifications.cancel()");
        }

        if ((!(luaArgs[0] instanceof LuaTable))) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.cancel via invalid args");
            throw new LuaError(100, "Error", "Invalid type of arguments for kony.localnotifications.cancel()");
        }

        LuaTable notificationIds = (LuaTable) luaArgs[0];
        // Only the array part of the table is read, so keyed entries are ignored, and an empty
        // array is rejected with code 100.
        if (notificationIds.list.size() == 0) {
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.cancel via invalid luatable length");
            throw new LuaError(100, "Error", "Invalid number of arguments for kony.localnotifications.cancel()");
        }

        // Entries are validated one at a time while cancelling, so if entry 2 is not a string,
        // entries 0 and 1 are already removed and cancelled when the error is thrown.
        for (int i = 0; i < notificationIds.list.size(); i++) {
            if (notificationIds.list.get(i) == null ||
                    !(notificationIds.list.get(i) instanceof String)) {
                KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.cancel via invalid args");
                throw new LuaError(102, "Error", "Invalid notificationids input for kony.localnotifications.cancel()");
            }

            String notificationId = (String) notificationIds.list.get(i);
            PendingIntent pi;
            //find this notification in the store first
            LocalNotificationStore store = new LocalNotificationStore();

            // Ids not in the store are skipped silently. The record array holds message at 0,
            // title at 1, categoryId at 2 and the request code at 5.
            String[] notification = store.getNotification(notificationId);
            if (notification != null) {
                //this one exist, remove it from the store
                store.deleteNotification(notificationId);
                store.close();

                Intent alarmIntent = new Intent(KonyMain.getAppContext(), KonyLocalNotificationBroadcastReceiver.class);
                alarmIntent.setAction(KonyMain.getAppContext().getPackageName()+".localnotifications");

                Bundle notificationMap = new Bundle();

                notificationMap.putString(KEY_NOTIFICATION_ID, notificationId);
                notificationMap.putString(KEY_MESSAGE, notification[0]);
                notificationMap.putString(KEY_TITLE, notification[1]);
                notificationMap.putString(KEY_CATEGORY_ID, notification[2]);

                alarmIntent.putExtras(notificationMap);

                //cancel active alarm - if it exists
                int requestCode = Integer.parseInt(notification[5]);
                alarmIntent.setPackage(KonyMain.getAppContext().getPackageName());
                // FLAG_NO_CREATE returns the existing PendingIntent or null and never creates one,
                // so cancelling cannot register a new intent.
                int flag = PendingIntent.FLAG_NO_CREATE;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) //For Android 12 and above
                    flag |= PendingIntent.FLAG_IMMUTABLE;

                pi = PendingIntent.getBroadcast(KonyMain.getAppContext(), requestCode,
                        alarmIntent, flag);

                // A null result means no PendingIntent exists under that request code, so only the
                // store entry is removed.
                if (pi != null) {
                    AlarmManager alarmManager = (AlarmManager) KonyMain.getAppContext().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(pi);
                }
                KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1,TAG, " EXIT kony.localnotifications.cancel");
            } else {
                store.close();
            }

        }
    }


    /**
     * A 'cyclic' request ID generator that returns numbers between 1 and
     * the maximum notification count.
     *
     * @return a number between 1 and the maximum notification count allowed on a
     * device
     */
    private static final int nextRequestCode(Context context) {
        // The counter is static and not persisted, so it starts again at 1 after a process
        // restart. With a count of 3, successive calls return 1, 2, 3, 1, 2, and so on, skipping
        // the codes that stored notifications hold while fewer than the count are stored.
        Vector<String> taken = new Vector<>();
        // Request codes of stored notifications are collected as strings and compared with
        // String.valueOf of the counter.
        LocalNotificationStore store = new LocalNotificationStore();
        String[] ids = store.getNotificationIds();
        for (int i = 0; ids != null && i < ids.length; i++) {
            taken.add(store.getNotification(ids[i])[5]);
        }
        store.close();
        // The loop ends once the counter is free or when the stored count has reached the maximum.
        // With a maximum of 3 and codes 1, 2 and 3 all stored, one increment is made and that code
        // is returned even though it is taken, so scheduling with it replaces the existing alarm.
        do {
            requestCodeCounter++;
            if (requestCodeCounter > getMaxNotificationCount(context)) {
                requestCodeCounter = 1;
            }
        } while (taken.contains(String.valueOf(requestCodeCounter)) && taken.size() < getMaxNotificationCount(context));
        return requestCodeCounter;
    }

    /**
     * Fetches the maximum concurrent notification count configured for
     * this application.
     *
     * @param context a usable {@link Context} instance
     * @return maximum notification count
     */
    private static final int getMaxNotificationCount(Context context) {
        // Defaults to 1 when the resource is missing or unparsable, so every notification gets
        // code 1 and each new one replaces the alarm set before it.
        int value = 1;
        String packageName = context.getPackageName();
        // The resource is looked up by name at run time, so an app can define it as a string
        // resource without a compile-time reference.
        int resource = context.getResources().getIdentifier("notify_local_msg_notifications_count", "string", packageName);
        String notificationCount = "";
        if (resource != 0) {
            notificationCount = context.getString(resource);
            try {
                // Values above 50 are capped; a value of 0 or below is kept, and nextRequestCode
                // then returns 1 every time, because the counter is reset to 1 and the loop exits
                // at once.
                value = Integer.parseInt(notificationCount);
                final int MAX_NOTIFICATION_COUNT = 50;
                if (value > MAX_NOTIFICATION_COUNT) {
                    value = MAX_NOTIFICATION_COUNT;
                }
            } catch (Exception ignored) {
            }
        }
        return value;
    }

    /**
     * Sets the <code>onlineCallback</code> and <code>offlineCallback</code> from the given callback map.
     *
     * @param args callback map table
     * @return 0 on success, 1400 for an invalid argument count, 1401 for invalid input
     */
    public static int registerCallbacks(Object[] args) {
        boolean validInput;
        // Returns 1400 for a wrong argument count, 1401 for a non-table argument or non-Function
        // callbacks, and 0 on success.
        if (args == null || args.length != 1) {
            return 1400;
        } else {
            if (args[0] == null || !(args[0] instanceof LuaTable)) {
                return 1401;
            } else {
                LuaTable callbackTable = (LuaTable) args[0];
                // Both callbacks are overwritten before validation, so a 1401 result clears any
                // previously registered callbacks.
                onlineCallback = callbackTable.getTable(KEY_ONLINE_NOTIFICATION);
                offlineCallback = callbackTable.getTable(KEY_OFFLINE_NOTIFICATION);

                // Both callbacks must be Function values; a table giving only one of them is
                // rejected.
                validInput = onlineCallback != null && onlineCallback instanceof Function && offlineCallback != null && offlineCallback instanceof Function;
            }
        }
        if (!validInput) {
            onlineCallback = null;
            offlineCallback = null;
            return 1401;
        }
        // A notification held back while no offline callback was set is delivered now; the flag is
        // cleared, but pendingTable keeps its last value.
        if (hasPendingCallback && offlineCallback != null) {
            dispatchNotification(pendingTable, offlineCallback);
            hasPendingCallback = false;
        }
        return 0;
    }

    public static void dispatchOnline(LuaTable luaTable) {
       // onlineCallback may still be null here, in which case dispatchNotification only logs.
       dispatchNotification(luaTable,onlineCallback);
    }

    /**
     * The table is buffered only when no offline callback is registered yet, and registerCallbacks
     * flushes it.
     */
    public static void storeOrDispatchOffline(LuaTable luaTable){
        if (offlineCallback != null) {
           dispatchNotification(luaTable,offlineCallback);
            hasPendingCallback = false;
        }else {
            pendingTable = luaTable;
            hasPendingCallback = true;
        }
    }

    public static void dispatchNotification(LuaTable notification,Object callback) {
        /*
        Remove from the store
         */
        if(notification.getTable(KEY_NOTIFICATION_ID)!=LuaNil.nil){
            String id = (String) notification.getTable(KEY_NOTIFICATION_ID);
            LocalNotificationStore store = new LocalNotificationStore();
            store.deleteNotification(id);
            store.close();
        }
        if (callback != null) {
            Message msg;
            msg = Message.obtain();
            // event code handled by the Lua handler for notification callbacks
            msg.what = 7;
            msg.obj = callback;
            // The callback goes in msg.obj and the data holds the notification table under key0,
            // plus the actionId under key1 when the table has one; Bundle(1) is only a capacity
            // hint and grows for key1.
            Bundle eventInfo = new Bundle(1);
            eventInfo.putSerializable("key0", notification);
            if(notification.getTable("actionId")!=LuaNil.nil) {
                String actionId = (String) notification.getTable("actionId");
                eventInfo.putSerializable("key1", actionId);
            }
            msg.setData(eventInfo);
            // The message is posted to the Lua handler, so the callback runs later on that
            // handler's thread, not inside this call.
            KonyMain.getLuaHandler().sendMessage(msg);
        }else{
            // Without a callback the notification is already removed from the store, so it is
            // dropped after this log entry.
            KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(0, TAG, "LocalNotification callback not set");
        }
    }
}
