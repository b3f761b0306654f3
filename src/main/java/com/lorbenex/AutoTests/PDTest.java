/*
 * Keeps the fixed run order of the hardware test activities, plus a table of one-character codes
 * keyed by each test class's simple name. Static lookups return the first test, a test by position
 * or by full class name, and the test after or before a given one. Every lookup walks testCase, so
 * its order decides what TCnext and TCprev return. A lookup that finds no match returns null
 * rather than throwing, though a null name argument throws in equals.
 */
package com.lorbenex.AutoTests;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

class PDTest {
    /**
     * Run order of the tests; TCfirst starts at index 0 and TCnext steps forward one entry at a
     * time, so moving an entry changes the sequence.
     */
    static Class<?>[] testCase =  { 
    	RtcTest.class,
        KeyTest.class, 
		BatteryTest.class,
        LEDTest.class,
        TPTest.class,
        LCDTest.class,
        BacklightTest.class,
        AudioSpeakerTest.class,
        ReceiverTest.class,
        MicTest2.class,
        AudioHPTest.class,
        PhoneMicTest.class,
        GsensorTest.class,
        PsensorTest.class,
        LightSensorTest.class,
        GPSTest.class,
        VibratorTest.class,
        WifiTest.class,
        BluetoothTest.class,
        CameraTest.class,
        FrontCameraTest.class,
        FlashlightTest.class,
        SimCardTest.class,
        SdcardTest.class
    };
    
    /**
     * Keys are getSimpleName() values, unlike the full names the TC lookups compare. CompassTest
     * is put twice, so the later 'k' replaces 'O'. Some keys, such as FmTest, are not in testCase.
     */
    static Map<String, Character> mNVCode = new HashMap<String, Character>() {
        {
            put(RtcTest.class.getSimpleName(), 'A');
            put(KeyTest.class.getSimpleName(), 'B');
            put(LEDTest.class.getSimpleName(), 'C');
            put(LCDTest.class.getSimpleName(), 'D');
            put(BacklightTest.class.getSimpleName(), 'E');
            put(BatteryTest.class.getSimpleName(), 'F');
            put(AudioSpeakerTest.class.getSimpleName(), 'G');
            put(ReceiverTest.class.getSimpleName(), 'H');
            put(AudioHPTest.class.getSimpleName(), 'I');
            put(PhoneMicTest.class.getSimpleName(), 'J');
            put(MicTest2.class.getSimpleName(), 'K');
            put(GsensorTest.class.getSimpleName(), 'L');
            put(PsensorTest.class.getSimpleName(), 'M');
            put(LightSensorTest.class.getSimpleName(), 'N');
            put(CompassTest.class.getSimpleName(), 'O');
            put(VibratorTest.class.getSimpleName(), 'P');
            put(WifiTest.class.getSimpleName(), 'Q');
            put(BluetoothTest.class.getSimpleName(), 'R');
            put(CameraTest.class.getSimpleName(), 'S');
            put(FrontCameraTest.class.getSimpleName(), 'T');
            put(SdcardTest.class.getSimpleName(), 'U');
            put(FmTest.class.getSimpleName(), 'Y');
            put(TPTest.class.getSimpleName(), 'Z');
            put(FlashlightTest.class.getSimpleName(), 'r');
            put(SimCardTest.class.getSimpleName(), 'j');
            put(CompassTest.class.getSimpleName(), 'k');
            put(GPSTest.class.getSimpleName(), 'l');
            put(GyroscopeSensorTest.class.getSimpleName(), 'm');
            put(MagneticSensorTest.class.getSimpleName(), 'n');
        }
    };

    static Class<?> TCfirst(){
        return testCase[0];
    }

    static int TCsize(){
        return testCase.length;
    }

    static Class<?> TCbyIndex(int index){
		Class<?> cls = null;
        // An index outside the array, including a negative one, yields null instead of an
        // exception.
        if(index>=0 && index<TCsize()) {
			cls = testCase[index];
		    Log.v("Test Class : ",cls.getName());
        }
        return cls;
    }

	static Class<?> TCbyName(String name){
		Class<?> cls = null;
        // Compares against getName(), the fully qualified name, so passing a simple name matches
        // nothing and returns null.
        for(int i=0;i<TCsize();i++)
			if(name.equals(testCase[i].getName())){
				cls = testCase[i];
		        Log.v("Test Class : ",cls.getName());
				break;
			}
        return cls;
    }

	static Class<?> TCnext(String prevTest){
	    Class<?> cls = null;

		// The loop stops one short of the end, so the last test, like an unknown name, has no
		// successor and yields null. For example, SdcardTest's full name returns null, while
		// KeyTest's returns BatteryTest.
		for(int i=0;i<TCsize()-1;i++)
			if(prevTest.equals(testCase[i].getName())){
				Class<?> cls1 = testCase[i+1];
				Log.d("MMI_TEST", "cls1 = "+ cls1.getName());
				cls = testCase[i+1];
		        Log.v("Test Class : ",cls.getName());
				break;
			}
	    return cls;
    }

    static Class<?> TCprev(String nextTest){
	    Class<?> cls = null;

		for(int i=0;i<TCsize();i++)
			if(nextTest.equals(testCase[i].getName())){
				if(0 == i)
				{
					Class<?> cls2 = testCase[0];
					Log.d("MMI_TEST", "cls2 = "+ cls2.getName());
				}
				else
				{
					Class<?> cls2 = testCase[i-1];
					Log.d("MMI_TEST", "cls2 = "+ cls2.getName());
				}
				// The first test maps to itself rather than null, so stepping back from RtcTest
				// stays on RtcTest; an unknown name still returns null.
				cls =  0 == i ? testCase[0] : testCase[i-1];
			    Log.v("Test Class : ",cls.getName());
				break;
			}
	    return cls;
    }
}
