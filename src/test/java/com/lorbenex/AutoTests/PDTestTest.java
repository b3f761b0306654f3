/*
 * Checks PDTest's fixed walk of test classes. RtcTest comes first, KeyTest follows it, SimCardTest
 * precedes SdcardTest, and SdcardTest is last. Stepping back from the first class stays on it, and
 * stepping past the last gives null. Lookups only match fully qualified class names, so the short
 * "RtcTest" gives null from next, prev and byName. Index 24 gives null.
 */
package com.lorbenex.AutoTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDTestTest {
	@Test
	public void walkStartsAtRtcEndsAfterSdcardStaysOnTheFirstAndKnowsOnlyFullNames() {
		assertEquals(RtcTest.class, PDTest.TCfirst());
		assertEquals(KeyTest.class, PDTest.TCnext(RtcTest.class.getName()));
		assertEquals(SimCardTest.class, PDTest.TCprev(SdcardTest.class.getName()));
		assertNull(PDTest.TCnext(SdcardTest.class.getName()));
		assertEquals(RtcTest.class, PDTest.TCprev(RtcTest.class.getName()));
		assertNull(PDTest.TCnext("RtcTest"));
		assertNull(PDTest.TCprev("RtcTest"));
		assertNull(PDTest.TCbyName("RtcTest"));
		assertEquals(SdcardTest.class, PDTest.TCbyName(SdcardTest.class.getName()));
		assertNull(PDTest.TCbyIndex(24));
	}
}
