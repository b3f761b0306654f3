/*
 * Drives the LED screen through its volume-key stages and checks the view shown after each press
 * and the result the screen ends with. Each test builds a fresh activity through full setup. The
 * Screens helpers press keys and read back visibility, result code and step.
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

/** The LED files are device nodes the host lacks: their writes fail and are only logged. */
@RunWith(RobolectricTestRunner.class)
public class LEDTestTest {
	@Test
	public void upWalksRedSecondLedFinishedThenPasses() {
		LEDTest led = Robolectric.buildActivity(LEDTest.class).setup().get();

		// The first up press shows the red stage. Each later press hides the current stage and
		// shows the next, so stages advance one per press.
		Screens.press(led, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(led, R.id.ledtestred));
		Screens.press(led, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Screens.shown(led, R.id.ledtestred));
		assertTrue(Screens.shown(led, R.id.ledtestgreen));
		Screens.press(led, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Screens.shown(led, R.id.ledtestgreen));
		assertTrue(Screens.shown(led, R.id.ledtestfinished));

		// A fourth up press, made on the finished view, closes the screen with result code 3 and
		// step 2.
		Screens.press(led, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(led));
		assertEquals(2, Screens.step(led));
	}

	@Test
	public void backIsIgnoredWithinHalfASecondThenReturnsBack() {
		LEDTest led = Robolectric.buildActivity(LEDTest.class).setup().get();

		// Back is ignored until half a second has passed, then it takes effect and leaves result
		// code -1.
		Screens.assertDebouncedBack(led);
		assertEquals(-1, Screens.resultCode(led));
	}
}
