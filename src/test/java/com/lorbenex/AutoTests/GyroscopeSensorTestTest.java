/*
 * Tests the gyroscope screen. With a gyroscope, volume up shows the live data, the finished view
 * appears only after the 51st reading, and up then passes with 3. With only a light sensor, the
 * screen shows the failure, and back returns -1 with step 1.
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
public class GyroscopeSensorTestTest {
	/**
	 * Sensors added to this application's manager are found by the screen built afterwards.
	 */
	private final ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.SENSOR_SERVICE));

	@Test
	public void fiftyOneGyroscopeReadingsFinishAndUpReturns3() {
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sensors.addSensor(gyroscope);
		GyroscopeSensorTest screen = Robolectric.buildActivity(GyroscopeSensorTest.class).setup().get();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.gyroscopesenordatax));

		// Finished is checked before each send, which proves it stays hidden through 50 readings
		// and appears after the 51st. z follows i, so every reading differs.
		for (int i = 0; i < 51; i++) {
			assertFalse(Screens.shown(screen, R.id.gyroscopesensorfinished));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(gyroscope).setValues(new float[] {0.1f, 0.2f, i}).build());
		}
		assertTrue(Screens.shown(screen, R.id.gyroscopesensorfinished));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void withoutAGyroscopeItShowsFailedAndBackReturnsMinus1() {
		// A light sensor keeps the list non-empty while no gyroscope is present.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		GyroscopeSensorTest screen = Robolectric.buildActivity(GyroscopeSensorTest.class).setup().get();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.gyroscopesensorfailed));
		assertFalse(Screens.shown(screen, R.id.gyroscopesensorfinished));

		Screens.press(screen, KeyEvent.KEYCODE_BACK);
		assertEquals(-1, Screens.resultCode(screen));
		assertEquals(1, Screens.step(screen));
	}
}
