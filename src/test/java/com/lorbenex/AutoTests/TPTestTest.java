/*
 * Checks the touch panel test. TPTest starts TPTestActivity, and touch() drives that panel with
 * synthetic touch events before handing its result back to TPTest with receiveResult. Touching
 * every 10-pixel step of the screen finishes the panel by itself, and TPTest then shows the
 * finished view. Touching only a corner leaves the panel open until volume up, after which TPTest
 * shows the failed view. Volume up on TPTest then returns 3 or 4 with step 2.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TPTestTest {
	/**
	 * Opens TPTestActivity by volume-up, sweeps a finger over its whole screen or only a corner (then
	 * leaves with volume-up), and hands what TPTestActivity returned back to TPTest.
	 */
	private static void touch(TPTest tpTest, boolean wholeScreen) {
		Screens.press(tpTest, KeyEvent.KEYCODE_VOLUME_UP);
		Intent opened = Screens.nextStarted(tpTest);
		assertEquals(TPTestActivity.class.getName(), opened.getComponent().getClassName());
		// The panel is built from the very intent TPTest started, so it gets the same extras.
		TPTestActivity panel = Robolectric.buildActivity(TPTestActivity.class, opened).setup().get();
		// The content view's first child is the view that receives the touches.
		View view = ((ViewGroup) panel.findViewById(android.R.id.content)).getChildAt(0);
		int action = MotionEvent.ACTION_DOWN;
		// Down, then moves row by row 10 px apart until the panel finishes.
		int right = wholeScreen ? view.getWidth() : 10, bottom = wholeScreen ? view.getHeight() : 10;
		// Points start at 5 and step by 10, so each sits in the middle of a 10-pixel cell. With a
		// corner only, right and bottom are 10, so just (5,5) is sent, as the single DOWN. The
		// outer loop stops once the panel finishes, so a finished panel gets at most the rest of
		// the current row.
		for (int y = 5; y < bottom && !panel.isFinishing(); y += 10) {
			for (int x = 5; x < right; x += 10) {
				// Down time and event time are equal; only the very first event is ACTION_DOWN and
				// all later ones are moves.
				long now = SystemClock.uptimeMillis();
				view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
				action = MotionEvent.ACTION_MOVE;
			}
		}
		if (!wholeScreen) {
			assertFalse(panel.isFinishing());
			Screens.press(panel, KeyEvent.KEYCODE_VOLUME_UP);
		}
		assertTrue(panel.isFinishing());
		// Gives TPTest the panel's result code and intent, as the platform would on return.
		shadowOf(tpTest).receiveResult(opened, Screens.resultCode(panel), shadowOf(panel).getResultIntent());
	}

	@Test
	public void touchingEveryCellPassesTheTest() {
		TPTest tpTest = Robolectric.buildActivity(TPTest.class).setup().get();

		touch(tpTest, true);
		assertTrue(Screens.shown(tpTest, R.id.tptestfinished));
		assertFalse(Screens.shown(tpTest, R.id.tptestfailed));

		Screens.press(tpTest, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(tpTest));
		assertEquals(2, Screens.step(tpTest));
	}

	@Test
	public void leavingWithPartOfTheGridUntouchedFailsTheTest() {
		TPTest tpTest = Robolectric.buildActivity(TPTest.class).setup().get();

		touch(tpTest, false);
		assertTrue(Screens.shown(tpTest, R.id.tptestfailed));
		assertFalse(Screens.shown(tpTest, R.id.tptestfinished));

		Screens.press(tpTest, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(tpTest));
		assertEquals(2, Screens.step(tpTest));
	}
}
