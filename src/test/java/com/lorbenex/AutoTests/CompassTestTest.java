/*
 * Tests the CompassTest screen by feeding it orientation readings at chosen accuracies, and
 * provides a sensor helper that the other compass tests share. The whole class runs with
 * AccuracyReportingSensorManager. Its override calls onAccuracyChanged on a listener before any
 * reading whose accuracy differs from the last one sent to that listener, so code reacting in that
 * callback sees the order it would see on a device. The tests add sensors, start the screen, press
 * volume up to begin listening, then feed readings and check the text, the needle view and the
 * result.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompassTestTest.AccuracyReportingSensorManager.class)
public class CompassTestTest {
	/** Calls onAccuracyChanged before a reading whose accuracy differs, as the framework's event queue does. */
	@Implements(SensorManager.class)
	public static class AccuracyReportingSensorManager extends ShadowSensorManager {
		/**
		 * Last accuracy sent to each listener. A listener with no entry yet gets an accuracy call
		 * on its first reading.
		 */
		private final Map<SensorEventListener, Integer> accuracies = new HashMap<>();

		@Override
		public void sendSensorEventToListeners(SensorEvent event) {
			for (SensorEventListener listener : getListeners()) {
				// put records the new accuracy and returns the previous one, or null, so one call
				// both stores and compares; null never equals, so a first reading always reports
				// accuracy. Example: LOW then HIGH gives two accuracy calls, and HIGH twice gives
				// one.
				if (!Integer.valueOf(event.accuracy).equals(accuracies.put(listener, event.accuracy))) {
					listener.onAccuracyChanged(event.sensor, event.accuracy);
				}
			}
			// Readings reach the listeners only after every accuracy call has been made.
			super.sendSensorEventToListeners(event);
		}
	}

	/** Adds a sensor of each type to the SensorManager that the screens get. */
	static ShadowSensorManager sensors(int... types) {
		ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
		// Call this before building the activity, so the sensor list the screen reads on start
		// already holds these types. Each call adds one sensor per type given.
		for (int type : types) {
			sensors.addSensor(ShadowSensor.newInstance(type));
		}
		return sensors;
	}

	/**
	 * Sends one orientation reading with azimuth 90 and the given accuracy. Changing the accuracy
	 * between calls makes the shadow manager report the change first.
	 */
	private static void orientation(ShadowSensorManager sensors, int accuracy) {
		Sensor sensor = sensors.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] {90, 1, 2}).setAccuracy(accuracy).setTimestamp(1).build());
	}

	@Test
	public void upListensHighAccuracyShowsCalibratedThenUpShowsTheNeedleAndUpPasses() {
		ShadowSensorManager sensors = sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION);
		CompassTest compass = Robolectric.buildActivity(CompassTest.class).setup().get();

		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		// Up starts listening; a LOW reading then shows the prompt to calibrate, and a HIGH one
		// the calibrated text.
		orientation(sensors, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertEquals(compass.getString(R.string.compassneedcalibrate), Screens.text(compass, R.id.compass));
		orientation(sensors, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertEquals(compass.getString(R.string.compasshighaccuracy), Screens.text(compass, R.id.compass));
		assertFalse(Screens.shown(compass, R.id.calibrate));

		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		assertNull("the needle view replaces the layout", compass.findViewById(R.id.compass));
		CompassCalibrationTest.draw(compass);
		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		// 3 is the pass result, with step 2 as after every finished test here.
		assertEquals(3, Screens.resultCode(compass));
		assertEquals(2, Screens.step(compass));
	}

	@Test
	public void aRestartListensOnceAgainAndTheNeedleKeepsListening() {
		ShadowSensorManager sensors = sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION);
		ActivityController<CompassTest> controller = Robolectric.buildActivity(CompassTest.class).setup();
		CompassTest compass = controller.get();

		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		// Listening began before the stop, so the restart plus a second up must leave exactly one
		// listener, not one from each start.
		controller.pause().stop().restart().start().resume();
		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, sensors.getListeners().size());

		orientation(sensors, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		// The needle is on screen when the screen stops. The reading sent while stopped must not
		// disturb it, and the resume registers the needle's listener again.
		controller.pause().stop();
		orientation(sensors, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		controller.restart().start().resume();
		assertEquals("the shown needle listens again", 1, sensors.getListeners().size());
	}

	@Test
	public void missingOrientationSensorShowsTheFailureAndUpFails() {
		sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		CompassTest compass = Robolectric.buildActivity(CompassTest.class).setup().get();

		// Without an orientation sensor, up shows the failure text at once, and the next up fails
		// with 4.
		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(compass.getString(R.string.compasstestfailed) + compass.getString(R.string.ContinueTest),
				Screens.text(compass, R.id.compass));
		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(compass));
		assertEquals(2, Screens.step(compass));
	}
}
