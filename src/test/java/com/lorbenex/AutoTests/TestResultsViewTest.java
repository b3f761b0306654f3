/*
 * Checks the results list in the modes chosen by the mmiTest extra. "autoresult" lists
 * AutoTestBase's 24 results and saves them, and a null extra shows that saved copy. "signalresult"
 * lists SingleTest's results, and "result" shows only the NV line. Setup writes the static maps
 * and test code directly, because the view reads them when it is built. row() renders one list row
 * through the adapter and reduces it to its text plus the colour of each field.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestResultsViewTest {
	private static TestResultsView open(String mmiTest) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestResultsView.class);
		return Robolectric.buildActivity(TestResultsView.class, intent.putExtra("mmiTest", mmiTest)).setup().get();
	}

	/**
	 * Any colour other than exact green or red is reported as plain.
	 */
	private static String colour(TextView text) {
		int c = text.getCurrentTextColor();
		return c == Color.GREEN ? "green" : c == Color.RED ? "red" : "plain";
	}

	/** Row i as shown: case, result, and the colour of each. */
	private static String row(TestResultsView view, int i) {
		View row = view.getListAdapter().getView(i, null, view.getListView());
		TextView name = row.findViewById(R.id.test_case), result = row.findViewById(R.id.test_result);
		return name.getText() + " " + result.getText() + " " + colour(name) + "/" + colour(result);
	}

	@Test
	public void autoResultsAreListedAndSavedSoTheSavedViewShowsThemNextTime() {
		// Every case is Pass except index 1, which is Failed; the names come from PDTest.testCase
		// in order.
		AutoTestBase.testCode = 0;
		AutoTestBase.mNVMap.clear();
		AutoTestBase.mNVMap.put('B', 2);
		AutoTestBase.testMaps = new HashMap[24];
		for (int i = 0; i < 24; i++) {
			AutoTestBase.testMaps[i] = new HashMap<>(Map.of("test_case", PDTest.testCase[i].getSimpleName(),
					"test_result", i == 1 ? "Failed" : "Pass"));
		}
		TestResultsView auto = open("autoresult");
		assertEquals(24, auto.getListAdapter().getCount());
		assertEquals("RtcTest Pass green/green", row(auto, 0));
		assertEquals("KeyTest Failed red/red", row(auto, 1));
		String nv = Screens.text(auto, R.id.nv_result);
		// The B2 in the line is the value 2 put for key B above, and the saved view must show
		// exactly the same line.
		assertTrue(nv, nv.startsWith("NV: 200000A3B2C3"));
		auto.findViewById(R.id.back).performClick();
		assertTrue(auto.isFinishing());
		// Back in auto mode only finishes and starts nothing.
		assertNull(Screens.nextStarted(auto));

		// With no mmiTest the view reads what the auto view saved, so this part must run after the
		// part above.
		TestResultsView saved = open(null);
		assertEquals(24, saved.getListAdapter().getCount());
		assertEquals("KeyTest Failed red/red", row(saved, 1));
		assertEquals("LEDTest Pass green/green", row(saved, 2));
		assertEquals(nv, Screens.text(saved, R.id.nv_result));
		saved.findViewById(R.id.back).performClick();
		// Back from the saved view opens AutoTests.
		assertEquals(AutoTests.class.getName(), Screens.nextStarted(saved).getComponent().getClassName());
	}

	@Test
	public void singleTestResultsLeaveUntestedRowsBlankBackOpensTheLauncherAndResultShowsItsNv() {
		SingleTest.testMaps = new HashMap[24];
		for (int i = 0; i < 24; i++) {
			SingleTest.testMaps[i] = new HashMap<>();
		}
		SingleTest.testMaps[0].put("test_case", "TPTest");
		SingleTest.testMaps[0].put("test_result", "Skip");
		TestResultsView single = open("signalresult");
		assertEquals(24, single.getListAdapter().getCount());
		// Skip is shown in red, like Failed.
		assertEquals("TPTest Skip red/red", row(single, 0));
		// A slot with no case or result shows empty text in both fields with no colour.
		assertEquals("  plain/plain", row(single, 1));
		single.findViewById(R.id.back).performClick();
		assertEquals(FactoryTest.class.getName(), Screens.nextStarted(single).getComponent().getClassName());
		assertTrue(single.isFinishing());

		AutoTestBase.testCode = 0;
		SingleTest.mNVMap.clear();
		SingleTest.mNVMap.put('Z', 0);
		TestResultsView result = open("result");
		assertEquals(0, result.getListAdapter().getCount());
		String nv = Screens.text(result, R.id.nv_result);
		// With key Z set to 0, the line contains Z0, between Y3 and a3.
		assertTrue(nv, nv.startsWith("NV: 200000A3") && nv.contains("Y3Z0a3"));
	}
}
