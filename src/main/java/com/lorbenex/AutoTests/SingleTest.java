/*
 * Lists the hardware tests in a grid, starts the chosen test activity and records the result each
 * test sends back. A tap maps the grid position through alltestitemA to a test id, and
 * TestSelectedItem starts the matching activity for a result. onActivityResult takes the simple
 * class name from the returned "AutoTestCase" extra and passes it, with the result code, to
 * SetHashMapData. That method fills one slot of the static testMaps array and the static
 * letter-keyed maps mNVMap and mNVMapEfs. getNV later turns mNVMap into one code string, and the
 * back key clears those maps before leaving.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SingleTest extends Activity implements View.OnClickListener {
    private final String TAG = "SingleTest";

    private GridView gridview;
    private ArrayAdapter arrayAdapter;
    /**
     * Number of result slots, set from PDTest.TCsize() in onCreate; it sizes testMaps and bounds
     * every loop over it.
     */
    private static int Testcount;
    /**
     * One map per recorded test, with the keys "test_case" (simple class name) and "test_result"
     * (Pass, Skip or Failed); it is static and is rebuilt empty on each onCreate.
     */
    public static HashMap testMaps[];
    /**
     * Starts at 1, becomes 2 once any result other than 3 (pass) is recorded, and is set back to 1
     * by the back key.
     */
    public static int mNVState = 1;
    /**
     * Keyed by the letter PDTest.mNVCode gives for a test's class name; the value is the result
     * code minus 2, so pass (3) stores 1, skip (2) stores 0 and TPTest's fail code 4 stores 2.
     */
    public static Map<Character, Integer> mNVMap = new HashMap<Character, Integer>();
    /**
     * Same letter keys as mNVMap; the value is a history of "<result-2><timestamp>" entries,
     * separated by commas, with only the last entry ending in a semicolon.
     */
    public static Map<Character, String> mNVMapEfs = new HashMap<Character, String>();
    private Button bt_result;

    // test ids shown in the grid, in display order
    public static final int alltestitemA[] = {
            0,   // RTC
            1,   // key
            2,   // LED
            3,   // touch panel
            4,   // LCD
            5,   // backlight
            6,   // battery
            7,   // audio speaker
            8,   // receiver
            9,   // mic
            10,  // audio headphone
            11,  // phone mic
            13,  // G-sensor
            14,  // P-sensor
            15,  // light sensor
            18,  // GPS
            19,  // vibrator
            20,  // WiFi
            21,  // Bluetooth
            22,  // camera
            23,  // front camera
            24,  // flashlight
            25,  // SD card
            26,  // SIM card
    };

    /**
     * Next free slot in testMaps; it grows by one for each test case recorded for the first time
     * and is never lowered here.
     */
    protected int itemCount = 0;

    // Creates an empty result map for every test case.
    protected void InitHashMapData(HashMap maps[]) {
        // Must run before any result arrives, because SetHashMapData calls isEmpty on every slot
        // up to Testcount.
        Log.d(TAG, "enter InitHashMapData");
        for (int i = 0; i < Testcount; i++) {
            maps[i] = new HashMap();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.singletest);
        // Testcount must be set before the array is sized and filled, so these three steps have to
        // stay in this order.
        Testcount = PDTest.TCsize();
        testMaps = new HashMap[Testcount];
        InitHashMapData(testMaps);
        bt_result = (Button) findViewById(R.id.bt_result);
        bt_result.setOnClickListener(this);
        gridview = (GridView) findViewById(R.id.item_grid);
        // Names are added in alltestitemA order, so each grid position matches the same index in
        // that array.
        arrayAdapter = new ArrayAdapter(this, R.layout.item_grid);
        gridview.setAdapter(arrayAdapter);
        for (int i = 0; i < alltestitemA.length; i++) {
            String testItemName = getStringbyitemid(alltestitemA[i]);
            // getStringbyitemid returns null for an id it has no case for; every id in
            // alltestitemA has one.
            arrayAdapter.add(testItemName);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume, replacing the previous listener.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterview, View view,
                    int position, long id) {
                // ArrayAdapter reports each item's id as its position, so the id indexes
                // alltestitemA directly; position 12 gives test id 13 (G-sensor), because 12 is
                // not in the list.
                int arrayid = (int) id;
                int testid = alltestitemA[arrayid];
                TestSelectedItem(testid);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_result:
                Intent intent = new Intent(SingleTest.this,
                        TestResultsView.class);
                // Only the result button is wired to this listener; it opens TestResultsView with
                // "mmiTest" set to "signalresult".
                intent.putExtra("mmiTest", "signalresult");
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is the test id given to startActivityForResult, but it is only logged; the
        // test is found by the class name in the extras.
        Log.d(TAG, "----resultCode = " + resultCode);
        Log.d(TAG, "----requestCode = " + requestCode);
        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String lnTestName = extras.getString("AutoTestCase");
                String ClassName;
                // The test activity's result code is the result itself: 3 is pass, 2 is skip, any
                // other value is treated as failed, and -1 is dropped by SetHashMapData.
                int result = resultCode;
                int lastdot = 0;
                Log.d(TAG, "lnTestName = " + lnTestName);
                Log.d(TAG, "result = " + ConvertResultToString(result));

                if (lnTestName != null) {
                    lastdot = lnTestName.lastIndexOf(".");
                }
                // Keeps the simple class name: "com.lorbenex.AutoTests.TPTest" gives "TPTest".
                // With no dot, lastdot is -1 and the whole string is kept.
                ClassName = lnTestName.substring(lastdot + 1);
                Log.d(TAG, "ClassName = " + ClassName + "--lastdot = "
                        + lastdot);
                // store the test result passed back by the test activity
                SetHashMapData(ClassName, result);
            }
        }

    }

    /**
     * Records one returned result. A test case already held in a slot is overwritten there, and a
     * new one takes slot itemCount; either way its mNVCode letter gets the result minus 2 in
     * mNVMap and a timestamped entry in mNVMapEfs.
     */
    protected void SetHashMapData(String testCase, int testResult) {
        int i, j = 0;
        // A test that is left with back before it starts returns -1, as TPTest does, so nothing is
        // recorded.
        if (testResult == -1) {
            return;
        }
        String strTestResult = ConvertResultToString(testResult);
        Log.d(TAG, "enter InitHashMapData testCase = " + testCase
                + "testResult=" + strTestResult);
        Log.d(TAG, "enter InitHashMapData itemCount=" + itemCount);

        boolean isexit = false;

        // Scans all slots without stopping, so if the name were in several slots the last match
        // would win; untouched slots are empty and skipped.
        for (i = 0; i < Testcount; i++) {
            if (!testMaps[i].isEmpty() && testMaps[i].containsValue(testCase)) {
                Log.d(TAG, "testCase is exit");
                j = i;
                isexit = true;
            }
        }

        // Any result other than pass, skip included, sets the overall state to 2.
        if (testResult != 3) {
            mNVState = 2;
        }

        if (PDTest.mNVCode!=null) {
            Log.e(TAG, "Size:" + PDTest.mNVCode.size());
        }else {
            Log.e(TAG, "NULL");
        }
        // The subtraction runs before the string concatenation: a pass (3) gives "1" followed by
        // the 14-digit timestamp and ";", a skip gives "0…" and TPTest's fail code 4 gives "2…".
        String strDataTime = testResult - 2 + getDateAndTime() + ";";

        if (isexit) {
            testMaps[j].clear();
            testMaps[j].put("test_case", testCase);
            testMaps[j].put("test_result", strTestResult);

            // The letter is looked up in PDTest.mNVCode by simple class name, and the newest
            // result replaces the older value.
            mNVMap.put(PDTest.mNVCode.get(testCase), testResult - 2);
            String strTime = mNVMapEfs.get(PDTest.mNVCode.get(testCase));

            if (strTime != null) {
                // Every earlier ';' becomes ',' before the new entry is added, so after two runs
                // the history reads "1<t1>,2<t2>;" and only the last entry is closed by ';'.
                strTime = strTime.replace(';', ',') + strDataTime;
                mNVMapEfs.put(PDTest.mNVCode.get(testCase), strTime);
            } else {
                mNVMapEfs.put(PDTest.mNVCode.get(testCase), strDataTime);
            }
        } else {
            // First result for this test: it uses the next free slot, advances itemCount and
            // starts a history holding just this entry.
            testMaps[itemCount].clear();
            testMaps[itemCount].put("test_case", testCase);
            testMaps[itemCount].put("test_result", strTestResult);

            mNVMap.put(PDTest.mNVCode.get(testCase), testResult - 2);
            mNVMapEfs.put(PDTest.mNVCode.get(testCase), strDataTime);
            itemCount++;
        }
        Log.d(TAG, "exit InitHashMapData itemCount=" + itemCount);
    }

    /**
     * Turns result codes into the labels stored in testMaps: 3 is Pass, 2 is Skip, and any other
     * code, such as 4 or 0, is Failed.
     */
    protected String ConvertResultToString(int testResult) {
        switch (testResult) {
            case 3:
                return "Pass";

            case 2:
                return "Skip";

            default:
                return "Failed";
        }
    }

    protected String getDateAndTime() {
        // Local time as 14 digits, year through second, with no separators.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = sdf.format(new Date(System.currentTimeMillis()));
        Log.v(TAG, "date=" + date);
        return date;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Leaving with back discards the collected letter values and histories and resets
                // the state, so a later getNV reports every letter as 3; testMaps stays until the
                // next onCreate rebuilds it.
                mNVMap.clear();
                mNVMapEfs.clear();
                mNVState = 1;
                finish();
                ret = true;
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * Builds the code string from mNVMap, first storing 3 for every letter not yet present, so the
     * map holds all 52 letters afterwards. The result is a prefix digit, then
     * AutoTestBase.testCode, then "0000", then each letter followed by its value, A to Z before a
     * to z.
     */
    public static String getNV() {

        for (char c = 'A'; c <= 'Z'; c++) {
            if (!mNVMap.containsKey(c)) {
                mNVMap.put(c, 3);
            }
        }

        for (char c = 'a'; c <= 'z'; c++) {
            if (!mNVMap.containsKey(c)) {
                mNVMap.put(c, 3);
            }
        }

        String str = "";

        // Every letter is present after the loops above, so these checks always pass; with only A
        // passed and b failed the tail is "A1B3…Z3a3b2c3…z3".
        for (char c = 'A'; c <= 'Z'; c++) {
            if (mNVMap.containsKey(c)) {
                str += (c) + String.valueOf(mNVMap.get(c));
            }
        }
        for (char c = 'a'; c <= 'z'; c++) {
            if (mNVMap.containsKey(c)) {
                str += (c) + String.valueOf(mNVMap.get(c));
            }
        }

        String zeroString = "0000";

        String prefix;
        // Letters hold no digits, so this checks only the values: the prefix is "2" if any value
        // contains a 0 or a 2 (a skip, the fail code 4, or a result code 0, which stores -2), and
        // "1" otherwise.
        if (str.contains("2") || str.contains("0")) {
            prefix = "2";
        } else {
            prefix = "1";
        }

        prefix += AutoTestBase.testCode;
        prefix += zeroString;

        return prefix + str;
    }

    /**
     * Returns the label for a test id; ids with no case, such as 12, 16 and 17, give null. The
     * cases must match alltestitemA and TestSelectedItem.
     */
    public String getStringbyitemid(int id) {
        String item = null;
        switch (id) {
            case 0:
                item = getString(R.string.rtctest);
                break;
            case 1:
                item = getString(R.string.keytest);
                break;
            case 2:
                item = getString(R.string.ledtest);
                break;
            case 3:
                item = getString(R.string.tptest);
                break;
            case 4:
                item = getString(R.string.lcdtest);
                break;
            case 5:
                item = getString(R.string.backlighttest);
                break;
            case 6:
                item = getString(R.string.batterytest);
                break;
            case 7:
                item = getString(R.string.audiosptest);
                break;
            case 8:
                item = getString(R.string.receivertest);
                break;
            case 9:
                item = getString(R.string.mictest2);
                break;
            case 10:
                item = getString(R.string.audiohptest);
                break;
            case 11:
                item = getString(R.string.phonemictest);
                break;
            case 13:
                item = getString(R.string.gsensortest);
                break;
            case 14:
                item = getString(R.string.psensortest);
                break;
            case 15:
                item = getString(R.string.lightsensortest);
                break;
            case 18:
                item = getString(R.string.gpstest);
                break;
            case 19:
                item = getString(R.string.vibratortest);
                break;
            case 20:
                item = getString(R.string.wifitest);
                break;
            case 21:
                item = getString(R.string.bluetoothtest);
                break;
            case 22:
                item = getString(R.string.cameratest);
                break;
            case 23:
                item = getString(R.string.frontcameratest);
                break;
            case 24:
                item = getString(R.string.flashlighttest);
                break;
            case 25:
                item = getString(R.string.microsdcardtest);
                break;
            case 26:
                item = getString(R.string.simcardtest);
                break;
            default:
                break;
        }

        return item;
    }

    /**
     * Starts the activity for a test id, using the id as the request code, and the result comes
     * back through onActivityResult; an id with no case starts nothing.
     */
    public void TestSelectedItem(int id) {
        Intent testIntent = new Intent();
        switch (id) {
            case 0:
                testIntent.setClass(this, RtcTest.class);
                startActivityForResult(testIntent, 0);
                break;
            case 1:
                testIntent.setClass(this, KeyTest.class);
                startActivityForResult(testIntent, 1);
                break;
            case 2:
                testIntent.setClass(this, LEDTest.class);
                startActivityForResult(testIntent, 2);
                break;
            case 3:
                testIntent.setClass(this, TPTest.class);
                startActivityForResult(testIntent, 3);
                break;
            case 4:
                testIntent.setClass(this, LCDTest.class);
                startActivityForResult(testIntent, 4);
                break;
            case 5:
                testIntent.setClass(this, BacklightTest.class);
                startActivityForResult(testIntent, 5);
                break;
            case 6:
                testIntent.setClass(this, BatteryTest.class);
                startActivityForResult(testIntent, 6);
                break;
            case 7:
                testIntent.setClass(this, AudioSpeakerTest.class);
                startActivityForResult(testIntent, 7);
                break;
            case 8:
                testIntent.setClass(this, ReceiverTest.class);
                startActivityForResult(testIntent, 8);
                break;
            case 9:
                testIntent.setClass(this, MicTest2.class);
                startActivityForResult(testIntent, 9);
                break;
            case 10:
                testIntent.setClass(this, AudioHPTest.class);
                startActivityForResult(testIntent, 10);
                break;
            case 11:
                testIntent.setClass(this, PhoneMicTest.class);
                startActivityForResult(testIntent, 11);
                break;
            case 13:
                testIntent.setClass(this, GsensorTest.class);
                startActivityForResult(testIntent, 13);
                break;
            case 14:
                testIntent.setClass(this, PsensorTest.class);
                startActivityForResult(testIntent, 14);
                break;
            case 15:
                testIntent.setClass(this, LightSensorTest.class);
                startActivityForResult(testIntent, 15);
                break;
            case 18:
                testIntent.setClass(this, GPSTest.class);
                startActivityForResult(testIntent, 18);
                break;
            case 19:
                testIntent.setClass(this, VibratorTest.class);
                startActivityForResult(testIntent, 19);
                break;
            case 20:
                testIntent.setClass(this, WifiTest.class);
                startActivityForResult(testIntent, 20);
                break;
            case 21:
                testIntent.setClass(this, BluetoothTest.class);
                startActivityForResult(testIntent, 21);
                break;
            case 22:
                testIntent.setClass(this, CameraTest.class);
                startActivityForResult(testIntent, 22);
                break;
            case 23:
                testIntent.setClass(this, FrontCameraTest.class);
                startActivityForResult(testIntent, 23);
                break;
            case 24:
                testIntent.setClass(this, FlashlightTest.class);
                startActivityForResult(testIntent, 24);
                break;
            case 25:
                testIntent.setClass(this, SdcardTest.class);
                startActivityForResult(testIntent, 25);
                break;
            case 26:
                testIntent.setClass(this, SimCardTest.class);
                startActivityForResult(testIntent, 26);
                break;

            default:
                break;
        }
    }

}
