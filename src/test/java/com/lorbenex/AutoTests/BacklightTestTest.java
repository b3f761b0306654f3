/*
 * Checks the backlight screen's brightness ramp and its back key. The first test saves 102 as the
 * system brightness and presses up. It then samples the window brightness every 2 ms of looper
 * time, keeping the lowest value, until the finish layout shows.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BacklightTestTest {
	@Test
	public void volumeUpRampsTheScreenDownTo20AndBackToTheSavedBrightnessThenPasses() {
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
		BacklightTest screen = Robolectric.buildActivity(BacklightTest.class).setup().get();

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		float lowest = 1;
		// The 600-sample cap bounds the loop to 1.2 s of looper time if layout3 never appears.
		for (int i = 0; i < 600 && !Screens.shown(screen, R.id.layout3); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
			lowest = Math.min(lowest, screen.getWindow().getAttributes().screenBrightness);
		}
		// Window brightness is a 0..1 fraction, so the floor of 20 and the restored 102 are
		// divided by 255; e.g. 102/255 = 0.4.
		assertEquals(20 / 255f, lowest, 1e-6);
		assertEquals(102 / 255f, screen.getWindow().getAttributes().screenBrightness, 1e-6);
		assertTrue(Screens.shown(screen, R.id.layout3));

		// Once the ramp is done, up reports pass code 3 with step 2.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void backBeforeTheRampGoesToThePreviousTest() {
		BacklightTest screen = Robolectric.buildActivity(BacklightTest.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// Back pressed before any ramp reports -1 with step 1.
		Screens.press(screen, KeyEvent.KEYCODE_BACK);
		assertEquals(-1, Screens.resultCode(screen));
		assertEquals(1, Screens.step(screen));
	}
}
