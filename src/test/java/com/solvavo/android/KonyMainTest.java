/*
 * Checks under Robolectric that app start-up fills KonyMain's static state: KonyApplication runs
 * first, then setup() drives the activity through create and resume.
 */
package com.solvavo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: the manifest's KonyApplication, then the launcher KonyMain.
 */
@RunWith(RobolectricTestRunner.class)
public class KonyMainTest {

	@Test
	public void appStartsAndActivityComesToFront() {
		assertSame(KonyApplication.class, RuntimeEnvironment.getApplication().getClass());
		KonyMain main = Robolectric.buildActivity(KonyMain.class).setup().get();

		assertSame(main.getApplicationContext(), KonyMain.getAppContext());
		// setup() runs onResume, which sets app_state to 1.
		assertEquals(1, KonyMain.app_state);
		// Compares against the build's target SDK, which KonyApplication.onCreate reads from the
		// application info.
		assertEquals(34, KonyMain.targetSDKVersion);
		assertEquals(Build.VERSION.SDK_INT, KonyMain.mSDKVersion);
		assertEquals("icon", KonyMain.getAppIconName());
	}
}
