/*
 * Drives the AutoTests run screen under Robolectric, faking the modem's NV store through a
 * TelephonyManager shadow. NvStore answers reads from a static map and queues each write, so
 * written can wait up to five seconds for the write made off the main thread. hand stands in for a
 * finished test screen: it delivers the result with the case name and step, then returns the
 * screen the run starts next. This lets a test walk the whole sequence. start resets the static
 * test code and write queue, which outlive a single test.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoTestsTest.NvStore.class)
public class AutoTestsTest {
	/** The modem's NV store: items read from {@code items}, each write queued as "id:value". */
	@Implements(TelephonyManager.class)
	public static class NvStore extends ShadowTelephonyManager {
		/**
		 * Static so entries put by a test are visible to the shadow instance the screen's
		 * TelephonyManager gets.
		 */
		static final Map<Integer, String> items = new ConcurrentHashMap<>();
		static final BlockingQueue<String> writes = new LinkedBlockingQueue<>();

		@Implementation
		protected String nvReadItem(int id) {
			// An unset id reads as an empty string, not null.
			return items.getOrDefault(id, "");
		}

		@Implementation
		protected boolean nvWriteItem(int id, String value) {
			// Each write succeeds and is queued as "id:value" for written to take.
			return writes.add(id + ":" + value);
		}
	}

	/** Hands a started screen's result back as the screen sends it; returns the screen started next. */
	private static Intent hand(Activity run, Intent screen, int result, int step) {
		// The reply carries the case's class name and the step; step 2 moves on and step 1 goes
		// back to the previous test, as the run test shows.
		shadowOf(run).receiveResult(screen, result, new Intent()
				.putExtra("AutoTestCase", screen.getComponent().getClassName()).putExtra("AutoTestStep", step));
		// Returns null when the run starts no further screen.
		return Screens.nextStarted(run);
	}

	/** The NV item written by the background thread, with each result's 14-digit time left out. */
	private static String written() throws InterruptedException {
		// Returns null if no write arrives within five seconds.
		String write = NvStore.writes.poll(5, TimeUnit.SECONDS);
		// Drops each 14-digit run just before a comma or semicolon; e.g. "A112345678901234,1"
		// becomes "A1,1".
		return write == null ? null : write.replaceAll("\\d{14}([,;])", "$1");
	}

	private static AutoTests start() {
		// testCode is static on AutoTestBase, so it is reset before each run is built.
		AutoTestBase.testCode = 0;
		NvStore.writes.clear();
		return Robolectric.buildActivity(AutoTests.class).setup().get();
	}

	@Test
	public void runRecordsEachResultStepsBackAndOnAndWritesNvItem72AtTheEnd() throws Exception {
		// NV item 2824 is read as the serial number shown on the first page.
		NvStore.items.put(2824, "SN42");
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("IMEI42");
		AutoTests run = start();
		assertEquals("FW version:  " + Build.DISPLAY, Screens.text(run, R.id.fwver));
		assertEquals("IMEI:IMEI42\nSerial Number:SN42", Screens.text(run, R.id.imei));

		// The first up press starts RtcTest. Then result 3 with step 2 moves on, and result 4 with
		// step 1 returns to RtcTest.
		Screens.press(run, KeyEvent.KEYCODE_VOLUME_UP);
		Intent screen = Screens.nextStarted(run);
		assertEquals(RtcTest.class.getName(), screen.getComponent().getClassName());
		screen = hand(run, screen, 3, 2);
		screen = hand(run, screen, 4, 1);
		assertEquals(RtcTest.class.getName(), screen.getComponent().getClassName());
		// After the rerun, the results are 3, 3, 2 and then twenty 3s, which reaches SdcardTest as
		// the 24th screen.
		screen = hand(run, hand(run, screen, 3, 2), 3, 2);
		screen = hand(run, screen, 2, 2);
		for (int i = 3; i < 23; i++) {
			screen = hand(run, screen, 3, 2);
		}
		assertEquals(SdcardTest.class.getName(), screen.getComponent().getClassName());
		// Failing the last test starts nothing and switches the run to its results layout.
		assertNull(hand(run, screen, 4, 2));
		assertFalse(Screens.shown(run, R.id.layout1));
		assertTrue(Screens.shown(run, R.id.layout2));
		// Result codes map to the recorded words: 3 gives "Pass", 2 gives "Skip" and 4 gives
		// "Failed".
		assertEquals("Pass", AutoTestBase.testMaps[1].get("test_result"));
		assertEquals("Skip", AutoTestBase.testMaps[2].get("test_result"));
		assertEquals("Failed", AutoTestBase.testMaps[23].get("test_result"));

		String nv = "72:200000;A1,1;B2,1;C1;D1;E1;F0;G1;H1;I1;J1;K1;L1;M1;N1;P1;Q1;R1;S1;T1;U2;Z1;j1;l1;r1;\n";
		// Up on the results page opens TestResultsView in "autoresult" mode and writes NV item 72.
		// Volume down then writes the same string again and finishes the run.
		Screens.press(run, KeyEvent.KEYCODE_VOLUME_UP);
		Intent results = Screens.nextStarted(run);
		assertEquals(TestResultsView.class.getName(), results.getComponent().getClassName());
		assertEquals("autoresult", results.getStringExtra("mmiTest"));
		assertEquals(nv, written());
		Screens.press(run, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(nv, written());
		assertTrue(run.isFinishing());
	}

	@Test
	public void hiddenPickerRunsOneTestUnrecordedAndReopensUntilCancelled() {
		AutoTests run = start();
		// Three DPAD_DOWN presses followed by two MENU presses open the hidden test picker.
		for (int key : new int[] {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_MENU}) {
			Screens.press(run, key);
		}
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] names = shadowOf(list).getItems();
		assertEquals("Pick a Test...", shadowOf(list).getTitle().toString());
		assertEquals(24, names.length);
		for (int i = 0; i < 24; i++) {
			// The picker lists all 24 PDTest.testCase classes by simple name, in order.
			assertEquals(PDTest.testCase[i].getSimpleName(), names[i].toString());
		}
		shadowOf(list).clickOnItem(5);
		Intent lcd = Screens.nextStarted(run);
		assertEquals(LCDTest.class.getName(), lcd.getComponent().getClassName());

		// A test started from the picker records nothing: testMaps[0] stays empty and a new picker
		// opens.
		assertNull(hand(run, lcd, 3, 2));
		assertTrue(AutoTestBase.testMaps[0].isEmpty());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(list, again);
		assertTrue(again.isShowing());
		// Once the reopened picker is cancelled, the same LCD result is handled as a normal run
		// step. It is recorded and BacklightTest follows.
		again.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BacklightTest.class.getName(), hand(run, lcd, 3, 2).getComponent().getClassName());
		assertEquals("LCDTest", AutoTestBase.testMaps[0].get("test_case"));
	}

	@Test
	public void nvStringsHoldModeLettersUntestedAndHistoryButNotABackedOutResult() {
		AutoTests run = start();
		Screens.press(run, KeyEvent.KEYCODE_VOLUME_UP);
		Intent rtc = Screens.nextStarted(run);
		// Step 1 on RtcTest restarts RtcTest, and step 2 moves on to KeyTest. Both runs of RTC are
		// kept in the EFS history with their times.
		assertEquals(RtcTest.class.getName(), hand(run, rtc, 3, 1).getComponent().getClassName());
		Intent key = hand(run, rtc, 3, 2);
		assertEquals(KeyTest.class.getName(), key.getComponent().getClassName());
		String efs = AutoTestBase.getNVefs();
		assertTrue(efs, efs.matches("100000;A1\\d{14},1\\d{14};\n"));

		// Result -1 backs out of KeyTest without adding 'B' to mNVMap.
		Intent battery = hand(run, key, -1, 2);
		assertFalse(AutoTestBase.mNVMap.containsKey('B'));
		// Step 0 ends the run, so no further screen starts, and BatteryTest becomes the second
		// record.
		assertNull(hand(run, battery, 2, 0));
		assertEquals("BatteryTest", AutoTestBase.testMaps[1].get("test_case"));
		// In getNV every letter with no result reads 3 and F reads 0. getNVefs lists only A's
		// history and F.
		assertEquals("200000A1B3C3D3E3F0G3H3I3J3K3L3M3N3O3P3Q3R3S3T3U3V3W3X3Y3Z3"
				+ "a3b3c3d3e3f3g3h3i3j3k3l3m3n3o3p3q3r3s3t3u3v3w3x3y3z3", AutoTestBase.getNV());
		efs = AutoTestBase.getNVefs();
		assertTrue(efs, efs.matches("200000;A1\\d{14},1\\d{14};F0\\d{14};\n"));
	}
}
