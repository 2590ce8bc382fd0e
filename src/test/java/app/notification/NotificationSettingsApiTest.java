/*
 * Calls the notification settings jobs with LuaTable arguments and reads their effects back from
 * ActionCategoryStore and Config.instance. Actions and categories are created first, and a
 * category's action ids become readable only after registerCategory. Properties, badge flags and
 * the title setting are written directly. Bad input is checked with the assertError helper shared
 * with LocalNotificationManagerTest.
 */
package app.notification;

import static app.notification.LocalNotificationManagerTest.assertError;
import static app.notification.LocalNotificationManagerTest.assertNoCursorLeft;
import static app.notification.LocalNotificationManagerTest.list;
import static app.notification.LocalNotificationManagerTest.table;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvavo.vm.LuaTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The notification settings jobs, called as a script calls them, read back through the stores.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsApiTest {

	@Test
	public void createActionStoresTheAction() {
		// The label, image and visibleOn are stored together and read back as strings, so
		// visibleOn 0.0 returns as "0".
		Object[] result = NotificationSettingsApi.createAction(new Object[]{table("id", "reply", "label", "Reply",
				"pspConfig", table("image", "reply.png", "visibleOn", 0.0))});

		assertEquals("reply", ((LuaTable) result[0]).getTable("actionId"));
		assertArrayEquals(new String[]{"Reply", "reply.png", "0"}, new ActionCategoryStore().getAction("reply"));
	}

	@Test
	public void createActionRejectsBadInput() {
		// Empty arguments give 101, a non-table or a table without label gives 100, and a
		// pspConfig that is not a table gives 102.
		assertError(101, () -> NotificationSettingsApi.createAction(new Object[0]));
		assertError(100, () -> NotificationSettingsApi.createAction(new Object[]{"reply"}));
		assertError(100, () -> NotificationSettingsApi.createAction(new Object[]{table("id", "reply")}));
		assertError(102, () -> NotificationSettingsApi.createAction(new Object[]{table("id", "reply", "label", "Reply", "pspConfig", "x")}));
	}

	@Test
	public void createCategoryStoresItsActionIds() {
		// The repeated "a" is dropped and first-seen order kept, so the stored ids are a, b.
		Object[] result = NotificationSettingsApi.createCategory(new Object[]{table("categoryId", "chat",
				"actions", list(table("actionId", "a"), table("actionId", "b"), table("actionId", "a")))});
		NotificationSettingsApi.registerCategory(new Object[]{table("categories", list(table("categoryId", "chat")))});

		assertEquals("chat", ((LuaTable) result[0]).getTable("categoryId"));
		assertArrayEquals(new String[]{"a", "b"}, new ActionCategoryStore().getCategoryActionIds("chat"));
	}

	@Test
	public void createCategoryRejectsBadInput() {
		// Actions must be a list of tables each holding actionId, and four actions are rejected
		// with 102.
		assertError(101, () -> NotificationSettingsApi.createCategory(null));
		assertError(100, () -> NotificationSettingsApi.createCategory(new Object[]{"chat"}));
		assertError(100, () -> NotificationSettingsApi.createCategory(new Object[]{table("actions", list())}));
		assertError(102, () -> NotificationSettingsApi.createCategory(new Object[]{table("categoryId", "chat", "actions", "a")}));
		assertError(102, () -> NotificationSettingsApi.createCategory(new Object[]{table("categoryId", "chat", "actions", list("a"))}));
		assertError(102, () -> NotificationSettingsApi.createCategory(new Object[]{table("categoryId", "chat", "actions", list(table()))}));
		assertError(102, () -> NotificationSettingsApi.createCategory(new Object[]{table("categoryId", "chat", "actions",
				list(table("actionId", "a"), table("actionId", "b"), table("actionId", "c"), table("actionId", "d")))}));
		// None of the rejected calls left chat readable in the store.
		assertNull(new ActionCategoryStore().getCategoryActionIds("chat"));
	}

	@Test
	public void registerCategoryMakesItsActionsUsable() {
		NotificationSettingsApi.createCategory(new Object[]{table("categoryId", "chat", "actions", list(table("actionId", "a")))});
		// Before registerCategory, the created category's ids read as null.
		assertNull(new ActionCategoryStore().getCategoryActionIds("chat"));

		NotificationSettingsApi.registerCategory(new Object[]{table("categories", list(table("categoryId", "chat")))});
		assertArrayEquals(new String[]{"a"}, new ActionCategoryStore().getCategoryActionIds("chat"));
	}

	@Test
	public void registerCategoryRejectsBadInput() {
		// Empty arguments give 101 and a non-table gives 100. A missing or empty categories list,
		// an entry that is not a table, or a non-string categoryId gives 102.
		assertError(101, () -> NotificationSettingsApi.registerCategory(new Object[0]));
		assertError(100, () -> NotificationSettingsApi.registerCategory(new Object[]{"chat"}));
		assertError(102, () -> NotificationSettingsApi.registerCategory(new Object[]{table()}));
		assertError(102, () -> NotificationSettingsApi.registerCategory(new Object[]{table("categories", list())}));
		assertError(102, () -> NotificationSettingsApi.registerCategory(new Object[]{table("categories", list("chat"))}));
		assertError(102, () -> NotificationSettingsApi.registerCategory(new Object[]{table("categories", list(table("categoryId", 1.0)))}));
	}

	@Test
	public void setPropertiesStoresThePriority() {
		NotificationSettingsApi.setProperties(new Object[]{table("categoryId", "chat", "properties", table("priority", 2.0))});

		// The number is stored in string form, so 2.0 reads back as "2.0".
		assertEquals("2.0", new ActionCategoryStore().getProperties("chat").get("priority"));
	}

	@Test
	public void setPropertiesWithSeveralKeysClosesItsCursors() {
		// Two keys make setProperties handle more than one property, and every cursor it opens on
		// the way must be closed.
		assertNoCursorLeft(() -> NotificationSettingsApi.setProperties(new Object[]{table("categoryId", "chat",
				"properties", table("priority", 2.0, "sound", "on"))}));
	}

	@Test
	public void setPropertiesRejectsBadInput() {
		assertError(101, () -> NotificationSettingsApi.setProperties(null));
		assertError(100, () -> NotificationSettingsApi.setProperties(new Object[]{"chat"}));
		assertError(100, () -> NotificationSettingsApi.setProperties(new Object[]{table("properties", table())}));
		assertError(102, () -> NotificationSettingsApi.setProperties(new Object[]{table("categoryId", "chat", "properties", "high")}));
	}

	@Test
	public void setShowBadgeStoresThePreference() {
		// The flag may be the string "FALSE"; reading with default true shows that the stored
		// value is what returns false.
		NotificationSettingsApi.setShowBadge(new Object[]{"pushNotification", "FALSE"});

		assertFalse(Config.instance.getBooleanPreference(NotificationSettingsApi.PUSH_SHOW_BADGE_KEY, true));
	}

	@Test
	public void setShowBadgeRejectsBadInput() {
		// One argument gives 101, a non-string kind or a flag string such as "maybe" gives 102,
		// and a kind other than pushNotification or localNotification gives 103.
		assertError(101, () -> NotificationSettingsApi.setShowBadge(new Object[]{"pushNotification"}));
		assertError(102, () -> NotificationSettingsApi.setShowBadge(new Object[]{1.0, true}));
		assertError(102, () -> NotificationSettingsApi.setShowBadge(new Object[]{"pushNotification", "maybe"}));
		assertError(103, () -> NotificationSettingsApi.setShowBadge(new Object[]{"emailNotification", true}));
	}

	@Test
	public void pickTitleAndDescriptionSetsFlagAndPreference() {
		// true sets the static respectDefaultTitleAndDescription and also persists it under
		// RESPECT_DEFAULT_TITLE_KEY, read here with default false.
		NotificationSettingsApi.pickTitleAndDescriptionFromPushPayload(new Object[]{true});

		assertTrue(NotificationSettingsApi.respectDefaultTitleAndDescription);
		assertTrue(Config.instance.getBooleanPreference(NotificationSettingsApi.RESPECT_DEFAULT_TITLE_KEY, false));
		assertError(101, () -> NotificationSettingsApi.pickTitleAndDescriptionFromPushPayload(new Object[0]));
	}
}
