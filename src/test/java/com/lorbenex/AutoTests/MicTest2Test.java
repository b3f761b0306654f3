/*
 * Tests the record-then-play microphone screen under Robolectric's paused main looper, where the
 * idle helper advances the clock. Setup collects every MediaPlayer created, clears the static
 * headset prompt, unplugs the headset and presses up once. After that press the screen records for
 * six seconds under a countdown, then loops the sample through a player in call mode. Two
 * MediaRecorder shadows make recording fail, either at start or at stop. The lifecycle tests pause
 * and restart the activity through the kept controller.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MicTest2Test {
	/**
	 * Filled by the create listener in start(), in creation order, so players.get(0) is the first
	 * player the screen made.
	 */
	final List<MediaPlayer> players = new ArrayList<>();
	ActivityController<MicTest2> controller;
	MicTest2 screen;

	/** A microphone that cannot record. */
	@Implements(MediaRecorder.class)
	public static class ShadowDeadMic extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new IllegalStateException("no microphone");
		}
	}

	/** A microphone that has given no data yet, so stopping it fails. */
	@Implements(MediaRecorder.class)
	public static class ShadowEmptyMic extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	@Before
	public void start() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// A static field survives between tests, so it is cleared here to keep a prompt from an
		// earlier test out of this one.
		MicTest2.headsetPrompt = null;
		Screens.plug(0);
		controller = Robolectric.buildActivity(MicTest2.class).setup();
		screen = controller.get();
		// One second of looper time passes before the first up press, which starts the recording.
		idle(1);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		// Runs whatever the up press posted without moving the clock, so the recorder is already
		// started when each test begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Advances the main looper clock by whole seconds and runs every task that falls due within
	 * that span.
	 */
	void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void upRecordsSixSecondsUnderACountdownThenLoopsItAndUpStopsAndDeletesIt() {
		ShadowMediaRecorder mic = shadowOf(screen.mRecorder);
		File sample = new File(mic.getOutputPath());
		// The player shadow needs media info registered for the sample path before the screen
		// prepares it. The clip is given a 6000 ms length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
		assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
		// Right after the start the countdown reads 5s. Five more seconds bring it to 0s, and
		// still no player exists.
		assertEquals(screen.getString(R.string.timing) + "5s", Screens.text(screen, R.id.Timing));
		idle(5);
		assertEquals(screen.getString(R.string.timing) + "0s", Screens.text(screen, R.id.Timing));
		assertTrue(players.isEmpty());

		// The sixth second ends the recording. The recorder is released, and one looping player
		// starts on the same file in call mode.
		idle(1);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, mic.getState());
		assertTrue(Screens.shown(screen, R.id.Play));
		ShadowMediaPlayer playback = shadowOf(players.get(0));
		assertEquals(DataSource.toDataSource(sample.getAbsolutePath()), playback.getDataSource());
		assertEquals(State.STARTED, playback.getState());
		assertTrue(players.get(0).isLooping());
		assertEquals(AudioManager.MODE_IN_CALL, screen.getSystemService(AudioManager.class).getMode());

		// Up during playback ends the player and deletes the sample file. Up pressed again one
		// second later closes the screen with result code 3 and step 2.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(Screens.shown(screen, R.id.TestFinished));
		assertEquals(State.END, playback.getState());
		assertFalse(sample.exists());
		idle(1);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	@Config(shadows = ShadowDeadMic.class)
	public void aMicThatCannotRecordPlaysNothingAndFails() {
		idle(6);
		// The check accepts either no player at all or a player that is not playing.
		assertTrue(players.isEmpty() || !players.get(0).isPlaying());
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		idle(1);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	/**
	 * The first recording starts at 1 s, so its six-second end falls at 7 s. The rerun starts at 3
	 * s, and the check lands at 7 s. The new recorder still recording there shows the first run's
	 * timer no longer stops it.
	 */
	@Test
	public void leavingWhileRecordingThenStartingAgainRecordsTheFullSixSeconds() {
		idle(2);
		controller.pause().stop().restart().resume();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		ShadowMediaRecorder mic = shadowOf(screen.mRecorder);
		idle(4);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
	}

	/**
	 * The first run reaches playback. After the restart, the rerun is stopped by up three seconds
	 * into recording. Three more seconds pass without the Play view, and the final up gives result
	 * code 4.
	 */
	@Test
	public void aRerunStoppedBeforePlaybackShowsNoPlaybackAndFails() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(screen.mRecorder).getOutputPath()), new ShadowMediaPlayer.MediaInfo(6000, 0));
		idle(6);
		assertTrue(players.get(0).isPlaying());
		controller.pause().stop().restart().resume();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		idle(3);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		idle(3);
		assertFalse(Screens.shown(screen, R.id.Play));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(screen));
	}

	/**
	 * Stop throws in this shadow. Leaving must still clear mRecorder and delete the sample file.
	 */
	@Test
	@Config(shadows = ShadowEmptyMic.class)
	public void leavingRightAfterRecordingBeginsReleasesTheMicAndDeletesTheSample() {
		File sample = new File(shadowOf(screen.mRecorder).getOutputPath());
		controller.pause().stop();
		assertNull(screen.mRecorder);
		assertFalse(sample.exists());
	}
}
