/*
 * Checks the speaker playback screen with a faked clip and headset state. clip registers a 3000 ms
 * entry for CLIP, collects each MediaPlayer created, and clears the static headsetPrompt between
 * tests. start sets the headset state, builds the activity and idles one second. One test runs the
 * pass path with music volume 14. The other shows the unplug prompt while a headset is in and
 * closes it by broadcasting an unplug.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioSpeakerTestTest {
	/**
	 * Built from the app's android.resource URI and the raw clip id; it must equal the source the
	 * screen gives MediaPlayer, so the shadow player finds the registered media info.
	 */
	static final DataSource CLIP = DataSource.toDataSource("android.resource://com.lorbenex.AutoTests/" + R.raw.lr_ch);
	final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void clip() {
		ShadowMediaPlayer.addMediaInfo(CLIP, new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// headsetPrompt is static on the screen class, so it is reset here to keep tests
		// independent.
		AudioSpeakerTest.headsetPrompt = null;
	}

	AudioSpeakerTest start(int headset) {
		Screens.plug(headset);
		AudioSpeakerTest screen = Robolectric.buildActivity(AudioSpeakerTest.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return screen;
	}

	@Test
	public void upLoopsTheClipAtMusicVolume14AndUpAgainStopsItAndPasses() {
		AudioSpeakerTest screen = start(0);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		ShadowMediaPlayer clip = shadowOf(players.get(0));
		assertEquals(CLIP, clip.getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, clip.getState());
		assertTrue(players.get(0).isLooping());
		// Playback must have raised STREAM_MUSIC to 14 by the time the first up press returns.
		assertEquals(14, screen.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(Screens.shown(screen, R.id.layout2));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The second up press must release the player and report pass code 3 with step 2.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(ShadowMediaPlayer.State.END, clip.getState());
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void aHeadsetInBringsTheUnplugPromptAndUnpluggingClosesIt() {
		AudioSpeakerTest screen = start(1);
		// With a headset in, up brings a prompt titled with R.string.unplughp_1 instead of
		// playing.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(screen.getString(R.string.unplughp_1), shadowOf(prompt).getTitle().toString());

		// State 0 in the sticky headset broadcast reports an unplug; idling lets the screen's
		// receiver close the prompt.
		screen.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
	}
}
