/*
 * Checks the vibrator screen with Robolectric's vibrator shadow. Up starts a 500 ms vibration,
 * after which the device vibrates for 2000 ms of every 3000. A second up stops the cycle and shows
 * the finished view, and a third returns 3 with step 2. Back is checked for its debounce and
 * returns -1.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibratorTestTest {
	@Test
	public void upVibratesHalfASecondThenTwoOfEveryThreeSecondsUpStopsAndUpPasses() {
		VibratorTest vib = Robolectric.buildActivity(VibratorTest.class).setup().get();
		ShadowVibrator vibrator = shadowOf((Vibrator) vib.getSystemService(Context.VIBRATOR_SERVICE));

		Screens.press(vib, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(vib, R.id.Vibrating));
		assertEquals(500, vibrator.getMilliseconds());
		// At 1 s a 2000 ms pulse is running, at 3 s it has ended, and at 4 s the next one has
		// begun.
		Screens.idle(1000);
		assertTrue(vibrator.isVibrating());
		assertEquals(2000, vibrator.getMilliseconds());
		Screens.idle(2000);
		assertFalse(vibrator.isVibrating());
		Screens.idle(1000);
		assertTrue(vibrator.isVibrating());

		Screens.press(vib, KeyEvent.KEYCODE_VOLUME_UP);
		// Five seconds after the stop no new pulse has started.
		Screens.idle(5000);
		assertFalse(vibrator.isVibrating());
		assertTrue(Screens.shown(vib, R.id.TestFinished));

		Screens.press(vib, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(vib));
		assertEquals(2, Screens.step(vib));
	}

	@Test
	public void backIsIgnoredWithinHalfASecondThenReturnsBack() {
		VibratorTest vib = Robolectric.buildActivity(VibratorTest.class).setup().get();

		Screens.assertDebouncedBack(vib);
		assertEquals(-1, Screens.resultCode(vib));
	}
}
