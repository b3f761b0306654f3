/*
 * Checks the CompassSelfTest screen on a host, where the hardware check node is absent and the
 * check can only fail. Volume up shows the failure and the fail-continue prompt, and a second up
 * does not finish. Volume down ends the screen with result 4 and step 2. Back is debounced for
 * half a second before the check starts.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The hw_check node is the device's: here it is absent, so the check fails (its pass path needs the device). */
@RunWith(RobolectricTestRunner.class)
public class CompassSelfTestTest {
	@Test
	public void upWithoutTheHardwareCheckNodeShowsFailedAndDownFails() {
		CompassSelfTest self = Robolectric.buildActivity(CompassSelfTest.class).setup().get();
		// One second of queued main-looper work runs before the first key press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Screens.press(self, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(self, R.id.compassselftest_failed));
		assertFalse(Screens.shown(self, R.id.compassselftest_finished));
		assertTrue(Screens.shown(self, R.id.continueFailTest));
		assertFalse(Screens.shown(self, R.id.continueTest));
		Screens.press(self, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse("up does not pass a failed check", self.isFinishing());

		Screens.press(self, KeyEvent.KEYCODE_VOLUME_DOWN);
		// 4 is the result these screens give for a failed test, against 3 for a pass.
		assertEquals(4, Screens.resultCode(self));
		assertEquals(2, Screens.step(self));
	}

	@Test
	public void backIsIgnoredForHalfASecondThenReturnsBeforeStarting() {
		CompassSelfTest self = Robolectric.buildActivity(CompassSelfTest.class).setup().get();

		// -1 is the value of Activity.RESULT_OK, which these screens report when back leaves
		// before the test runs.
		Screens.assertDebouncedBack(self);
		assertEquals(-1, Screens.resultCode(self));
	}
}
