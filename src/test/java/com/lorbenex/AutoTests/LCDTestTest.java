/*
 * Tests the LCD screen. After volume up, the image view shows red, green, blue, white, black,
 * vertical and horizontal patterns one second apart, then hides, and the finished view appears; up
 * then passes with 3. Back before starting returns -1 with step 1.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LCDTestTest {
	@Test
	public void upShowsSevenPatternsASecondApartThenFinishedAndUpPasses() {
		LCDTest lcd = Robolectric.buildActivity(LCDTest.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Screens.press(lcd, KeyEvent.KEYCODE_VOLUME_UP);
		// Draining the looper puts the first pattern up right after the press.
		shadowOf(Looper.getMainLooper()).idle();
		ImageView image = lcd.findViewById(R.id.imageview);
		for (int pattern : new int[] {R.drawable.red, R.drawable.green, R.drawable.blue, R.drawable.white,
				R.drawable.black, R.drawable.vertical, R.drawable.horizon}) {
			// Each pattern is checked by the resource it was created from, and finished must stay
			// hidden until the seventh has had its second.
			assertEquals(pattern, shadowOf(image.getDrawable()).getCreatedFromResId());
			assertFalse(Screens.shown(lcd, R.id.lcdtestfinished));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// After the last pattern the image view is hidden and the finished view is shown.
		assertFalse(image.isShown());
		assertTrue(Screens.shown(lcd, R.id.lcdtestfinished));

		Screens.press(lcd, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(lcd));
		assertEquals(2, Screens.step(lcd));
	}

	@Test
	public void backBeforeStartingReturnsBack() {
		LCDTest lcd = Robolectric.buildActivity(LCDTest.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Screens.press(lcd, KeyEvent.KEYCODE_BACK);
		assertEquals(-1, Screens.resultCode(lcd));
		assertEquals(1, Screens.step(lcd));
	}
}
