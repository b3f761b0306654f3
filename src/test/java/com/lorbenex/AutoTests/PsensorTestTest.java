/*
 * Feeds proximity readings to the proximity-sensor screen and checks when it finishes and what up
 * returns. The sensor goes on the application's sensor-manager shadow before the activity is
 * built. With no sensor, the failure view shows, and up gives result code 4.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class PsensorTestTest {
	/**
	 * Taken from the application context so a sensor added here is present when the activity looks
	 * it up.
	 */
	private final ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.SENSOR_SERVICE));

	@Test
	public void threeChangesOfTheProximityReadingFinishAndUpReturns3() {
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		sensors.addSensor(proximity);
		PsensorTest screen = Robolectric.buildActivity(PsensorTest.class).setup().get();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.proximityrule));

		// The distances 5, 0 and 5 each differ from the previous one. With the finished view
		// checked as absent before each send, it appears exactly after the third change.
		for (float distance : new float[] {5, 0, 5}) {
			assertFalse(Screens.shown(screen, R.id.proximitysensorfinished));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(proximity).setValues(new float[] {distance}).build());
		}
		assertTrue(Screens.shown(screen, R.id.proximitysensorfinished));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void withoutAProximitySensorItFailsAndUpReturns4() {
		PsensorTest screen = Robolectric.buildActivity(PsensorTest.class).setup().get();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.proximitysesorfailed));

		// On the failure view, up gives result code 4 and step 2, whereas the light-sensor
		// screen's failure test presses back.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}
}
