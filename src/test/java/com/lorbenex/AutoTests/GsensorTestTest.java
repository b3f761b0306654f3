/*
 * Tests the G-sensor screen by feeding accelerometer readings and letting time pass. Holding
 * gravity along y, then x, then z, four seconds each, passes. No upright hold within 30 s fails,
 * and after a stop midway, up starts the test again. The fields share one accelerometer and the
 * application's sensor manager; startedWithAccelerometer adds the sensor, builds the screen, waits
 * a second and presses up.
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class GsensorTestTest {
	/**
	 * One sensor instance, so readings sent by hold reach the listener the screen registered for
	 * it.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.SENSOR_SERVICE));
	/**
	 * Kept so a test can stop and restart the same screen.
	 */
	private ActivityController<GsensorTest> controller;

	private GsensorTest startedWithAccelerometer() {
		sensors.addSensor(accelerometer);
		controller = Robolectric.buildActivity(GsensorTest.class).setup();
		GsensorTest screen = controller.get();
		Screens.idle(1000);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		return screen;
	}

	/** The accelerometer reads x, y, z, then the screen's 500 ms checks run for the given seconds. */
	private void hold(float x, float y, float z, int seconds) {
		// A single reading is sent. With 4 seconds, the 500 ms checks run eight times (4000 / 500)
		// after it.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
		Screens.idle(seconds * 1000L);
	}


	@Test
	public void uprightThenOnItsSideThenFlatPassesAndUpReturns3() {
		GsensorTest screen = startedWithAccelerometer();
		assertEquals("Hold the phone upright", Screens.text(screen, R.id.gsensor));

		// 9.8 is about Earth's gravity in m/s², so each hold puts gravity on one axis: y upright,
		// x on its side, z flat.
		hold(0, 9.8f, 0, 4);
		assertEquals("Turn the phone on its side", Screens.text(screen, R.id.command));
		hold(9.8f, 0, 0, 4);
		assertEquals("Lay the phone flat", Screens.text(screen, R.id.command));
		hold(0, 0, 9.8f, 4);
		assertEquals("G-sensor test passed", Screens.text(screen, R.id.command));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void notHeldUprightWithin30sFailsAndUpReturns4() {
		GsensorTest screen = startedWithAccelerometer();
		// 30 s pass with no reading; a flat reading held one second then shows the failure instead
		// of a next prompt.
		Screens.idle(30000);
		hold(0, 0, 9.8f, 1);
		assertTrue(Screens.shown(screen, R.id.command));
		assertEquals("G-sensor test failed", Screens.text(screen, R.id.command));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void upAfterAStopMidRunStartsTheTestAgain() {
		GsensorTest screen = startedWithAccelerometer();
		hold(0, 9.8f, 0, 1);
		// The restart interrupts the run one second into the upright hold. Up then starts again
		// from the first prompt, and the full sequence still passes.
		controller.pause().stop().restart().start().resume();

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(screen.isFinishing());
		assertEquals("Hold the phone upright", Screens.text(screen, R.id.gsensor));
		hold(0, 9.8f, 0, 4);
		hold(9.8f, 0, 0, 4);
		hold(0, 0, 9.8f, 4);
		assertEquals("G-sensor test passed", Screens.text(screen, R.id.command));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
	}
}
