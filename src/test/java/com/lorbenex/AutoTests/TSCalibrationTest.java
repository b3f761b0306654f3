/*
 * Checks the touch calibration screen on Robolectric, where writing the calibrate node fails, so
 * only the failed outcome can be reached. Up shows the rules and a second up starts calibration
 * and the wait view. The outcome appears about five seconds later, and a final up returns
 * RESULT_OK with step 2. A separate test checks that back is debounced for half a second.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The touch controller's calibrate node is the device's: here the write fails (its pass path needs the device). */
@RunWith(RobolectricTestRunner.class)
public class TSCalibrationTest {
	@Test
	public void upShowsRulesUpCalibratesAndAfterFiveSecondsShowsTheOutcomeThenUpReturnsNext() {
		TSCalibration cal = Robolectric.buildActivity(TSCalibration.class).setup().get();
		Screens.idle(1000);

		Screens.press(cal, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(cal, R.id.tscaltestrule1));
		assertFalse(Screens.shown(cal, R.id.SkipTest));
		Screens.idle(1000);
		Screens.press(cal, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(cal, R.id.tscaltestwait));
		// At 4.9 s the outcome is not yet shown and up is ignored. Another 0.2 s, past five
		// seconds, shows the failure text and hides the wait view.
		Screens.idle(4900);
		assertFalse(Screens.shown(cal, R.id.tscaltestwaitfinish));
		Screens.press(cal, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse("up waits for the outcome", cal.isFinishing());
		Screens.idle(200);
		assertEquals(cal.getString(R.string.tscaltestfail), Screens.text(cal, R.id.tscaltestwaitfinish));
		assertFalse(Screens.shown(cal, R.id.tscaltestwait));

		Screens.idle(1000);
		Screens.press(cal, KeyEvent.KEYCODE_VOLUME_UP);
		// RESULT_OK is -1, the same code the other screens return on back.
		assertEquals(Activity.RESULT_OK, Screens.resultCode(cal));
		assertEquals(2, Screens.step(cal));
	}

	@Test
	public void backIsIgnoredForHalfASecondThenReturnsBeforeStarting() {
		TSCalibration cal = Robolectric.buildActivity(TSCalibration.class).setup().get();

		Screens.assertDebouncedBack(cal);
	}
}
