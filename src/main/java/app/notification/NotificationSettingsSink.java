/*
 * Write operations for notification actions, categories and per-category properties, matching the
 * calls NotificationSettingsApi makes on its store.
 */
package app.notification;

import java.util.Hashtable;

public interface NotificationSettingsSink {
  public void addAction(Object actionId, Object actionTitle, Object pspImage,
      Double pspVisibleOn);

  public void setCategoryActions(Object identifier, String actions);

  public void addCategory(Object categoryId);

  public void setProperties(Hashtable<String, Object> propertiesMap, Object identifier);
}
