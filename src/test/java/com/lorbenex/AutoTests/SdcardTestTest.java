/*
 * Checks the SD card screen against a temporary folder presented as a mounted SD volume. The
 * Volumes shadow answers StorageManager.getVolumes from a static list, which start() fills before
 * each screen is built, so the screen finds the folder there; leaving the list empty gives the
 * no-card case. The tests cover a write and read-back of 256 bytes that passes, a write that fails
 * because the file links to /dev/full, and no card at all. Each ends with volume up returning 3 or
 * 4 with step 2.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdcardTestTest.Volumes.class)
public class SdcardTestTest {
	/** The storage volumes, which Robolectric's StorageManager cannot list. */
	@Implements(StorageManager.class)
	public static class Volumes extends ShadowStorageManager {
		/**
		 * Static, so one list is shared by every test in the class. Each test must clear it before
		 * building the screen, or a volume from an earlier test stays listed.
		 */
		static final List<VolumeInfo> volumes = new ArrayList<>();

		@Implementation
		protected List<VolumeInfo> getVolumes() {
			return volumes;
		}
	}

	@Rule
	public TemporaryFolder card = new TemporaryFolder();

	/** Lists the temporary folder as a mounted SD card and starts the screen. */
	private SdcardTest start() {
		// A public volume on a disk flagged as SD. Its path points at the temporary folder, and
		// its mounted state is what the screen sees as a present card.
		VolumeInfo sd = new VolumeInfo("public:179,1", VolumeInfo.TYPE_PUBLIC,
				new DiskInfo("disk:179,0", DiskInfo.FLAG_SD), null);
		sd.path = card.getRoot().getPath();
		sd.state = VolumeInfo.STATE_MOUNTED;
		Volumes.volumes.clear();
		Volumes.volumes.add(sd);
		return Robolectric.buildActivity(SdcardTest.class).setup().get();
	}

	@Test
	public void upWritesAndReadsBackTheCardAndShowsPassedThenUpPasses() throws Exception {
		SdcardTest activity = start();
		assertEquals("SD card detected", Screens.text(activity, R.id.sdcardstatus));

		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		// Idling runs what the press posted to the main looper, so the file is complete before it
		// is read here.
		shadowOf(Looper.getMainLooper()).idle();
		// The expected file holds each byte value 0 through 255 once, in order.
		byte[] bytes = new byte[256];
		for (int i = 0; i < 256; i++) {
			bytes[i] = (byte) i;
		}
		File written = new File(card.getRoot(), "sdcard.txt");
		assertArrayEquals(bytes, Files.readAllBytes(written.toPath()));
		// Up before the two seconds below have passed does not finish the screen.
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(activity.isFinishing());

		// After two seconds the pass layout is shown and the written file has been deleted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(Screens.shown(activity, R.id.layout4));
		assertFalse(written.exists());
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}

	@Test
	public void aFullCardShowsTheErrorThenUpReturns4() throws Exception {
		// Writing through this symbolic link to /dev/full fails with no space left, so the screen
		// reports a read/write failure. The test therefore needs a host that has /dev/full.
		Files.createSymbolicLink(new File(card.getRoot(), "sdcard.txt").toPath(), new File("/dev/full").toPath());
		SdcardTest activity = start();

		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("SD card read/write failed", Screens.text(activity, R.id.WRdata));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}

	@Test
	public void withNoCardItShowsNoCardAndUpReturns4() {
		// No volume is listed at all, so the screen finds no card.
		Volumes.volumes.clear();
		SdcardTest activity = Robolectric.buildActivity(SdcardTest.class).setup().get();

		assertEquals("No SD card detected", Screens.text(activity, R.id.sdcardstatus));
		assertTrue(Screens.shown(activity, R.id.sdcardstatus));
		Screens.press(activity, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(activity));
		assertEquals(2, Screens.step(activity));
	}
}
