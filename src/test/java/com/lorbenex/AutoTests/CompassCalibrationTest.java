/*
 * Drives the CompassCalibration screen with magnetic-field readings sent through the shadow sensor
 * manager, then checks the text it shows, the needle view that replaces its layout, and the result
 * and step it reports. Sensors are added with CompassTestTest.sensors before the activity is
 * built, so the screen finds them when it starts. Leaving the orientation sensor out, or letting a
 * minute pass uncalibrated, leads to the failure text. The first test also destroys the screen and
 * checks that no listener is still registered.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class CompassCalibrationTest {
	/**
	 * Sends one high-accuracy reading to the listeners of the first magnetic sensor. A magnetic
	 * sensor must have been added first, since get(0) on an empty list throws.
	 */
	private static void magnetic(ShadowSensorManager sensors, float x, float y, float z) {
		Sensor sensor = sensors.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z})
				.setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build(), sensor);
	}

	/** Draws the screen's content view, as the window does when it shows it. */
	static void draw(Activity activity) {
		((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void weakFieldAtHighAccuracyShowsCalibratedThenUpShowsTheNeedleAndUpReturnsNext() {
		ShadowSensorManager sensors = CompassTestTest.sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION);
		ActivityController<CompassCalibration> controller = Robolectric.buildActivity(CompassCalibration.class).setup();
		CompassCalibration compass = controller.get();

		// Both readings report high accuracy, yet only the second shows the calibrated text, so
		// accuracy alone does not decide the message. The field strengths are 60 and about 43.9
		// μT: sqrt(40²+40²+20²) = 60 and sqrt(30²+20²+25²) ≈ 43.9.
		magnetic(sensors, 40, 40, 20);
		assertEquals(compass.getString(R.string.compassisneedcalibrate), Screens.text(compass, R.id.compass));
		magnetic(sensors, 30, 20, 25);
		assertEquals(compass.getString(R.string.compasshighaccuracy_is), Screens.text(compass, R.id.compass));
		assertFalse(Screens.shown(compass, R.id.calibrate));

		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		assertNull("the needle view replaces the layout", compass.findViewById(R.id.compass));
		// The needle view is drawn on a real canvas between the two presses, so its drawing code
		// runs while it is on screen.
		draw(compass);
		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(Activity.RESULT_OK, Screens.resultCode(compass));
		assertEquals(2, Screens.step(compass));

		// A reading sent after destroy finds an empty listener list only if the screen
		// unregistered itself on the way down.
		controller.pause().stop().destroy();
		magnetic(sensors, 30, 20, 25);
		assertTrue("no sensor listens after the screen is gone", sensors.getListeners().isEmpty());
	}

	@Test
	public void aMinuteWithoutCalibrationShowsTheFailureAndUpReturnsNext() {
		ShadowSensorManager sensors = CompassTestTest.sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION);
		CompassCalibration compass = Robolectric.buildActivity(CompassCalibration.class).setup().get();

		// A full minute passes with no calibrated reading, and the next reading shows the failure
		// text joined with the continue prompt.
		Screens.idle(60000);
		magnetic(sensors, 40, 40, 20);
		assertEquals(compass.getString(R.string.compassCalibrationfailed) + compass.getString(R.string.ContinueTest_is),
				Screens.text(compass, R.id.compasstestfinished));
		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(2, Screens.step(compass));
	}

	@Test
	public void missingOrientationSensorShowsTheFailureAndUpReturnsNext() {
		// With only two sensor types present, the failure text appears at once in the compass
		// view, with no reading needed.
		CompassTestTest.sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		CompassCalibration compass = Robolectric.buildActivity(CompassCalibration.class).setup().get();

		assertEquals(compass.getString(R.string.compassCalibrationfailed) + compass.getString(R.string.ContinueTest_is),
				Screens.text(compass, R.id.compass));
		Screens.press(compass, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(2, Screens.step(compass));
	}
}
