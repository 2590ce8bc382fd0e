/*
 * Validates Lua-table arguments passed from script calls, then records notification actions,
 * categories, per-category properties and badge and title flags. Each entry point checks the
 * argument count first and then types, throwing LuaError with code 101 for too few arguments, 100
 * for a wrong top-level type, and 102 or 103 for bad nested content. Only after validation does a
 * method open a new ActionCategoryStore, write through it and close it. Actions are meant to be
 * created before a category refers to them by actionId, and createCategory saves a category's
 * action ids as one colon-terminated string. Badge and title flags go to Config.instance rather
 * than the store, and the title flag is also held in a static field.
 */
package app.notification;

import com.solvavo.android.KonyApplication;
import com.solvavo.api.util.CommonUtil;
import com.solvavo.vm.LuaError;
import com.solvavo.vm.LuaNil;
import com.solvavo.vm.LuaTable;

/**
 * Supports creating notification actions and categories and changing
 * notification settings
 */
public class NotificationSettingsApi {
  /**
   * Keys read from the table given to createAction and from its nested pspConfig table.
   */
  private static final String ID_KEY                       = "id";
  private static final String LABEL_KEY                    = "label";
  private static final String IMAGE_KEY                    = "image";
  private static final String VISIBLE_ON_KEY               = "visibleOn";

  /**
   * Tag passed with every log call in this class.
   */
  private static final String LOG_TAG                      = "KonyNotificationSettingsManager";

  /**
   * Lookup keys for script-side tables; "categoryId" is also written into the table that
   * createCategory returns.
   */
  private static final String PSP_CONFIG_KEY               = "pspConfig";
  private static final String CATEGORY_ID_KEY              = "categoryId";
  private static final String ACTIONS_KEY                  = "actions";
  private static final String CATEGORIES_KEY              = "categories";
  private static final String PROPERTIES_KEY               = "properties";
  /**
   * The only notification type strings setShowBadge accepts as its first argument; any other
   * string raises error 103.
   */
  private static final String PUSH_NOTIFICATION_KEY        = "pushNotification";
  private static final String LOCAL_NOTIFICATION_KEY       = "localNotification";

  /**
   * Config.instance keys under which setShowBadge stores the badge flag, one for each notification
   * type.
   */
  public static final String PUSH_SHOW_BADGE_KEY           = "key_push_notification_show_badge";
  public static final String LOCAL_SHOW_BADGE_KEY          = "key_local_notification_show_badge";
  public static final Boolean TRUE_VALUE                   = true;

  /**
   * Config.instance key written by pickTitleAndDescriptionFromPushPayload.
   */
  public static final String RESPECT_DEFAULT_TITLE_KEY     = "respect_default_push_title_and_description_keys";
  /**
   * Shared process-wide flag that starts false; in this class only
   * pickTitleAndDescriptionFromPushPayload changes it, and it writes the same value to
   * Config.instance.
   */
  public static Boolean      respectDefaultTitleAndDescription = false;

  /**
   * 
   * @param inputs
   *          - an array of Object and it contains a LuaTable
   * @return an array of Object and it contains the action
   */
  public static Object[] createAction(Object[] inputs)
  {
    // The count check comes before the type check, so a null or empty array gets 101 rather than
    // 100.
    if (inputs == null || inputs.length < 1) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createAction "
          + " via invalid no of args");
      throw new LuaError(
                         101,
                         "Error",
                         "Invalid number of arguments for kony.notificationsettings.createAction()");
    }
    else if (!(inputs[0]instanceof LuaTable)) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createAction "
          + " via invalid luatable");
      throw new LuaError(100,
                         "Error",
                         "Invalid type of arguments for kony.notificationsettings.createAction()");
    }
    LuaTable inputTable = (LuaTable) inputs[0];
    // Both id and label must be Lua strings; an absent key does not pass the String check, so both
    // are mandatory.
    Object id = inputTable.getTable(ID_KEY);
    Object label = inputTable.getTable(LABEL_KEY);
    if (!(id instanceof String) || !(label instanceof String)) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createAction "
          + " via invalid notification id");
      throw new LuaError(100,
                         "Error",
                         "Invalid type of arguments for kony.notificationsettings.createAction()");
    }
    // Defaults used when pspConfig is absent or leaves these out: no image and visibleOn 1.0.
    Object image = null;
    Double visibleOn = 1.0;
    // pspConfig is optional: a table is read, LuaNil.nil keeps the defaults, and any other value,
    // such as a string, raises 102.
    Object configValue = inputTable.getTable(PSP_CONFIG_KEY);
    if (configValue instanceof LuaTable) {
      LuaTable pspConfigTable = (LuaTable) configValue;
      image = pspConfigTable.getTable(IMAGE_KEY);
      // Turns the Lua nil sentinel into Java null, so the store gets a plain null for a missing
      // image.
      if (image == LuaNil.nil) {
        image = null;
      }
      // Only a Lua number, which arrives as a Double, overrides visibleOn; a value of any other
      // type is ignored and 1.0 stays.
      if (pspConfigTable.getTable(VISIBLE_ON_KEY) instanceof Double) {
        visibleOn = (Double) pspConfigTable.getTable(VISIBLE_ON_KEY);
      }
    }
    else if (configValue != LuaNil.nil) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createAction "
          + " via invalid pspConfig");
      throw new LuaError(102, "Error",
                         "Invalid pspConfig input for kony.notificationsettings.createAction()");
    }
    ActionCategoryStore manager = new ActionCategoryStore();
    manager.addAction(id, label, image, visibleOn);
    manager.close();
    // The returned table holds only actionId, set to the given id, which is the shape
    // createCategory expects in its actions list.
    LuaTable returnTable = new LuaTable();
    returnTable.setTable("actionId", id);
    KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createAction "
        + " ");
    return new Object[] { returnTable };
  }

  /**
   * 
   * @param inputs
   *          - an array of Object and it contains a LuaTable
   * @return an array of Object and it contains the category
   */
  public static Object[] createCategory(Object[] inputs)
  {
    if (inputs == null || inputs.length < 1) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createCategory "
          + " via invalid args");
      throw new LuaError(
                         101,
                         "Error",
                         "Invalid number of arguments for kony.notificationsettings.createCategory()");
    }
    else if (!(inputs[0]instanceof LuaTable)) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createCategory "
          + " via invalid luatable");
      throw new LuaError(100,
                         "Error",
                         "Invalid type of arguments for kony.notificationsettings.createCategory()");
    }
    // categoryId must be a String; the actions list may be left out.
    LuaTable categoryMap = ((LuaTable) inputs[0]);
    Object categoryId = categoryMap.getTable(CATEGORY_ID_KEY);
    if (!(categoryId instanceof String)) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createCategory "
          + " via invalid category id");
      throw new LuaError(100,
                         "Error",
                         "Invalid type of arguments for kony.notificationsettings.createCategory()");
    }
    // actions is optional: a table is processed, nil is skipped, and anything else raises 102. An
    // empty table, or one with no array part, writes nothing but still returns the categoryId.
    Object actions = categoryMap.getTable(ACTIONS_KEY);
    if (actions instanceof LuaTable) {
      LuaTable actionsTable = (LuaTable) actions;
      if (actionsTable.list != null && actionsTable.list.size() > 0) {
        int size = actionsTable.list.size();
        // At most three actions per category; a list of four raises 102 before any entry is
        // examined.
        if (size > 3) {
          throw new LuaError(102, "Error",
                             "Invalid number of actions for kony.notificationsettings.createCategory()");
        }
        else {
          // Builds a colon-terminated id list in list order, skipping repeats; for example,
          // actions with ids "a", "b", "a" give "a:b:".
          StringBuffer idString = new StringBuffer();
          for (int index = 0; index < size; index++) {
            Object action = actionsTable.list.get(index);
            if (!(action instanceof LuaTable)) {
              throw new LuaError(102, "Error",
                                 "Invalid actions input for kony.notificationsettings.createCategory()");

            }
            // Each entry must be a table with a String actionId. The first bad entry aborts with
            // 102 before the store is opened, so nothing is saved for this call.
            Object actionId = ((LuaTable) action).getTable("actionId");
            if (!(actionId instanceof String)) {
              throw new LuaError(102, "Error",
                                 "Invalid actions input for kony.notificationsettings.createCategory()");
            }
            else if (isActionIdAbsent(idString, actionId.toString())) {
              idString = idString.append(actionId + ":");
            }
          }
          ActionCategoryStore manager = new ActionCategoryStore();
          manager.setCategoryActions(categoryId, idString.toString());
          manager.close();
        }
      }
    }
    else if (actions != LuaNil.nil) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createCategory "
          + " via invalid actions input");
      throw new LuaError(102, "Error",
                         "Invalid actions input for kony.notificationsettings.createCategory()");
    }
    LuaTable returnTable = new LuaTable();
    returnTable.setTable(CATEGORY_ID_KEY, categoryId);
    KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.createCategory ");
    return new Object[] { returnTable };
  }

  /**
   * Searches the colon-terminated list for ":id:" anywhere or "id:" at the very start. With
   * "a:b:", the id "b" matches ":b:" and "a" matches the prefix, so both give false, while "c"
   * gives true.
   */
  public static boolean isActionIdAbsent(StringBuffer idString, String actionId)
  {
    if (idString.indexOf(":" + actionId + ":") == -1
        && !idString.toString().startsWith(actionId + ":")) {
      return true;
    }
    return false;
  }

  /**
   * Registers every categoryId in the array part of the "categories" table, in order. Unlike
   * createCategory, a missing or empty list is an error (102), not a no-op.
   */
  public static void registerCategory(Object[] inputs)
  {
    if (inputs == null || inputs.length < 1) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.registerCategory "
          + " via invalid args");
      throw new LuaError(
                         101,
                         "Error",
                         "Invalid number of arguments for kony.notificationsettings.registerCategory()");
    }
    else if (!(inputs[0]instanceof LuaTable)) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.registerCategory "
          + " via invalid LuaTable");
      throw new LuaError(100,
                         "Error",
                         "Invalid type of arguments for kony.notificationsettings.registerCategory()");
    }
    LuaTable argTable = (LuaTable) inputs[0];
    LuaTable categoriesTable = null;
    if (argTable.getTable(CATEGORIES_KEY) instanceof LuaTable) {
      categoriesTable = (LuaTable) argTable.getTable(CATEGORIES_KEY);
      if (categoriesTable.list != null && categoriesTable.list.size() > 0) {
        int size = categoriesTable.list.size();
        // One store serves the whole loop and is closed before each throw and after the loop. Ids
        // added before a bad entry have already been passed to addCategory when the error is
        // raised.
        ActionCategoryStore manager = new ActionCategoryStore();
        for (int index = 0; index < size; index++) {
          Object category = categoriesTable.list.get(index);
          if (category instanceof LuaTable) {
            Object categoryId = ((LuaTable) category).getTable(CATEGORY_ID_KEY);
            if (categoryId instanceof String) {
              manager.addCategory(categoryId);
            }
            else {
              manager.close();
              throw new LuaError(102,
                                 "Error",
                                 "Invalid categories input for kony.notificationsettings.registerCategory()");
            }
          }
          else {
            manager.close();
            throw new LuaError(102,
                               "Error",
                               "Invalid categories input for kony.notificationsettings.registerCategory()");
          }
        }
        manager.close();
        KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.registerCategory "
            + " ");
        return;
      }
    }
    // Reached when "categories" is not a table or has no entries in its array part.
    throw new LuaError(102, "Error",
                       "Invalid categories input for kony.notificationsettings.registerCategory()");
  }

  public static void setProperties(Object[] inputs)
  {
    if (inputs == null || inputs.length < 1) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.setProperties "
          + " via invalid args");
      throw new LuaError(
                         101,
                         "Error",
                         "Invalid number of arguments for kony.notificationsettings.setProperties()");
    }
    else if (!(inputs[0]instanceof LuaTable)) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.setProperties "
          + " via invalid LuaTable");
      throw new LuaError(100,
                         "Error",
                         "Invalid type of arguments for kony.notificationsettings.setProperties()");
    }
    LuaTable inputTable = (LuaTable) inputs[0];
    // categoryId must be a String; the properties table may be left out.
    Object categoryId = inputTable.getTable(CATEGORY_ID_KEY);
    if (!(categoryId instanceof String)) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.setProperties "
          + " via categoryId");
      throw new LuaError(100,
                         "Error",
                         "Invalid type of arguments for kony.notificationsettings.setProperties()");
    }
    // Only the hash part (map) of the properties table is passed on, so array-style entries are
    // not used. An empty map writes nothing, and nil is accepted as a no-op.
    Object properties = inputTable.getTable(PROPERTIES_KEY);
    if (properties instanceof LuaTable) {
      LuaTable propertiesTable = (LuaTable) properties;
      if (propertiesTable.map != null && propertiesTable.map.size() > 0) {
        ActionCategoryStore manager = new ActionCategoryStore();
        manager.setProperties(propertiesTable.map, categoryId);
        manager.close();
      }
    }
    else if (properties != LuaNil.nil) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.setProperties "
          + " via invalid properties Values");
      throw new LuaError(102, "Error",
                         "Invalid properties input for kony.notificationsettings.setProperties()");
    }
    KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.setProperties ");
  }

  /**
   * Stores whether the badge is shown for push or local notifications.
   * 
   * @param inputs
   *          - an Array of at least 2 Objects: a String which is either
   *          'pushNotification' or 'localNotification', and an Object which is
   *          expected to be a Boolean value telling whether the badge is shown
   */
  public static void setShowBadge(Object[] inputs)
  {
    // Lua script validation
    if (inputs == null || inputs.length < 2) {
      KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.setShowBadge "
          + " via invalid args");
      throw new LuaError(
                         101,
                         "Error",
                         "Invalid number of arguments for kony.notificationsettings.setShowBadge()");
    }
    else {
      // Input validation
      Object inputBoolean = CommonUtil.ѡѡѡѡѡ0461ѡѡ(inputs[1]);
      // The second argument is converted by CommonUtil first; a null result, or a first argument
      // that is not a String, is rejected with 102 before the notification type is checked.
      if (!(inputs[0] instanceof String) || inputBoolean == null) {
        throw new LuaError(102, "Error",
                           "Invalid arguments input for kony.notificationsettings.setShowBadge()");
      } // Code logic
      else {
        String notificationType = (String) CommonUtil.ѡ0461ѡѡ0461ѡѡѡ(inputs[0],
                                                            2);
        // The cast relies on the converted second argument being a Boolean.
        Boolean isBadgeEnabled = (Boolean) inputBoolean;
        // The type match uses equals, so it is exact and case-sensitive.
        if (notificationType.equals(PUSH_NOTIFICATION_KEY)) {
          Config.instance.putBoolean(PUSH_SHOW_BADGE_KEY, isBadgeEnabled);
        }
        else if (notificationType.equals(LOCAL_NOTIFICATION_KEY)) {
          Config.instance.putBoolean(LOCAL_SHOW_BADGE_KEY, isBadgeEnabled);
        }
        else {
          KonyApplication.getKonyLoggerInstance().ь044C044C044C044Cь044Cь(1, LOG_TAG, " EXIT kony.notificationSettings.setShowBadge "
              + " invalid ");
          throw new LuaError(103, "Error",
                             "Invalid Notificationtype for kony.notificationsettings.setShowBadge()");
        }
      }
    }
  }
  
  /**
   * Takes one argument. If the CommonUtil conversion returns null, the call does nothing, and the
   * previous value stays in both the static field and Config.instance.
   */
  public static void pickTitleAndDescriptionFromPushPayload(Object[] inputs){
	  if (inputs == null || inputs.length < 1) {
		  throw new LuaError(
					         101,
					         "Error",
					         "Invalid number of arguments for kony.notificationsettings.pickTitleAndDescriptionFromPushPayload()");
	  }else{
		  Object isRespectDefault = CommonUtil.ѡѡѡѡѡ0461ѡѡ(inputs[0]);
		  if(isRespectDefault != null) {
			  // The static field is set before persisting, so later reads in the same process see
			  // the new value.
			  respectDefaultTitleAndDescription = (Boolean) isRespectDefault;
              Config.instance.putBoolean(RESPECT_DEFAULT_TITLE_KEY, respectDefaultTitleAndDescription);
		  }
	  }
  }

}
