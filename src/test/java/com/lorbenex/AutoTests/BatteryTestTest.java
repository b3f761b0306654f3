/*
 * Checks the battery screen by sending sticky ACTION_BATTERY_CHANGED broadcasts with chosen
 * status, plug, health and temperature, plus a fixed voltage of 4012. battery idles the main
 * looper after each send, so the screen's receiver has updated its text before the assertions read
 * it. The tests cover three cases: USB charging passing, discharging holding the page with fail
 * code 4, and an overheat reading after a good one turning the result into a fail.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryTestTest {
	private static void battery(BatteryTest activity, int status, int plugged, int health, int temperature) {
		// The broadcast is sticky, so the screen sees the last reading even if it registers its
		// receiver later.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_HEALTH, health)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void upOpensChargingPageUsbChargingShowsReadingsAndUpPasses() {
		BatteryTest battery = Robolectric.buildActivity(BatteryTest.class).setup().get();

		Screens.press(battery, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(battery, R.id.layout2));
		battery(battery, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB,
				BatteryManager.BATTERY_HEALTH_GOOD, 300);
		assertEquals("Charging--(USB)", Screens.text(battery, R.id.status));
		assertEquals("Good", Screens.text(battery, R.id.health));
		// Voltage is sent in millivolts: 4012 is shown as 4.012 V.
		assertEquals("Battery voltage: 4.012 V", Screens.text(battery, R.id.voltage));
		// Temperature is sent in tenths of a degree: 300 is shown as 30 °C.
		assertEquals("Battery temperature: 30 °C", Screens.text(battery, R.id.temperature));
		assertTrue(Screens.shown(battery, R.id.batterytestfinished));

		Screens.press(battery, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(battery));
		assertEquals(2, Screens.step(battery));
	}

	@Test
	public void dischargingKeepsThePageAndTheFailCode() {
		BatteryTest battery = Robolectric.buildActivity(BatteryTest.class).setup().get();

		Screens.press(battery, KeyEvent.KEYCODE_VOLUME_UP);
		// Plug 0 means no power source. The up press that follows must neither finish the screen
		// nor show the finished text.
		battery(battery, BatteryManager.BATTERY_STATUS_DISCHARGING, 0, BatteryManager.BATTERY_HEALTH_GOOD, 300);
		Screens.press(battery, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("Discharging", Screens.text(battery, R.id.status));
		assertEquals("Please plug in the charger", Screens.text(battery, R.id.notcharging));
		assertFalse(Screens.shown(battery, R.id.batterytestfinished));
		assertFalse(battery.isFinishing());
		assertEquals(4, battery.testResult);
	}

	@Test
	public void aBatteryFoundOverheatedAfterAGoodReadingFails() {
		BatteryTest battery = Robolectric.buildActivity(BatteryTest.class).setup().get();

		Screens.press(battery, KeyEvent.KEYCODE_VOLUME_UP);
		battery(battery, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC,
				BatteryManager.BATTERY_HEALTH_GOOD, 297);
		// The second reading replaces the first. 455 tenths is shown as 45 °C, and the later up
		// press then reports fail code 4.
		battery(battery, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC,
				BatteryManager.BATTERY_HEALTH_OVERHEAT, 455);
		assertTrue(Screens.text(battery, R.id.temperature).endsWith("Battery overheated 45 °C"));

		Screens.press(battery, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(battery));
		assertEquals(2, Screens.step(battery));
	}
}
