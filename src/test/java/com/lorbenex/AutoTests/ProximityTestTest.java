/*
 * Tests the full proximity screen with both a light and a proximity sensor registered. The helper
 * opens the screen, adds both sensors, waits a second and presses up. read() sends one event to
 * the first sensor of the given type. A pass needs far proximity readings and then the light
 * covered and uncovered. Without these, the test fails after 30 seconds. Down during the test is
 * expected to leave no main-looper task scheduled.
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ProximityTestTest {
	/**
	 * Sensors are added after setup but before up, so the screen must look them up when the test
	 * starts.
	 */
	private static ProximityTest startedWithSensors() {
		ProximityTest proximity = Robolectric.buildActivity(ProximityTest.class).setup().get();
		ShadowSensorManager sensors = shadowOf(proximity.getSystemService(SensorManager.class));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(proximity, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(proximity, R.id.proximitystart));
		return proximity;
	}

	private static void read(ProximityTest proximity, int type, float value) {
		ShadowSensorManager sensors = shadowOf(proximity.getSystemService(SensorManager.class));
		// Every event carries timestamp 1 and puts the value in the first slot, with the other two
		// slots zero.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getSensorList(type).get(0))
				.setValues(new float[] {value, 0, 0}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build());
	}

	@Test
	public void farThreeTimesAndLightCoveredThenUncoveredPassesAndUpPasses() {
		ProximityTest proximity = startedWithSensors();

		// Three proximity readings of 5.0 show the distance label as far.
		for (int i = 0; i < 3; i++) {
			read(proximity, Sensor.TYPE_PROXIMITY, 5.0f);
		}
		assertEquals(proximity.getString(R.string.proximitydistance) + " : " + proximity.getString(R.string.proximityfar),
				Screens.text(proximity, R.id.proximitydistance));
		// The light goes 120, then 10, then 120 again. The pass view shows only after the third
		// reading, when the light is uncovered again.
		read(proximity, Sensor.TYPE_LIGHT, 120);
		read(proximity, Sensor.TYPE_LIGHT, 10);
		assertFalse(Screens.shown(proximity, R.id.proximitypass));
		read(proximity, Sensor.TYPE_LIGHT, 120);
		assertTrue(Screens.shown(proximity, R.id.proximitypass));

		// One second passes before up, which returns result code 3 and step 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(proximity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(proximity));
		assertEquals(2, Screens.step(proximity));
	}

	@Test
	public void thirtySecondsWithoutTheSequenceFailsAndBackReturns() {
		ProximityTest proximity = startedWithSensors();

		// Thirty seconds with no readings show the failure view and not the pass view. Back then
		// returns result code -1 and step 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(Screens.shown(proximity, R.id.proximityfailed));
		assertFalse(Screens.shown(proximity, R.id.proximitypass));
		Screens.press(proximity, KeyEvent.KEYCODE_BACK);
		assertEquals(-1, Screens.resultCode(proximity));
		assertEquals(1, Screens.step(proximity));
	}

	@Test
	public void downDuringTheTestLeavesNothingPolling() {
		ProximityTest proximity = startedWithSensors();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(proximity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, Screens.step(proximity));
		// 31 seconds would run past the 30-second limit. A next-task time of zero from the shadow
		// looper shows that no task is still queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
