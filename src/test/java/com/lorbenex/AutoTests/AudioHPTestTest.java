/*
 * Checks the headset playback screen under Robolectric with a faked clip and a faked headset
 * state. clip registers a 3000 ms media entry for the CLIP source shared with AudioSpeakerTestTest
 * and records every MediaPlayer the screen creates, so a test can inspect its shadow. It also
 * clears the static headsetPrompt. start sets the headset state, builds the activity and idles the
 * main looper one second before any key is pressed.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AudioHPTestTest {
	final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void clip() {
		ShadowMediaPlayer.addMediaInfo(AudioSpeakerTestTest.CLIP, new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// headsetPrompt is static, so it outlives each test; clearing it keeps a dialog from one
		// test out of the next.
		AudioHPTest.headsetPrompt = null;
	}

	AudioHPTest start(int headset) {
		Screens.plug(headset);
		AudioHPTest screen = Robolectric.buildActivity(AudioHPTest.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return screen;
	}

	@Test
	public void withAHeadsetInUpLoopsTheClipAndUpAgainStopsItAndPasses() {
		AudioHPTest screen = start(1);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		// players.get(0) is the first player created since this test registered its listener, i.e.
		// the screen's clip player.
		ShadowMediaPlayer clip = shadowOf(players.get(0));
		assertEquals(AudioSpeakerTestTest.CLIP, clip.getDataSource());
		assertEquals(State.STARTED, clip.getState());
		assertTrue(players.get(0).isLooping());
		// With a headset in, no plug prompt may appear.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The second up press must release the player (END state) and report pass code 3 with step
		// 2.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(State.END, clip.getState());
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void withoutAHeadsetThePlugPromptShowsAndPluggingOneClosesItAndCounts() {
		AudioHPTest screen = start(0);
		// With no headset, up shows the plug prompt titled with R.string.plughp instead of
		// playing.
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(screen.getString(R.string.plughp), shadowOf(prompt).getTitle().toString());

		// A sticky headset-plug broadcast with state 1 reports a plug-in; idling the main looper
		// delivers it so the prompt is dismissed before the check.
		screen.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prompt.isShowing());
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
	}

	@Test
	public void aRerunAfterTheHeadsetIsUnpluggedFails() {
		Screens.plug(1);
		ActivityController<AudioHPTest> controller = Robolectric.buildActivity(AudioHPTest.class).setup();
		Screens.press(controller.get(), KeyEvent.KEYCODE_VOLUME_UP);
		// The same activity is stopped, the headset is unplugged, and it is restarted, so the
		// rerun sees no headset; its two up presses must end with fail code 4.
		controller.pause().stop();
		Screens.plug(0);
		controller.restart().resume();
		Screens.press(controller.get(), KeyEvent.KEYCODE_VOLUME_UP);
		Screens.press(controller.get(), KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(controller.get()));
	}
}
