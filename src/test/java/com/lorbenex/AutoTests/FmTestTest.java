/*
 * Tests the FM screen, with the station list set through the fm.stations system property and the
 * headset state through AutoTests.isHeadsetInserted or a plug event. FM is powered on and off in
 * threads named setPowerOnThread and setPowerOffThread, so each test joins them by name before
 * checking what follows. Volume up tunes to the next station, then ends the test, then passes.
 * Without a headset, up asks for one instead.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FmTestTest {
	/** Waits a little for the thread FmTest starts to power FM on or off. */
	private static void join(String name) throws InterruptedException {
		// Finds the thread by name among the live threads. If it has not started or has already
		// ended, nothing waits, and each join gives up after two seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name)) {
				thread.join(2000);
			}
		}
	}

	private static boolean fmOn(FmTest screen) {
		// Reads the screen's private mFmManager by reflection to ask whether FM is on.
		return ReflectionHelpers.<FmManager>getField(screen, "mFmManager").isFmOn();
	}

	@Test
	public void startedOnItsOwnWithAHeadsetVolumeUpTunesToTheNextStationThenFinishesAndPasses() throws Exception {
		// The static flag is reset to false, so only the plug call tells the screen a headset is
		// present. With stations 98.1 and 91.5, tuning moves to 91.5.
		AutoTests.isHeadsetInserted = false;
		Screens.plug(1);
		ShadowSystemProperties.override("fm.stations", "98.1,91.5");
		FmTest screen = Robolectric.buildActivity(FmTest.class).setup().get();
		join("setPowerOnThread");

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		// The tuning text is set by posted work, so the main looper is drained before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tuning... 91.5MHZ", Screens.text(screen, R.id.tuning));
		assertEquals("Headset plugged in", Screens.text(screen, R.id.tx_headset_state));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		// The second up powers FM off on a background thread, and fmOn is checked only after that
		// thread is joined.
		join("setPowerOffThread");
		assertTrue(Screens.shown(screen, R.id.fmtestfinished));
		assertFalse(fmOn(screen));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void stoppedAndRestartedItPowersFmOnAgainAndUpStillTunes() throws Exception {
		AutoTests.isHeadsetInserted = true;
		ShadowSystemProperties.override("fm.stations", "91.5");
		ActivityController<FmTest> controller = Robolectric.buildActivity(FmTest.class).setup();
		join("setPowerOnThread");
		// Stopping powers FM off and restarting powers it on again, each on its own thread, so
		// each thread is joined before the next step.
		controller.pause().stop();
		join("setPowerOffThread");
		controller.restart().start().resume();
		join("setPowerOnThread");

		Screens.press(controller.get(), KeyEvent.KEYCODE_VOLUME_UP);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tuning... 91.5MHZ", Screens.text(controller.get(), R.id.tuning));
	}

	@Test
	public void withoutAHeadsetVolumeUpAsksForOneAndStaysOnTheFirstStage() throws Exception {
		AutoTests.isHeadsetInserted = false;
		ShadowSystemProperties.override("fm.stations", "91.5");
		FmTest screen = Robolectric.buildActivity(FmTest.class).setup().get();
		join("setPowerOnThread");

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		// Without a headset, up opens a dialog asking for one and offers the skip option, and the
		// screen stays open.
		assertEquals("Please plug in a headset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(Screens.shown(screen, R.id.SkipTest));
		assertFalse(screen.isFinishing());
	}
}
