/*
 * Walks the flashlight screen through its stages with volume up: light on, light off, finished,
 * then a pass with result 3 and step 2. Back is ignored while the light is on, but leaves with -1
 * and step 1 before it is turned on.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The flash is a sysfs node the host lacks: its writes fail and are only logged. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightTestTest {
	@Test
	public void upTurnsFlashOnThenOffThenShowsFinishedAndUpPasses() {
		FlashlightTest flash = Robolectric.buildActivity(FlashlightTest.class).setup().get();

		Screens.press(flash, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(flash, R.id.openflashlight));
		// Back while the light is on is swallowed, so the screen keeps running.
		Screens.press(flash, KeyEvent.KEYCODE_BACK);
		assertFalse(flash.isFinishing());
		Screens.press(flash, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Screens.shown(flash, R.id.openflashlight));
		assertTrue(Screens.shown(flash, R.id.closeflashlight));
		// The third up shows finished and hides the off stage; the fourth passes.
		Screens.press(flash, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Screens.shown(flash, R.id.closeflashlight));
		assertTrue(Screens.shown(flash, R.id.finished));

		Screens.press(flash, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(flash));
		assertEquals(2, Screens.step(flash));
	}

	@Test
	public void backBeforeTurningItOnReturnsBack() {
		FlashlightTest flash = Robolectric.buildActivity(FlashlightTest.class).setup().get();

		Screens.press(flash, KeyEvent.KEYCODE_BACK);
		// Leaving by back reports -1 with step 1, while a finished test reports step 2.
		assertEquals(-1, Screens.resultCode(flash));
		assertEquals(1, Screens.step(flash));
	}
}
