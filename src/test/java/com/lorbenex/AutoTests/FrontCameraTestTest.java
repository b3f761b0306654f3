/*
 * Tests the front camera screen through shared helpers in CameraTestTest, whose Cameras shadow is
 * installed for this class. startPreview brings up the preview on the given view; the third
 * argument is true in the test where the camera must fail to open. capture takes a picture. The
 * tests check the opened camera and preview, two captures in a row, and the 3 or 4 result with
 * step 2.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTestTest.Cameras.class)
public class FrontCameraTestTest {
	@Test
	public void upOpensTheFrontCameraPreviewAndCaptureTakesAPictureThenUpPasses() {
		FrontCameraTest activity = Robolectric.buildActivity(FrontCameraTest.class).setup().get();
		Camera camera = CameraTestTest.startPreview(activity, R.id.frontcamera_preview, false);

		// The screen opens camera id 1, and its preview is running and shown.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(Screens.shown(activity, R.id.frontcamera_preview));
		CameraTestTest.capture(activity, camera);
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}

	@Test
	public void aSecondPictureCanBeTakenAfterTheFirst() {
		FrontCameraTest activity = Robolectric.buildActivity(FrontCameraTest.class).setup().get();
		Camera camera = CameraTestTest.startPreview(activity, R.id.frontcamera_preview, false);

		// A second capture straight after the first must also work, so the screen has to leave the
		// camera ready for another picture.
		CameraTestTest.capture(activity, camera);
		CameraTestTest.capture(activity, camera);
	}

	@Test
	public void aCameraThatFailsToOpenShowsTheFailureAndUpReturns4() {
		FrontCameraTest activity = Robolectric.buildActivity(FrontCameraTest.class).setup().get();
		CameraTestTest.startPreview(activity, R.id.frontcamera_preview, true);

		// A failed open shows the failure text in the finished view, and up then reports 4.
		assertEquals("Front camera test failed", Screens.text(activity, R.id.frontcameratestfinished));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}
}
