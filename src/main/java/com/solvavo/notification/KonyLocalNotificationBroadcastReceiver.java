/*
 * Handles this app's local-notification broadcasts. On the ".localnotifications" action it either
 * passes the payload to the app as a LuaTable event (when KonyMain.app_state is 1) or builds and
 * posts a system notification. On ".localnotificationclear" it deletes the stored record. On boot
 * it reads every stored record and schedules its alarm again. The notification is built from
 * string resources, the category's stored actions and properties, and the intent's extras, with
 * later sources overriding earlier ones for priority, vibrate and visibility. Request codes come
 * from two static counters that cycle through separate ranges, one for content and delete intents
 * and one for action buttons.
 */
package com.solvavo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;
import com.solvavo.vm.LuaTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import app.notification.Config;
import notificationsupport.ColorValidator;
import app.notification.NotificationSettingsApi;
import app.notification.LocalNotificationManager;
import app.notification.ActionCategoryStore;
import notificationsupport.ImportanceMapper;
import app.notification.LocalNotificationStore;

public class KonyLocalNotificationBroadcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "KonyLocalNotificationBroadcastReceiver";
	/**
	 * Last request code handed out for content and delete intents, which is also used as the
	 * notification id. It is static, so it is shared by every receiver instance in the process,
	 * and it starts at 0 so the first code is 1.
	 */
	private static int localRequestCode = 0;
	/**
	 * Last request code handed out for action-button intents. It cycles in a range that starts
	 * just above the maximum local code.
	 */
	private static int actionRequestCode = 0;
	
    /**
     * The visibleOn value is read from the third field of a stored action. 0 puts the action on
     * the wearable extender only, and any other value also adds it to the phone notification.
     */
    public static final Integer ACTION_VISIBLEON_WATCH_ONLY = 0;
    public static final Integer ACTION_VISIBLEON_BOTH = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		// Both custom action strings are prefixed with the package name, so they match the action
		// that showLocalMessageNotification sets on the delete intent.
		if (intent.getAction().equals(context.getPackageName() + ".localnotifications")) {
			// Records whether the app was in state 1 when the message arrived, before the two
			// paths split below.
			if (KonyMain.app_state == 1) {
				KonyMain.isAppRunningWenPushOrLocalMsgeReceived = true;
			} else {
				KonyMain.isAppRunningWenPushOrLocalMsgeReceived = false;
			}
			// When app_state is 1, the payload goes to the app as an event and no system
			// notification is shown.
			if (KonyMain.app_state == 1) {
				// Only these four extras are forwarded to the app. Other extras such as priority
				// or backgroundColor are used only when a system notification is built.
				Bundle bundle = intent.getExtras();
				String notificationId = bundle.getString("notificationId");
				String categoryId = bundle.getString("categoryId");
				String title = bundle.getString("title");
				String message = bundle.getString("message");
				
				LuaTable notificationTable = new LuaTable();
				notificationTable.setTable("notificationId", notificationId);
				notificationTable.setTable("categoryId", categoryId);
				notificationTable.setTable("title", title);
				notificationTable.setTable("message", message);
				LocalNotificationManager.dispatchOnline(notificationTable);
			} else {
				showLocalMessageNotification(context, intent);
			}
		} else if (intent.getAction().equals(context.getPackageName() + ".localnotificationclear")) {
			// This broadcast is fired by the delete intent built in showLocalMessageNotification.
			// That intent still carries the original extras, so notificationId names the record to
			// remove.
			Bundle bundle = intent.getExtras();
			String notificationId = bundle.getString("notificationId");
			LocalNotificationStore lStore = new LocalNotificationStore();
			lStore.deleteNotification(notificationId);
			lStore.close();
		} else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			//Device rebooted , schedule saved notifications again
			String categoryId = null;
			String title = null;
			String message = null;
			String dateString = null;
			String dateFormat = null;
			Date date = null;
			int requestCode = 0;
			long dateMillis = 0;
			// One store instance serves the whole loop and is closed once after it.
			LocalNotificationStore lStore = new LocalNotificationStore();
			// Each stored record is laid out as message, title, category, date string, date
			// format, request code, and optionally four more fields at indexes 6-9. A record whose
			// date does not parse with its own stored format is skipped and not rescheduled.
			String notificationIds[] = lStore.getNotificationIds();
			if (notificationIds != null) {
				for (String notificationId : notificationIds) {
					String notificationDetails[] = lStore.getNotification(notificationId);
					if (notificationDetails != null) {
						message = notificationDetails[0];
						title = notificationDetails[1];
						categoryId = notificationDetails[2];
						dateString = notificationDetails[3];
						dateFormat = notificationDetails[4];	        			    		
		    			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		    			try{
		    		        date = sdf.parse(dateString);
		    			}catch(ParseException pe){
		    				continue;
		    			}		    			    				    				    		    		
						// Epoch milliseconds of the parsed date are what scheduleAlarm receives.
						dateMillis = date.getTime();
						// The stored request code is passed back, so the rescheduled alarm keeps
						// the code it was first given.
						requestCode  = Integer.parseInt(notificationDetails[5]);
						if (notificationDetails.length  > 6) {
							LocalNotificationManager.scheduleAlarm(notificationId, 
									message, 
									title, 
									categoryId, 
									dateMillis, 
									requestCode, 
									notificationDetails[6], 
									notificationDetails[7], 
									notificationDetails[8], 
									notificationDetails[9]);
						} else {
							LocalNotificationManager.scheduleAlarm(notificationId, 
									message, 
									title, 
									categoryId, 
									dateMillis, 
									requestCode, 
									null, 
									null, 
									null, 
									null);
						}
					}
				}
			}
			lStore.close();
		}
	}

	/**
	 * Builds and posts a notification only when the string resource notify_local_msg reads "true"
	 * (case ignored). Otherwise it returns without showing anything. The notification id and the
	 * request code for both content and delete PendingIntents are the same value, taken from
	 * nextRequestCode.
	 */
	public void showLocalMessageNotification(Context context, Intent intent) {
		int defaults = 0;
		int flags = 0;
		Notification notification;
		String packageName = context.getPackageName();
		String iconName;
		String priorityStr = "";
		String visibilityStr = "";
		int mPriority = 0;
		int mVisibility = 0;
		int smallIconId = 0;
		boolean vibrate = false;
		int requestCode;
		
		Bundle bundle = intent.getExtras();
		CharSequence contentText = bundle.getString("message");
		CharSequence contentTitle = bundle.getString("title");
		String categoryId = bundle.getString("categoryId");
		
		String bgColor = bundle.getString("backgroundColor");
		
		String msgStr = context.getString(context.getResources().getIdentifier("notify_local_msg", "string", packageName));
		if (msgStr != null && msgStr.equalsIgnoreCase("true")) {
			/*
			 * Create the notification based on the configuration in the app's string resources.
			 * Every boolean value will have a value as "true" or "false".
			 */
			int iconNameId = context.getResources().getIdentifier("notify_local_msg_icon", "string", packageName);
			// Icon lookup runs in three steps. notify_local_msg_icon is used first. If it is
			// missing or is literally "icon", app_notify_local_msg_icon is used. If the resulting
			// drawable is not found (id 0), the app icon name from KonyMain is used.
			if(iconNameId != 0) {
				iconName = context.getString(iconNameId);
			} else {
				iconName = null;
			}
			
			if(iconName == null || iconName.equals("icon")) {
				iconName = context.getString(context.getResources().getIdentifier("app_notify_local_msg_icon", "string", packageName));
			}
			smallIconId = context.getResources().getIdentifier(iconName, "drawable", packageName);
			if(smallIconId == 0) {
				smallIconId = context.getResources().getIdentifier(KonyMain.getAppIconName(), "drawable", packageName);
			}
			
			String soundStr = context.getString(context.getResources().getIdentifier("notify_local_msg_sound", "string", packageName));
			String vibrateStr = context.getString(context.getResources().getIdentifier("notify_local_msg_vibrate", "string", packageName));
			
			// Priority, visibility and background color are optional resources. A missing resource
			// leaves an empty string, which is skipped below.
			int resId = context.getResources().getIdentifier("notify_local_msg_priority", "string", packageName);
			if (resId != 0) {
				priorityStr = context.getString(resId);
			}

			resId = context.getResources().getIdentifier("notify_local_msg_visibility", "string", packageName);
			if (resId != 0) {
				visibilityStr = context.getString(resId);
			}

			String bgColorStr = "";
			resId = context.getResources().getIdentifier("notify_local_msg_background_color", "string", packageName);
			if (resId != 0) {
				bgColorStr = context.getString(resId);
			}
			String ledsStr = context.getString(context.getResources().getIdentifier("notify_local_msg_lights", "string", packageName));
			String clearStr = context.getString(context.getResources().getIdentifier("notify_local_msg_clear", "string", packageName));
			// Reusing this code as the notification id means that once the counter wraps, a new
			// notification replaces the earlier one with the same id.
			requestCode = nextRequestCode(context);
			/*
			 * We create the pending intent here which will be opened when this notification is selected.
			 * So if any data needs to be passed to lua layer we will pass it through the intent here.
			 */
			Intent notificationIntent = new Intent();
			// The tapped notification opens an activity for LOCAL_MSG_VIEW. That activity receives
			// all the original extras plus the request code.
			notificationIntent.putExtras(intent.getExtras());
			notificationIntent.putExtra("requestCode", requestCode);
			notificationIntent.setAction(packageName + ".LOCAL_MSG_VIEW");
			notificationIntent.addCategory("android.intent.category.DEFAULT");
			// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras.
			// Apps targeting Android 12 (S) or later must state mutability, so FLAG_IMMUTABLE is
			// added there.
			int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
	        }
			PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, pendingIntentFlags);

			// The incoming intent is reused as the delete intent that clears the stored notification
			intent.setAction(KonyMain.getAppContext().getPackageName() + ".localnotificationclear");
			intent.setPackage(KonyMain.getAppContext().getPackageName());
			// The delete intent shares the content intent's request code, but it is a broadcast
			// rather than an activity, so the two PendingIntents stay distinct.
			PendingIntent delIntent = PendingIntent.getBroadcast(KonyMain.getAppContext(), requestCode, intent, pendingIntentFlags);

			// No channel is given here. On Android O and later the channel id is set further down.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setSmallIcon(smallIconId)
			.setContentTitle(contentTitle)
			.setAutoCancel(true)
			.setContentText(contentText)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(contentIntent)
			.setDeleteIntent(delIntent);

			ArrayList<NotificationCompat.Action> watchActions = new ArrayList<>();
			ArrayList<NotificationCompat.Action> devActions = new ArrayList<>();
			// The store is closed on both branches of the category check below, at different
			// points.
			ActionCategoryStore acStore = new ActionCategoryStore();
			
			// A non-numeric priority resource is logged and ignored. mPriority then stays 0 unless
			// a later source sets it.
			if (priorityStr != null && !priorityStr.equalsIgnoreCase("")) {
				try{
					mPriority = Integer.parseInt(priorityStr);
					mBuilder.setPriority(mPriority);
				} catch (NumberFormatException nfe) {
					KonyApplication.getKonyLoggerInstance().logError(0, LOG_TAG, "NumberFormatException in priority");
				}
			}

		    if (visibilityStr != null && !visibilityStr.equalsIgnoreCase("")) {
		    	try {
		    		mVisibility = Integer.parseInt(visibilityStr);
		    		mBuilder.setVisibility(mVisibility);
		    	} catch (NumberFormatException nfe) {
		    		KonyApplication.getKonyLoggerInstance().logError(0, LOG_TAG, "NumberFormatException in visibility");
		    	}
		    }

			// A backgroundColor extra wins. The resource value is used only when the extra is
			// missing or empty.
			if(bgColor == null || bgColor.equalsIgnoreCase("")) {
				bgColor = bgColorStr;
			}

			// Custom actions from App side are added to the notification on WEAR
			if (categoryId != null && categoryId.length() > 0) {
				// Each stored action is read as title at index 0, image file name at index 1 and
				// visibleOn at index 2. Unknown action ids are skipped.
				String[] actionIds = acStore.getCategoryActionIds(categoryId);
				if(actionIds != null) {
					for(String actionId : actionIds) {

						if (actionId.length() > 0) {
							String[] actionDetails = acStore.getAction(actionId);
							if (actionDetails == null){
								continue;
							}
							int visibleOn = Integer.parseInt(actionDetails[2]);
							PendingIntent pi = createNotificationPendingIntentForAction(context, intent, actionId, requestCode);
							int actionImageNameId;
							try{
								// The image name up to its first dot is used as the drawable name,
								// so "accept.png" becomes "accept". A name with no dot makes
								// substring throw, and the catch leaves the action without an icon
								// (id 0).
								actionImageNameId = context.getResources().getIdentifier(actionDetails[1].substring(0, actionDetails[1].indexOf(".")), "drawable", context.getPackageName());
							} catch(Exception e) {
								actionImageNameId = 0;
							}
							NotificationCompat.Action notificationAction = new NotificationCompat.Action.Builder(actionImageNameId, actionDetails[0], pi).build();
							if (visibleOn == ACTION_VISIBLEON_WATCH_ONLY) {
								watchActions.add(notificationAction);
							} else {
								watchActions.add(notificationAction);
								devActions.add(notificationAction);
							}
						}
					}
					// call to add actions to NotificationCompat Builder.
					mBuilder.extend(new NotificationCompat.WearableExtender().addActions(watchActions));
					for (NotificationCompat.Action action : devActions){
						mBuilder.addAction(action);
					}
				}
				// Handle Priority Property set from App
				HashMap<String,Object> properties = acStore.getProperties(categoryId);
				acStore.close();
				if(properties != null){
					if(properties.size() > 0){
						Set<String> keys = properties.keySet();
						for (String key : keys) {
							Object value = properties.get(key);
							if (key.equalsIgnoreCase("priority")){
								mPriority = (int) Double.parseDouble((String)value);
								mBuilder.setPriority(mPriority);
							}
						}
					}
				}
			} else {
				acStore.close();
			}
			/*
			 * A priority passed in the intent overrides the configured values.
			 */
			if (intent.hasExtra("priority")) {
	        	mPriority = bundle.getInt("priority");
	        	mBuilder.setPriority(mPriority);
	        }
	        
			// FLAG_NO_CLEAR is only collected here. It is ORed into the built notification's flags
			// after build.
			if (clearStr != null && clearStr.equalsIgnoreCase("true")) {
				flags |= Notification.FLAG_NO_CLEAR;
			}
			if (soundStr != null && soundStr.equalsIgnoreCase("true")) {
				defaults |= Notification.DEFAULT_SOUND;
			}
			if (vibrateStr != null && vibrateStr.equalsIgnoreCase("true")) {
				defaults |= Notification.DEFAULT_VIBRATE;
				vibrate = true;
			}
			if (ledsStr != null && ledsStr.equalsIgnoreCase("true")) {
				defaults |= Notification.DEFAULT_LIGHTS;
			}


			// The vibrate extra overrides the resource in both directions. false clears
			// DEFAULT_VIBRATE even when notify_local_msg_vibrate set it.
			if (intent.hasExtra("vibrate")) {
	        	vibrate = bundle.getBoolean("vibrate");
	        	if (vibrate) {
	        		defaults |= Notification.DEFAULT_VIBRATE;
	        	} else {
	        		defaults &= ~Notification.DEFAULT_VIBRATE;
	        	}
	        }
			
			// setDefaults is called only when at least one of sound, vibrate or lights is set.
			if (defaults > 0) {
				mBuilder.setDefaults(defaults);
	        }

			// On Android O and later the notification needs a channel. The channel importance
			// comes from the final mPriority through ImportanceMapper, so the overrides above must
			// run before this point. When a channel with this id already exists, Android keeps its
			// existing importance.
			if (KonyMain.mSDKVersion >= Build.VERSION_CODES.O){
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				CharSequence name;
				String channelDescription;
				String channelType = "local";
				String channelId;
				// Badge display is read from a stored preference for push or local, depending on
				// which channel type is chosen below. It defaults to
				// NotificationSettingsApi.TRUE_VALUE.
				Boolean isBadgeEnabled = NotificationSettingsApi.TRUE_VALUE;
				String useSameNotificationChannel = "false";
				/*
				 * We first check if String "use_same_channel_details_for_local_notifications" key has the value "true",
				 * if yes then we create the channel with push details, else we create the channel with local details.
				 */
				resId = context.getResources().getIdentifier("use_same_channel_details_for_local_notifications", "string", packageName);
				if (resId != 0) {
					useSameNotificationChannel = context.getString(resId);
				}
				if (useSameNotificationChannel != null && useSameNotificationChannel.equalsIgnoreCase("true")) {
					channelType = "push";
					isBadgeEnabled = Config.instance.getBooleanPreference("key_push_notification_show_badge", NotificationSettingsApi.TRUE_VALUE);
					
				} else {
					channelType = "local";
					isBadgeEnabled = Config.instance.getBooleanPreference("key_local_notification_show_badge", NotificationSettingsApi.TRUE_VALUE);
				}
				channelId = channelType + "_" + context.getPackageName(); //channel Id would be in the form <channel type>_<package name>
				// Resource names follow the channel type, for example
				// notify_local_msg_channel_title or notify_push_msg_channel_title. Fixed English
				// text is used when the resource is absent.
				int channelNameId = context.getResources().getIdentifier("notify_" + channelType + "_msg_channel_title", "string", packageName);
				if (channelNameId != 0) {
					name = context.getString(channelNameId);
				} else {
					name = "Local Notifications";
				}
				int channelDescriptionId = context.getResources().getIdentifier("notify_" + channelType + "_msg_channel_desc", "string", packageName);
				if (channelDescriptionId != 0) {
					channelDescription = context.getString(channelDescriptionId);
				} else {
					channelDescription = "All local notifications will be displayed under this category";
				}

				
				NotificationChannel channel = new NotificationChannel(channelId, name, ImportanceMapper.toImportance(mPriority));
				channel.setDescription(channelDescription);
				channel.enableLights(true);
				channel.enableVibration(vibrate);
				channel.setShowBadge(isBadgeEnabled);
				notificationManager.createNotificationChannel(channel);
				
				mBuilder.setChannelId(channelId);
		    }
			// A visibility extra overrides any visibility set from the resource.
			if (intent.hasExtra("visibility")) {
				mBuilder.setVisibility(bundle.getInt("visibility"));
			}
			
			// The color is applied only when ColorValidator accepts the string and
			// Color.parseColor succeeds. Otherwise the notification keeps its default color.
			if (bgColor != null) {
				if (ColorValidator.isHexColor(bgColor)) {
					try {
						mBuilder.setColor(Color.parseColor(bgColor));
					} catch(Exception e) {
						//Intentionally left blank
					}
				}
			}

			notification = mBuilder.build();
			notification.flags |= flags;
			// Posting with an id that is already shown replaces that notification.
			NotificationManagerCompat.from(context).notify(requestCode, notification);
		}
		return;
	}


	/**
	 * Builds the activity PendingIntent for one action button. It carries the same LOCAL_MSG_VIEW
	 * action and extras as the content intent, plus the actionId and the notification's request
	 * code. Its own request code comes from the action range, so each button's PendingIntent stays
	 * separate from the content intent and from the other buttons.
	 */
	public final PendingIntent createNotificationPendingIntentForAction(Context context, Intent intent, String actionId, int requestCode) {
    	Intent actionIntent = new Intent();
    	actionIntent.putExtras(intent.getExtras());
    	final String PACKAGE_NAME = context.getPackageName();
    	actionIntent.setAction(PACKAGE_NAME + ".LOCAL_MSG_VIEW");
    	actionIntent.putExtra("actionId", actionId);
    	actionIntent.addCategory("android.intent.category.DEFAULT");
    	int actionRequestCode = nextActionRequestCode(context);
    	actionIntent.putExtra("requestCode", requestCode);
    	int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
    		pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
		return PendingIntent.getActivity(context, actionRequestCode, actionIntent, pendingIntentFlags);
    }
	
	/**
	 * Reads the string resource notify_local_msg_notifications_count as the upper bound for local
	 * request codes. A missing or non-numeric value gives 1, and values above 50 are capped, so
	 * "80" becomes 50.
	 */
	private final int getMaxRequestCount(Context context) {
		int requestCount = 1;
		String PACKAGE_NAME = context.getPackageName();
		int resId = context.getResources().getIdentifier("notify_local_msg_notifications_count", "string", PACKAGE_NAME);
		if (resId != 0) {
			String notificationCountStr = context.getString(resId);
			try {
				requestCount = Integer.parseInt(notificationCountStr);
				if (requestCount > 50) {
					//The request code is restricted to 50
					requestCount = 50;
				}
			} catch (Exception e) {
				requestCount = 1;
			}
		}
		return requestCount;
	}
	
	/**
	 * Cycles through 1 to maxCount. With a maximum of 3 the codes run 1, 2, 3, 1. The maximum is
	 * read again on every call, so a lower value from resources takes effect on the next wrap.
	 */
	private final int nextRequestCode(Context context) {
		int maxCount = getMaxRequestCount(context);
		localRequestCode++;
		if (localRequestCode > maxCount) {
			localRequestCode = 1;
		}
		return localRequestCode;
	}
	
	/**
	 * Action codes cycle from max+1 to 3*max+1. With a maximum of 2, the range is 3 to 7. Starting
	 * from 0, the first call gives 3, the next calls give 4, 5, 6, 7, and then 8 exceeds 7 and
	 * resets to 3. The check at the top also resets to the minimum whenever the counter is not
	 * above the local range, as on the first call.
	 */
	private final int nextActionRequestCode(Context context) {
		int actionMin = getMaxRequestCount(context) + 1;
		int actionMax = (getMaxRequestCount(context)*3 + 1);
		
		if (actionRequestCode > getMaxRequestCount(context)) {
			actionRequestCode= actionRequestCode + 1;
		} else {
			actionRequestCode = actionMin;
		}
		
		if (actionRequestCode > actionMax) {
			actionRequestCode = actionMin;
		}
		return actionRequestCode;
	}
}
