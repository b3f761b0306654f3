/*
 * Tests the headset-mic echo screen. It reuses MicTestTest's speaker shadow and static latch, so
 * speak() must run before each screen opens. start() plugs the headset in or not, opens the
 * screen, waits one second and presses up until mic data is echoed. finish() then ends the echo
 * and returns from the screen. The result is expected to depend on the headset staying plugged in.
 * The @After method stops any echo thread left running.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicTestTest.ShadowSpeaker.class)
public class PhoneMicTestTest {
	ActivityController<PhoneMicTest> controller;
	PhoneMicTest screen;

	/** Plugs the headset in (1) or not (0), opens the screen and starts the echo. */
	void start(int headset) throws InterruptedException {
		MicTestTest.speak();
		// The prompt field is static, so a dialog from an earlier test is cleared before this
		// screen opens.
		PhoneMicTest.headsetPrompt = null;
		Screens.plug(headset);
		controller = Robolectric.buildActivity(PhoneMicTest.class).setup();
		screen = controller.get();
		// One second of looper time passes before up, the same delay MicTestTest uses before
		// starting the echo.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(MicTestTest.echoed());
	}

	/** The hook key, then up after 2 s ends the echo; up again returns. */
	void finish() throws InterruptedException {
		// The hook key comes first, then two seconds, then up. Only in this order does the up
		// press show the finished view.
		Screens.press(screen, KeyEvent.KEYCODE_HEADSETHOOK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.TestFinished));
		assertTrue(MicTestTest.echoEnds());
		Screens.idle(1000);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(2, Screens.step(screen));
	}

	@After
	public void stop() throws InterruptedException {
		if (MicTestTest.echo != null) {
			screen.exit_loop = true;
			MicTestTest.echo.join(5000);
		}
	}

	@Test
	public void upEchoesTheMicAndOnlyAfterTheHookKeyUpFinishesAndPassesWithAHeadset() throws Exception {
		start(1);
		assertEquals(MediaRecorder.AudioSource.MIC, MicTestTest.micSource);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Even after two seconds, up without the hook key shows only the mic-finished view, not
		// the final one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Screens.shown(screen, R.id.TestFinished));
		assertTrue(Screens.shown(screen, R.id.bTestFinishedMic));

		finish();
		assertEquals(3, Screens.resultCode(screen));
	}

	@Test
	public void withoutAHeadsetThePlugPromptShowsAndTheResultIsAFail() throws Exception {
		start(0);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Without a headset, a dialog titled with the plughp string is showing. Finishing the test
		// still ends with result code 4.
		assertEquals(screen.getString(R.string.plughp), shadowOf(prompt).getTitle().toString());

		finish();
		assertEquals(4, Screens.resultCode(screen));
	}

	@Test
	public void aHeadsetUnpluggedDuringTheEchoFails() throws Exception {
		start(1);
		Screens.plug(0);
		// Zero-length idling runs the pending unplug work, so the screen sees the headset gone
		// before finish().
		Screens.idle(0);
		finish();
		assertEquals(4, Screens.resultCode(screen));
	}

	@Test
	public void backDuringTheEchoEndsItWhenTheScreenCloses() throws Exception {
		start(1);
		// Back moves to step 1 at once. The echo thread only ends once the activity is paused,
		// stopped and destroyed.
		Screens.press(screen, KeyEvent.KEYCODE_BACK);
		assertEquals(1, Screens.step(screen));
		controller.pause().stop().destroy();
		assertTrue(MicTestTest.echoEnds());
	}

	@Test
	@Config(shadows = MicTestTest.ShadowDeafMic.class)
	public void aMicThatCannotRecordEndsTheEchoThread() throws Exception {
		// With the deaf mic, start(1) passes because the failed start counts the latch down. The
		// thread that tried to start then exits.
		start(1);
		assertTrue(MicTestTest.echoEnds());
	}
}
