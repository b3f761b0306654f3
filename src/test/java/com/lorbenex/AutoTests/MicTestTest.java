/*
 * Tests the loudspeaker echo screen, where a background thread reads the mic and writes to an
 * AudioTrack. A fake mic fills each read with the VOICE marker. The speaker shadow counts the
 * heard latch down when a write starts with that marker, so echoed() can wait for real mic data to
 * reach the speaker. The echo field holds the reading thread. echoEnds() and the @After method
 * join it, so no echo loop outlives its test. PhoneMicTestTest reuses speak, echoed, echoEnds and
 * both shadows.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicTestTest.ShadowSpeaker.class)
public class MicTestTest {
	/**
	 * The marker the fake mic writes into every sample, so the speaker shadow can tell mic data
	 * from any other write.
	 */
	static final short VOICE = 1234;
	/** Counted down when the mic's VOICE reaches a track; the echo thread is the mic's reader. */
	static volatile CountDownLatch heard;
	static volatile Thread echo;
	/**
	 * The audio source of the last AudioRecord the screen built, captured by the source provider.
	 */
	static volatile int micSource;
	ActivityController<MicTest> controller;
	MicTest screen;

	/** The loudspeaker: the echo loops write 16-bit slices, which Robolectric's shadow drops. */
	@Implements(AudioTrack.class)
	public static class ShadowSpeaker extends ShadowAudioTrack {
		/**
		 * Only the first sample of the slice is checked. Returning size makes the writer see the
		 * whole slice as written.
		 */
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			if (data[offset] == VOICE) {
				heard.countDown();
			}
			return size;
		}
	}

	/** A mic that cannot start recording; the echo thread counts heard down on each attempt. */
	@Implements(AudioRecord.class)
	public static class ShadowDeafMic {
		/**
		 * Returns a fixed 640 as the minimum buffer size.
		 */
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return 640;
		}

		/**
		 * Records the calling thread and counts down before failing with -1. A test can therefore
		 * wait for the attempt and then join that thread.
		 */
		@Implementation
		protected int native_start(int event, int session) {
			echo = Thread.currentThread();
			heard.countDown();
			return -1;
		}
	}

	/** A mic that hears VOICE. */
	static void speak() {
		// A latch cannot be reset, so each call makes a new one. Echo is cleared so the @After
		// join only waits on a thread from this run.
		heard = new CountDownLatch(1);
		echo = null;
		ShadowAudioRecord.setSourceProvider(record -> {
			micSource = record.getAudioSource();
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
					echo = Thread.currentThread();
					// Fills exactly the requested range and reports it all as read, so every write
					// that follows starts with VOICE.
					Arrays.fill(data, offset, offset + size, VOICE);
					return size;
				}
			};
		});
	}

	static boolean echoed() throws InterruptedException {
		// Waits up to five seconds and returns false if no VOICE write arrived.
		return heard.await(5, TimeUnit.SECONDS);
	}

	/**
	 * Echo must be non-null here. After echoed() returns true it always is, since a reader or
	 * start attempt sets echo before the latch drops. The method returns whether the thread exited
	 * within five seconds.
	 */
	static boolean echoEnds() throws InterruptedException {
		echo.join(5000);
		return !echo.isAlive();
	}

	@Before
	public void start() {
		speak();
		AutoTestBase.isHeadsetInserted = false;
		controller = Robolectric.buildActivity(MicTest.class).setup();
		screen = controller.get();
	}

	@After
	public void stop() throws InterruptedException {
		// Setting exit_loop and joining stops a still-running echo thread before the next test
		// replaces the latch it counts down.
		if (echo != null) {
			screen.exit_loop = true;
			echo.join(5000);
		}
	}

	@Test
	public void upEchoesTheMicThroughTheLoudspeakerAndUpAfterTwoSecondsFinishes() throws Exception {
		// One second of looper time passes before up starts the echo.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		AudioManager audio = screen.getSystemService(AudioManager.class);
		assertTrue(audio.isSpeakerphoneOn());
		// The screen is expected to have turned the speakerphone on and set the music stream to
		// 15.
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(echoed());
		assertEquals(MediaRecorder.AudioSource.MIC, micSource);

		// Up pressed right after the echo starts does not finish the test. Up after two more
		// seconds does, and the echo thread exits.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Screens.shown(screen, R.id.TestFinished));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.TestFinished));
		assertTrue(echoEnds());

		// One second passes before the last up, which returns result code 3 and step 2.
		Screens.idle(1000);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void leavingStopsTheEchoAndAfterReturningUpStartsItAgain() throws Exception {
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(echoed());
		controller.pause().stop();
		assertTrue(echoEnds());
		// The first run counted the latch down already, so speak() must re-arm it before the
		// restart. Otherwise echoed() would pass without a new echo.
		speak();
		controller.restart().resume();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(echoed());
	}

	@Test
	@Config(shadows = ShadowDeafMic.class)
	public void aMicThatCannotRecordEndsTheEchoThread() throws Exception {
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(echoed());
		assertTrue(echoEnds());
	}

	@Test
	public void downIsIgnoredForHalfASecondThenSkips() {
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
		// The first down press, made within half a second of the screen opening, is ignored and
		// the activity keeps running. After 500 ms a second down skips with result code 2 and step
		// 2.
		assertFalse(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}
}
