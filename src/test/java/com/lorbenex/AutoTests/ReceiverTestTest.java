/*
 * Tests the earpiece playback screen. Up plays AudioSpeakerTestTest's clip in call mode at maximum
 * voice-call volume. Up after two seconds stops playback, restores normal mode and shows the
 * finished view. Another up then returns from the screen. Setup gives the clip a 3000 ms length
 * for the player shadow, collects every MediaPlayer created and marks the headset unplugged.
 * Leaving mid-playback must also stop the clip and end call mode.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTestTest {
	final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void clip() {
		// The player shadow needs media info for the clip before the screen can prepare it. It is
		// given a 3000 ms length here.
		ShadowMediaPlayer.addMediaInfo(AudioSpeakerTestTest.CLIP, new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Static headset state is reset so a value from an earlier test does not change this one.
		AutoTestBase.isHeadsetInserted = false;
	}

	@Test
	public void upPlaysTheClipInCallModeAtFullCallVolumeAndUpAfterTwoSecondsFinishes() {
		ReceiverTest screen = Robolectric.buildActivity(ReceiverTest.class).setup().get();
		AudioManager audio = screen.getSystemService(AudioManager.class);
		// Voice-call volume is set to 1 first, so the check at maximum shows the screen raised it
		// itself.
		audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 1, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		ShadowMediaPlayer clip = shadowOf(players.get(0));
		assertEquals(AudioSpeakerTestTest.CLIP, clip.getDataSource());
		assertEquals(State.STARTED, clip.getState());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));

		// Up right after playback starts leaves the clip playing. Up after two seconds ends it,
		// and the screen stays open on the finished view.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(State.STARTED, clip.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(State.END, clip.getState());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(Screens.shown(screen, R.id.TestFinished));
		assertFalse(screen.isFinishing());

		// One second later, up closes the screen with result code 3 and step 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void leavingWhileTheClipPlaysStopsItAndEndsCallMode() {
		ActivityController<ReceiverTest> controller = Robolectric.buildActivity(ReceiverTest.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(controller.get(), KeyEvent.KEYCODE_VOLUME_UP);
		// Pausing and stopping mid-playback ends the player and sets the audio mode back to
		// normal.
		controller.pause().stop();
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(AudioManager.MODE_NORMAL, controller.get().getSystemService(AudioManager.class).getMode());
	}

	@Test
	public void backIsIgnoredForHalfASecondThenGoesBack() {
		ReceiverTest screen = Robolectric.buildActivity(ReceiverTest.class).setup().get();
		// Back is ignored within half a second, then it takes effect with result code -1.
		Screens.assertDebouncedBack(screen);
		assertEquals(-1, Screens.resultCode(screen));
	}
}
