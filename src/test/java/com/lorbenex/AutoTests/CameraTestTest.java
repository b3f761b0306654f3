/*
 * Tests the camera screen with a Camera shadow that can be set to fail on open and that keeps the
 * camera it last opened. startPreview resets that static state and presses up. It then calls
 * surfaceCreated on every callback registered with the preview's fake holder and emits a surface
 * change, and returns the opened camera. capture clicks the capture button before and after a
 * preview frame and checks that focusing and the picture happen only after the frame. The tests
 * cover a normal capture and pass, two captures in a row, and a camera that throws on open.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTestTest.Cameras.class)
public class CameraTestTest {
	/**
	 * Robolectric's camera, keeping the one last opened, or failing to open when broken; as on the device, a
	 * one-shot callback gets one frame and taking a picture stops the preview.
	 */
	@Implements(Camera.class)
	public static class Cameras extends ShadowCamera {
		/**
		 * Static so startPreview can read the camera the screen opened; it is cleared before each
		 * preview.
		 */
		static Camera opened;
		static boolean broken;

		@Implementation
		protected static Camera open() {
			// The no-argument open goes through open(0), so the broken check and recording apply
			// to both forms.
			return open(0);
		}

		@Implementation
		protected static Camera open(int id) {
			// When broken, open throws a RuntimeException.
			if (broken) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return opened = ShadowCamera.open(id);
		}

		@Implementation
		protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
			// Wraps the callback so it clears itself before running, giving one frame per
			// registration. A null callback is passed through unwrapped.
			super.setOneShotPreviewCallback(callback == null ? null : (data, camera) -> {
				super.setOneShotPreviewCallback(null);
				callback.onPreviewFrame(data, camera);
			});
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Stopping the preview first makes isPreviewing false after a picture. A second
			// capture therefore needs the screen to have restarted the preview.
			stopPreview();
			super.takePicture(shutter, raw, jpeg);
		}
	}

	/** Presses up on the started screen and runs the surface callbacks it registers; returns the camera opened, if any. */
	static Camera startPreview(Activity activity, int previewId, boolean broken) {
		Cameras.opened = null;
		Cameras.broken = broken;
		// One second of main-looper time passes before the up press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		ShadowSurfaceView.FakeSurfaceHolder holder =
				(ShadowSurfaceView.FakeSurfaceHolder) ((SurfaceView) activity.findViewById(previewId)).getHolder();
		// Each callback the screen registered on the holder gets surfaceCreated.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Reports a 480-wide, 640-high surface; the pass test still expects a 640x480 preview
		// size.
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 640);
		return Cameras.opened;
	}

	/** Capture does nothing before a frame of the running preview; after one it focuses and takes the picture. */
	static void capture(Activity activity, Camera camera) {
		activity.findViewById(R.id.button_capture).performClick();
		// The first click, made before any frame, must neither request autofocus nor stop the
		// preview.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
		assertTrue(shadowOf(camera).isPreviewing());
		// Delivers one frame to the preview callback. After a second of looper time, the next
		// click must request autofocus.
		shadowOf(camera).invokePreviewCallback(new byte[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(R.id.button_capture).performClick();
		// A successful focus result is expected to take the picture and disable the capture
		// button.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertFalse(activity.findViewById(R.id.button_capture).isEnabled());
	}

	@Test
	public void aSecondPictureCanBeTakenAfterTheFirst() {
		CameraTest activity = Robolectric.buildActivity(CameraTest.class).setup().get();
		Camera camera = startPreview(activity, R.id.camera_preview, false);

		capture(activity, camera);
		// The second capture passes only if the preview is running again and a fresh one-shot
		// frame is awaited.
		capture(activity, camera);
	}

	@Test
	public void upOpensTheBackCameraPreviewAt640x480AndCaptureTakesAPictureThenUpPasses() {
		CameraTest activity = Robolectric.buildActivity(CameraTest.class).setup().get();
		Camera camera = startPreview(activity, R.id.camera_preview, false);

		// Camera id 0 is the one the screen opens.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera).isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
		assertTrue(Screens.shown(activity, R.id.camera_preview));
		capture(activity, camera);
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}

	@Test
	public void aCameraThatFailsToOpenShowsTheFailureAndUpReturns4() {
		CameraTest activity = Robolectric.buildActivity(CameraTest.class).setup().get();
		// With the shadow set to fail, the screen shows "Camera test failed" and up returns code 4
		// with step 2.
		startPreview(activity, R.id.camera_preview, true);

		assertEquals("Camera test failed", Screens.text(activity, R.id.cameratestfinished));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}
}
