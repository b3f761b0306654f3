/*
 * Exercises the ANC mic screen under Robolectric, reusing MicTestTest's speaker shadow and its
 * echo-thread probes. start calls MicTestTest.speak and then builds the activity. stop ends any
 * echo thread still running by setting the screen's exit_loop flag and joining the thread. The
 * tests cover four cases: the volume-up flow through to a finished result, pausing and restarting
 * around the echo, a mic that cannot record, and the debounced back key.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicTestTest.ShadowSpeaker.class)
public class ANCMicTestTest {
	ActivityController<ANCMicTest> controller;
	ANCMicTest screen;

	@Before
	public void start() {
		MicTestTest.speak();
		controller = Robolectric.buildActivity(ANCMicTest.class).setup();
		screen = controller.get();
	}

	@After
	public void stop() throws InterruptedException {
		if (MicTestTest.echo != null) {
			// The echo loop watches this flag, so it is set before joining; the 5000 ms bound
			// keeps a thread that never ends from hanging the suite.
			screen.exit_loop = true;
			MicTestTest.echo.join(5000);
		}
	}

	@Test
	public void upEchoesTheUplinkMicAndUpAfterTwoSecondsFinishes() throws Exception {
		// One second of main-looper time passes before the first up press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		// The first up press starts the echo, and the mic must be opened with the VOICE_UPLINK
		// source.
		assertTrue(MicTestTest.echoed());
		assertEquals(MediaRecorder.AudioSource.VOICE_UPLINK, MicTestTest.micSource);
		assertTrue(Screens.shown(screen, R.id.AudioOut));

		// This second up press comes before two seconds have passed and must not finish the test;
		// after idling the looper 2 s, the next press shows TestFinished and ends the echo.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Screens.shown(screen, R.id.TestFinished));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.TestFinished));
		assertTrue(MicTestTest.echoEnds());

		// The closing up press comes one second later and finishes the activity with step 2.
		Screens.idle(1000);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(screen.isFinishing());
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void leavingStopsTheEchoAndAfterReturningUpStartsItAgain() throws Exception {
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(MicTestTest.echoed());
		// Pausing and stopping must end the echo thread; speak is called again before the restart
		// so that echoed can detect the second run.
		controller.pause().stop();
		assertTrue(MicTestTest.echoEnds());
		MicTestTest.speak();
		controller.restart().resume();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(MicTestTest.echoed());
	}

	@Test
	@Config(shadows = MicTestTest.ShadowDeafMic.class)
	public void aMicThatCannotRecordEndsTheEchoThread() throws Exception {
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(MicTestTest.echoed());
		assertTrue(MicTestTest.echoEnds());
	}

	@Test
	public void backIsIgnoredForHalfASecondThenGoesBack() {
		Screens.assertDebouncedBack(screen);
		assertEquals(Activity.RESULT_OK, Screens.resultCode(screen));
	}
}
