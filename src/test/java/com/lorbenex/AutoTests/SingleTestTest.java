/*
 * Checks the single-test grid: its 24 items, the screen each tap starts, and how results handed
 * back are stored in SingleTest's static maps and NV state. start() resets those statics first
 * because they outlive each activity and would otherwise carry values from an earlier test. hand()
 * delivers a result whose AutoTestCase extra names the started screen's class, the form in which a
 * test screen returns it.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleTestTest {
	/**
	 * Labels and screen classes are paired by index in the grid's order, so both arrays must stay
	 * 24 long and in the same order.
	 */
	private static final int[] LABELS = {R.string.rtctest, R.string.keytest, R.string.ledtest, R.string.tptest,
			R.string.lcdtest, R.string.backlighttest, R.string.batterytest, R.string.audiosptest,
			R.string.receivertest, R.string.mictest2, R.string.audiohptest, R.string.phonemictest,
			R.string.gsensortest, R.string.psensortest, R.string.lightsensortest, R.string.gpstest,
			R.string.vibratortest, R.string.wifitest, R.string.bluetoothtest, R.string.cameratest,
			R.string.frontcameratest, R.string.flashlighttest, R.string.microsdcardtest, R.string.simcardtest};
	private static final Class<?>[] SCREENS = {RtcTest.class, KeyTest.class, LEDTest.class, TPTest.class,
			LCDTest.class, BacklightTest.class, BatteryTest.class, AudioSpeakerTest.class, ReceiverTest.class,
			MicTest2.class, AudioHPTest.class, PhoneMicTest.class, GsensorTest.class, PsensorTest.class,
			LightSensorTest.class, GPSTest.class, VibratorTest.class, WifiTest.class, BluetoothTest.class,
			CameraTest.class, FrontCameraTest.class, FlashlightTest.class, SdcardTest.class, SimCardTest.class};

	private static SingleTest start() {
		SingleTest.mNVMap.clear();
		SingleTest.mNVMapEfs.clear();
		// State 1 is the value the back key restores below, so every test starts from it.
		SingleTest.mNVState = 1;
		return Robolectric.buildActivity(SingleTest.class).setup().get();
	}

	/**
	 * The extra holds the full class name of the screen that ran.
	 */
	private static void hand(SingleTest grid, Intent screen, int result) {
		shadowOf(grid).receiveResult(screen, result,
				new Intent().putExtra("AutoTestCase", screen.getComponent().getClassName()));
	}

	@Test
	public void tapStartsTheLabelledTestItsResultsAreKeptAndBackClearsTheNvMaps() {
		SingleTest grid = start();
		GridView items = grid.findViewById(R.id.item_grid);
		assertEquals(24, items.getCount());
		for (int i = 0; i < 24; i++) {
			assertEquals(grid.getString(LABELS[i]), items.getItemAtPosition(i));
			items.performItemClick(null, i, items.getItemIdAtPosition(i));
			assertEquals(SCREENS[i].getName(), Screens.nextStarted(grid).getComponent().getClassName());
		}
		Intent tp = new Intent(grid, TPTest.class);
		// TPTest reports 3 and then 2; slot 0 ends up holding TPTest with Skip, key Z holds 0, and
		// the NV state becomes 2.
		hand(grid, tp, 3);
		hand(grid, tp, 2);
		assertEquals("TPTest", SingleTest.testMaps[0].get("test_case"));
		assertEquals("Skip", SingleTest.testMaps[0].get("test_result"));
		assertEquals(Integer.valueOf(0), SingleTest.mNVMap.get('Z'));
		// Two entries, each one digit followed by 14 more digits; the first begins with 1 and the
		// second with 0, in the order the two results arrived, and a semicolon closes the string.
		assertTrue(SingleTest.mNVMapEfs.get('Z').matches("1\\d{14},0\\d{14};"));
		assertEquals(2, SingleTest.mNVState);

		// The results button opens TestResultsView in its signalresult mode.
		grid.findViewById(R.id.bt_result).performClick();
		Intent results = Screens.nextStarted(grid);
		assertEquals(TestResultsView.class.getName(), results.getComponent().getClassName());
		assertEquals("signalresult", results.getStringExtra("mmiTest"));
		// Back clears both NV maps, resets the state to 1 and finishes the grid.
		Screens.press(grid, KeyEvent.KEYCODE_BACK);
		assertTrue(SingleTest.mNVMap.isEmpty() && SingleTest.mNVMapEfs.isEmpty());
		assertEquals(1, SingleTest.mNVState);
		assertTrue(grid.isFinishing());
	}

	@Test
	public void backedOutOrEmptyResultIsNotKept() {
		SingleTest grid = start();
		GridView items = grid.findViewById(R.id.item_grid);
		items.performItemClick(null, 5, items.getItemIdAtPosition(5));
		Intent backlight = Screens.nextStarted(grid);
		// Result -1 with its case named, then result 4 with no data intent: neither is recorded
		// and the NV state stays at 1.
		hand(grid, backlight, -1);
		shadowOf(grid).receiveResult(backlight, 4, null);
		assertTrue(SingleTest.testMaps[0].isEmpty());
		assertTrue(SingleTest.mNVMap.isEmpty());
		assertEquals(1, SingleTest.mNVState);
	}
}
