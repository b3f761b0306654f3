/*
 * Feeds light readings to the light-sensor screen and checks when it declares the test finished
 * and which result a key press then gives. The sensor is registered on the application's
 * sensor-manager shadow before the activity is built. In the second test no light sensor is
 * registered, and the screen shows its failure view instead.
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
public class LightSensorTestTest {
	/**
	 * Taken from the application context so that sensors added here are already present when the
	 * activity is built and looks them up.
	 */
	private final ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.SENSOR_SERVICE));

	@Test
	public void eightChangesOfTheLightReadingFinishAndUpReturns3() {
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		// The sensor must be added before buildActivity, because the screen finds its sensor
		// during setup or on the first up press.
		sensors.addSensor(light);
		LightSensorTest screen = Robolectric.buildActivity(LightSensorTest.class).setup().get();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.lightrule));

		// The values alternate 200, 10, 200, 10 and so on, so each of the eight events differs
		// from the one before. The finished view is checked as absent before every send, which
		// proves it appears only after the eighth change.
		for (int i = 1; i <= 8; i++) {
			assertFalse(Screens.shown(screen, R.id.lightsesorfinished));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(light).setValues(new float[] {i % 2 == 1 ? 200 : 10}).build());
		}
		assertTrue(Screens.shown(screen, R.id.lightsesorfinished));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void withoutALightSensorItFailsAndBackReturnsMinus1() {
		LightSensorTest screen = Robolectric.buildActivity(LightSensorTest.class).setup().get();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.lightsesorfailed));

		// With the failure view showing, back gives result code -1 and step 1, not the step 2 that
		// follows an up press.
		Screens.press(screen, KeyEvent.KEYCODE_BACK);
		assertEquals(-1, Screens.resultCode(screen));
		assertEquals(1, Screens.step(screen));
	}
}
