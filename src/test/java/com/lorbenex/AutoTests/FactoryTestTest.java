/*
 * Checks the launcher's two buttons. Auto test starts AutoTests while the test_result preferences
 * hold no result, and TestResultsView once one is saved; the single test button starts SingleTest.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FactoryTestTest {
	@Test
	public void autoTestButtonRunsTheTestsUntilResultsAreSavedAndSingleTestButtonOpensTheGrid() {
		FactoryTest launcher = Robolectric.buildActivity(FactoryTest.class).setup().get();

		launcher.findViewById(R.id.bt_autotest).performClick();
		assertEquals(AutoTests.class.getName(), Screens.nextStarted(launcher).getComponent().getClassName());

		// Saving one result with commit before the second click is what switches auto test to the
		// results screen.
		launcher.getSharedPreferences("test_result", Context.MODE_PRIVATE).edit().putString("RtcTest", "Pass").commit();
		launcher.findViewById(R.id.bt_autotest).performClick();
		assertEquals(TestResultsView.class.getName(), Screens.nextStarted(launcher).getComponent().getClassName());

		launcher.findViewById(R.id.bt_stest).performClick();
		assertEquals(SingleTest.class.getName(), Screens.nextStarted(launcher).getComponent().getClassName());
	}
}
