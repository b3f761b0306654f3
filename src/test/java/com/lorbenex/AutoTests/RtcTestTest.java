/*
 * Drives the RTC screen under Robolectric: volume up shows today's date and a running clock, and a
 * three-second countdown ends in the finished view. A second volume up then returns result 3 with
 * step 2, while back before starting returns -1 with step 1. Each test builds its own activity and
 * advances the main looper's clock to fire the screen's timed updates.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtcTestTest {
	@Test
	public void upShowsDateAndClockCountingDownThenFinishedAndUpPasses() {
		RtcTest rtc = Robolectric.buildActivity(RtcTest.class).setup().get();

		Screens.press(rtc, KeyEvent.KEYCODE_VOLUME_UP);
		Calendar now = Calendar.getInstance();
		// Calendar months are zero-based, hence the +1, and no part is zero-padded, so March reads
		// 3 rather than 03.
		assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DAY_OF_MONTH),
				Screens.text(rtc, R.id.dateDisplay));
		assertTrue(Screens.shown(rtc, R.id.SystemDigitalClock));
		// Half a second passes before the first check, then each further second lowers the shown
		// count by one: 3, then 2, then 1. At 3.5 s the clock is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		for (int second = 3; second > 0; second--) {
			assertEquals("Please wait " + second + " s", Screens.text(rtc, R.id.rtctestwait));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertFalse(Screens.shown(rtc, R.id.SystemDigitalClock));
		assertTrue(Screens.shown(rtc, R.id.rtctestfinished));

		// Back once the countdown has finished is ignored and the screen stays open; only volume
		// up leaves.
		Screens.press(rtc, KeyEvent.KEYCODE_BACK);
		assertFalse(rtc.isFinishing());
		Screens.press(rtc, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(rtc));
		assertEquals(2, Screens.step(rtc));
	}

	@Test
	public void backBeforeStartingReturnsBack() {
		RtcTest rtc = Robolectric.buildActivity(RtcTest.class).setup().get();

		Screens.press(rtc, KeyEvent.KEYCODE_BACK);
		assertEquals(-1, Screens.resultCode(rtc));
		assertEquals(1, Screens.step(rtc));
	}
}
