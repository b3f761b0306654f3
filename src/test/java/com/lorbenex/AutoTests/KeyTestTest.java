/*
 * Tests the key screen. Up moves from the intro layout to the key page, and each released key
 * marks its view with a colored background. The finished view shows only after volume up, volume
 * down and back have all been pressed, and up then passes with 3. Back on the intro is debounced.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyTestTest {
	@Test
	public void upOpensKeyPageReleasedKeysAreMarkedAndUpPasses() {
		KeyTest keys = Robolectric.buildActivity(KeyTest.class).setup().get();

		Screens.press(keys, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(keys, R.id.layout2));
		assertFalse(Screens.shown(keys, R.id.layout1));
		// One second of idling runs before any key is pressed on the key page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Screens.press(keys, KeyEvent.KEYCODE_VOLUME_UP);
		Screens.press(keys, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertFalse(Screens.shown(keys, R.id.keytestfinished));
		// Back on the key page is taken as a key under test rather than leaving the screen, and it
		// completes the set.
		Screens.press(keys, KeyEvent.KEYCODE_BACK);
		for (int id : new int[] {R.id.VolUp, R.id.VolDown, R.id.Back}) {
			// Each pressed key's view must carry the ARGB color 0x66cc0000.
			assertEquals(0x66cc0000, ((ColorDrawable) keys.findViewById(id).getBackground()).getColor());
		}
		assertTrue(Screens.shown(keys, R.id.keytestfinished));

		Screens.press(keys, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(keys));
		assertEquals(2, Screens.step(keys));
	}

	@Test
	public void backOnTheIntroIsIgnoredWithinHalfASecondThenReturnsBack() {
		KeyTest keys = Robolectric.buildActivity(KeyTest.class).setup().get();

		Screens.assertDebouncedBack(keys);
		assertEquals(-1, Screens.resultCode(keys));
	}
}
