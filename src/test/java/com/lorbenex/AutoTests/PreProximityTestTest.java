/*
 * Tests the proximity pre-check screen. Up starts polling for the driver node, and the check fails
 * about a second later when the node is absent. Down before starting hands over to the full
 * proximity screen. The AutoTestCase extra in the result intent names which screen the result
 * belongs to.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

/** The ps_code node is the driver's: here it is absent, so the check fails (its pass path needs the device). */
@RunWith(RobolectricTestRunner.class)
public class PreProximityTestTest {
	/**
	 * Reads the test-case name the screen put in its result intent.
	 */
	private static String testCase(PreProximityTest activity) {
		return shadowOf(activity).getResultIntent().getStringExtra("AutoTestCase");
	}

	@Test
	public void upPollsAndWithoutTheDriverNodeFailsAfterASecondThenBackReturns() {
		PreProximityTest pre = Robolectric.buildActivity(PreProximityTest.class).setup().get();
		// A proximity sensor is registered, so this failure comes from the absent node and not
		// from a missing sensor.
		shadowOf(pre.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Screens.press(pre, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(pre.getString(R.string.psensorstart), Screens.text(pre, R.id.proximitystart));
		// At 900 ms after up no failure shows, but by 1200 ms it has. The failure therefore lands
		// between these two points.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertFalse(Screens.shown(pre, R.id.proximityfailed));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(Screens.shown(pre, R.id.proximityfailed));
		assertTrue(Screens.shown(pre, R.id.backtest));

		Screens.press(pre, KeyEvent.KEYCODE_BACK);
		assertEquals(-1, Screens.resultCode(pre));
		assertEquals(1, Screens.step(pre));
		// A failed pre-check returns under its own class name, with result code -1 and step 1.
		assertEquals(PreProximityTest.class.getName(), testCase(pre));
	}

	@Test
	public void downBeforeStartingHandsOverToTheFullProximityTest() {
		PreProximityTest pre = Robolectric.buildActivity(PreProximityTest.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Screens.press(pre, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, Screens.resultCode(pre));
		assertEquals(2, Screens.step(pre));
		// A skip with down returns result code 2, and its test-case extra names ProximityTest, not
		// this screen.
		assertEquals(ProximityTest.class.getName(), testCase(pre));
	}
}
