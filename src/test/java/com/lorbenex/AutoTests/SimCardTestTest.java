/*
 * Checks the SIM card screen by feeding it SIM data through Robolectric's telephony shadow.
 * ShadowSimTelephonyManager adds hasIccCard, derived from the SIM state, so that setting the state
 * alone decides whether a card is present. Volume up runs the check and shows state, serial,
 * operators and IMEI, together with a finished or failed view. A second up returns 3 for a present
 * card or 4 without one, with step 2. The last test checks that running the check again after the
 * activity is stopped and restarted replaces the earlier outcome's views.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimCardTestTest.ShadowSimTelephonyManager.class)
public class SimCardTestTest {
	/** Robolectric's telephony shadow, plus the card: present unless the SIM state says absent. */
	@Implements(TelephonyManager.class)
	public static class ShadowSimTelephonyManager extends ShadowTelephonyManager {
		/**
		 * Any state but SIM_STATE_ABSENT counts as a card, READY included.
		 */
		@Implementation
		protected boolean hasIccCard() {
			return getSimState() != TelephonyManager.SIM_STATE_ABSENT;
		}
	}

	/**
	 * The shadow of the application's TelephonyManager; settings made on it are what the screen
	 * built afterwards reads.
	 */
	private static ShadowTelephonyManager telephony() {
		return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
	}

	@Test
	public void volumeUpShowsThePresentCardAndPasses() {
		ShadowTelephonyManager sim = telephony();
		// All of these are set before the screen is built. The assertions below expect each value
		// after its own label.
		sim.setSimState(TelephonyManager.SIM_STATE_READY);
		sim.setSimSerialNumber("8986001234");
		sim.setSimOperatorName("SimCo");
		sim.setNetworkOperatorName("NetCo");
		sim.setDeviceId("356938035643809");
		sim.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		SimCardTest screen = Robolectric.buildActivity(SimCardTest.class).setup().get();

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("SIM state : SIM card present", Screens.text(screen, R.id.simcardstate));
		assertEquals("SIM serial : 8986001234", Screens.text(screen, R.id.simid));
		assertEquals("SIM operator : SimCo", Screens.text(screen, R.id.simoperator));
		assertEquals("Network operator : NetCo", Screens.text(screen, R.id.networkoperator));
		assertEquals("IMEI : 356938035643809", Screens.text(screen, R.id.imei));
		assertTrue(Screens.shown(screen, R.id.simcardtestfinished));
		assertFalse(Screens.shown(screen, R.id.simcardtestfailed));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(3, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void withoutACardVolumeUpShowsNoSimAndFails() {
		telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
		SimCardTest screen = Robolectric.buildActivity(SimCardTest.class).setup().get();

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("SIM state : No SIM card", Screens.text(screen, R.id.simcardstate));
		assertTrue(Screens.shown(screen, R.id.simcardtestfailed));
		assertFalse(Screens.shown(screen, R.id.simcardtestfinished));
		// Without a card the serial row is hidden as well.
		assertFalse(Screens.shown(screen, R.id.simid));

		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(screen));
		assertEquals(2, Screens.step(screen));
	}

	@Test
	public void aCheckRunAgainAfterLeavingShowsOnlyTheNewCardState() {
		// First run with no card, so the failed view appears.
		telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
		ActivityController<SimCardTest> controller = Robolectric.buildActivity(SimCardTest.class).setup();
		SimCardTest screen = controller.get();
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		// The screen is left and resumed through pause, stop, restart, start and resume, and the
		// state is then changed. This checks that the next up reads the card anew rather than
		// keeping the first outcome.
		controller.pause().stop().restart().start().resume();
		telephony().setSimState(TelephonyManager.SIM_STATE_READY);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		// The present-card rows appear and the failed view from the first run is gone.
		assertTrue(Screens.shown(screen, R.id.simid));
		assertFalse(Screens.shown(screen, R.id.simcardtestfailed));

		controller.pause().stop().restart().start().resume();
		// Back to absent: the finished view from the second run must be hidden, and up then
		// returns 4.
		telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(Screens.shown(screen, R.id.simcardtestfinished));
		Screens.press(screen, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, Screens.resultCode(screen));
	}
}
