/*
 * Tests the GPS screen with a LocationManager shadow that keeps GpsStatus listeners in a list and
 * hands out whatever status a test stores, so a test can call the listener itself. startedSearch
 * presses volume up and checks the five-minute countdown has begun. The tests then report two
 * satellites, let five minutes run out, or leave and restart midway. A pass ends with 3 and a
 * failure with 4, both with step 2.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GPSTestTest.ShadowGpsStatusLocationManager.class)
public class GPSTestTest {
	/** Robolectric refuses the GpsStatus calls on SDK 35; this one keeps the listeners and hands out a status. */
	@Implements(LocationManager.class)
	public static class ShadowGpsStatusLocationManager extends ShadowLocationManager {
		/**
		 * Listeners in the order they were added; the tests expect exactly one and use index 0.
		 */
		final List<GpsStatus.Listener> gpsListeners = new ArrayList<>();
		/**
		 * Status handed out by getGpsStatus; it is null until a test sets it.
		 */
		GpsStatus status;

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return gpsListeners.add(listener);
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			gpsListeners.remove(listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus unused) {
			// Ignores the argument and returns the stored status.
			return status;
		}
	}

	/**
	 * Builds the screen, presses up and drains the looper, so the countdown text already reads
	 * 5m0s.
	 */
	private GPSTest startedSearch() {
		GPSTest screen = Robolectric.buildActivity(GPSTest.class).setup().get();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Screens.shown(screen, R.id.search));
		assertTrue(Screens.text(screen, R.id.search).endsWith("left 5m0s..."));
		return screen;
	}

	@Test
	public void aStatusWithSatellitesShowsTheirCountAndFinishedAndUpReturns3() {
		GPSTest screen = startedSearch();
		ShadowGpsStatusLocationManager gps = Shadow.extract(screen.getSystemService(Context.LOCATION_SERVICE));
		GnssStatus.Builder satellites = new GnssStatus.Builder();
		// Two GPS satellites, svid 3 and 4, with the same signal, elevation and azimuth; the
		// screen should count 2.
		for (int svid = 3; svid <= 4; svid++) {
			satellites.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 30, 45, 90, true, true, false, false, 0, false, 0);
		}
		// The built GnssStatus is wrapped as the GpsStatus that the listener will read.
		gps.status = GpsStatus.create(satellites.build(), 0);
		assertEquals(1, gps.gpsListeners.size());
		// The test calls the registered listener with the satellite status event; one second of
		// idling lets the screen's posted update run.
		gps.gpsListeners.get(0).onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("Satellites: 2", Screens.text(screen, R.id.sat));
		assertTrue(Screens.shown(screen, R.id.gpstestfinished));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void fiveMinutesWithoutSatellitesFailAndUpReturns4() {
		GPSTest screen = startedSearch();
		// Five minutes with no status end the search with the failure text and without the
		// finished view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

		assertEquals("No satellite found, GPS test failed", Screens.text(screen, R.id.sat));
		assertFalse(Screens.shown(screen, R.id.gpstestfinished));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void aSearchLeftAndStartedAgainRunsItsOwnFiveMinutes() {
		ActivityController<GPSTest> controller = Robolectric.buildActivity(GPSTest.class).setup();
		GPSTest screen = controller.get();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		// The first search runs 100 s, then the screen is stopped and restarted and up starts
		// again, reading 5m0s.
		Screens.idle(100000);
		controller.pause().stop().restart().start().resume();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		Screens.idle(0);
		assertTrue(Screens.text(screen, R.id.search).endsWith("left 5m0s..."));

		// After another 250 s the countdown reads 0m50s (300 − 250 = 50). Had the first timer
		// carried over, the search would have ended 200 s after the restart.
		Screens.idle(250000);
		assertTrue(Screens.shown(screen, R.id.search));
		assertTrue(Screens.text(screen, R.id.search).endsWith("left 0m50s..."));
	}
}
