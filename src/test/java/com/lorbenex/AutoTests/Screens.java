package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** What the screen tests share: key presses, the started activities and the result handed back. */
final class Screens {
	private Screens() {
	}

	/** Presses and releases a key, as the device's key dispatch does. */
	static void press(Activity activity, int keyCode) {
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	static int resultCode(Activity activity) {
		return shadowOf(activity).getResultCode();
	}

	/** The AutoTestStep extra of the result, 0 when there is none. */
	static int step(Activity activity) {
		Intent data = shadowOf(activity).getResultIntent();
		return data == null ? 0 : data.getIntExtra("AutoTestStep", 0);
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).isShown();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A headset plugged in (1) or out (0), as the sticky HEADSET_PLUG broadcast tells the screens. */
	static void plug(int state) {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
	}

	/** Lets the main looper's clock run on, firing what is due. */
	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Back within the screen's first half second is ignored; after it, back leaves with step 1. */
	static void assertDebouncedBack(Activity activity) {
		press(activity, KeyEvent.KEYCODE_BACK);
		assertFalse(activity.isFinishing());
		idle(1000);
		press(activity, KeyEvent.KEYCODE_BACK);
		assertEquals(1, step(activity));
	}
}
