/*
 * Checks the magnetic-field screen. It starts listening on up, shows finished after a fixed count
 * of readings, and writes the X value into its label. Up then passes the screen, while down before
 * starting skips it. The sensor is added to the activity's own sensor-manager shadow after setup,
 * so it is only found when up starts the test.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MagneticSensorTestTest {
	@Test
	public void upListensAndFiftyOneReadingsFinishThenUpPasses() {
		MagneticSensorTest magnetic = Robolectric.buildActivity(MagneticSensorTest.class).setup().get();
		ShadowSensorManager sensors = shadowOf(magnetic.getSystemService(SensorManager.class));
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		// The sensor is added after setup but before the up press, so the screen must look up the
		// sensor when up is pressed, not during creation.
		sensors.addSensor(sensor);

		Screens.press(magnetic, KeyEvent.KEYCODE_VOLUME_UP);
		// There are 51 events, each with a distinct timestamp from 1 to 51. The finished view is
		// checked as absent before each send, so it appears exactly after the 51st reading.
		for (int i = 0; i < 51; i++) {
			assertFalse(Screens.shown(magnetic, R.id.magneticsensorfinished));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
					.setValues(new float[] {12.5f, -3, 40}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
					.setTimestamp(i + 1).build());
		}
		assertTrue(Screens.shown(magnetic, R.id.magneticsensorfinished));
		// The label is the resource prefix followed by the float. For example, 12.5f is appended
		// as "12.5".
		assertEquals(magnetic.getString(R.string.magneticsensordatax) + 12.5f, Screens.text(magnetic, R.id.magneticsensordatax));

		Screens.press(magnetic, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(magnetic));
		assertEquals(2, Screens.step(magnetic));
	}

	@Test
	public void downBeforeStartingSkips() {
		MagneticSensorTest magnetic = Robolectric.buildActivity(MagneticSensorTest.class).setup().get();

		// Down pressed before the test has started ends the screen at once with result code 2 and
		// step 2.
		Screens.press(magnetic, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, Screens.resultCode(magnetic));
		assertEquals(2, Screens.step(magnetic));
	}
}
