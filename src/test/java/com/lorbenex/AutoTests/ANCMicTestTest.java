package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicTestTest.ShadowSpeaker.class)
public class ANCMicTestTest {
	ANCMicTest screen;

	@Before
	public void start() {
		MicTestTest.speak();
		screen = Robolectric.buildActivity(ANCMicTest.class).setup().get();
	}

	@After
	public void stop() throws InterruptedException {
		if (MicTestTest.echo != null) {
			screen.exit_loop = true;
			MicTestTest.echo.join(5000);
		}
	}

	@Test
	public void upEchoesTheUplinkMicAndUpAfterTwoSecondsFinishes() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(MicTestTest.echoed());
		assertEquals(MediaRecorder.AudioSource.VOICE_UPLINK, MicTestTest.micSource);
		assertTrue(Screens.shown(screen, R.id.AudioOut));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Screens.shown(screen, R.id.TestFinished));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.TestFinished));
		assertTrue(MicTestTest.echoEnds());

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(screen.isFinishing());
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void backIsIgnoredForHalfASecondThenGoesBack() {
		Screens.assertDebouncedBack(screen);
		assertEquals(-1, Screens.resultCode(screen));
	}
}
