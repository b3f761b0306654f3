/*
 * Runs a sequence of device test activities, collects each result and encodes the results into a
 * string that a background thread writes with TelephonyManager.nvWriteItem. onCreate sizes one
 * result map per test from PDTest and shows the start view. A volume-up or D-pad-up key launches
 * the current test, and the subclass's onActivityResult passes each result to SetHashMapData.
 * Results live in static maps keyed by a per-test letter from PDTest.mNVCode: mNVMap holds the
 * latest code and mNVMapEfs holds a timestamped history. Once bIsTestEnd is set, up keys open the
 * results view and down keys close the activity, and both write the encoded string. A hidden key
 * sequence, tracked by testListDialogClass, opens a list for running any single test.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AutoTestBase extends Activity {
	/**
	 * Number of tests. It is reloaded in onCreate and bounds the testMaps array and every loop
	 * over it.
	 */
	private static int Testcount = PDTest.TCsize();
	/**
	 * One map per slot, with keys test_case and test_result. Slots fill in the order in which
	 * results first arrive, not in PDTest order.
	 */
	public static HashMap testMaps[] ;
	/**
	 * Latest code per test letter, stored as result minus 2: a pass (3) is kept as 1, a skip (2)
	 * as 0 and result 4 as 2.
	 */
	public static Map<Character, Integer> mNVMap = new HashMap<Character, Integer>();
	/**
	 * History per test letter: each entry is a coded result, a yyyyMMddHHmmss stamp and ';'. Older
	 * entries are joined with ','.
	 */
	public static Map<Character, String> mNVMapEfs = new HashMap<Character, String>();
	public static boolean bHasSetTime = false;
	/**
	 * Becomes the second field of the header built by getNV and getNVefs; this class never changes
	 * it.
	 */
	public static int testCode = 0;
	/**
	 * Reset to 1 when a run starts and set to 2 by SetHashMapData on any non-pass result; this
	 * class never reads it.
	 */
	public static int mNVState = 1; 
	
	/**
	 * Set by the subclass when no next test is given. It switches the volume keys from starting a
	 * run to showing results or closing, and it makes onPause finish the activity.
	 */
	protected boolean bIsTestEnd = false;
	/**
	 * Only the first up key before the end starts a run; later presses before the end fall into
	 * the results branch.
	 */
	protected boolean bFirstPressVolUp = true;
	testListDialogClass testListDialog = new testListDialogClass();
	  
	public static boolean isHeadsetInserted = false;
	/**
	 * Next free testMaps slot, taken by a test case that has no stored result yet.
	 */
	protected int itemCount = 0;
     /**
      * Fully qualified class name of the test that an up key launches. It starts at PDTest.TCfirst
      * and the subclass advances it.
      */
     String iCurrentTestName;
	 private TelephonyManager telephonyManager = null;
     /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        Log.v("AutoTestDev", "base oncreate");
         bHasSetTime = false;
        
        iCurrentTestName = PDTest.TCfirst().getName();
        
        Testcount = PDTest.TCsize();
       
        // Rebuilt here so the array length matches the current PDTest list.
        testMaps = new HashMap[Testcount];
        
		// Every slot must hold a map before SetHashMapData runs, because it calls isEmpty on each
		// slot.
		InitHashMapData(testMaps);
        
        ((LinearLayout)findViewById(R.id.layout1)).setVisibility(View.VISIBLE);
        ((LinearLayout)findViewById(R.id.layout2)).setVisibility(View.GONE);
		
		// Shows the build display id, or only the label when the property is unset.
		String fwVer = getResources().getText(R.string.fwver).toString() + "  " + SystemProperties.get("ro.build.display.id", "");
		((TextView) findViewById(R.id.fwver)).setText(fwVer);
		((TextView) findViewById(R.id.imei)).setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
		telephonyManager = (TelephonyManager)this.getSystemService(this.TELEPHONY_SERVICE);
	
		//headphone check
		IntentFilter mIntentFilter = new IntentFilter();
		// Registered here and unregistered in onDestroy, so the two calls must stay paired.
		mIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
		// 注册广播接收者
		registerReceiver(headsetStateReceiver, mIntentFilter);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.d("AutoTestBase", "" + keyCode);	
   	   	
    	if ( (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||  	     
    		  keyCode == KeyEvent.KEYCODE_DPAD_UP))
       	{	       			
       			Log.d("AutoTestBase", "onKeyDown_1");	   		 	       	
       			
       			if(!bIsTestEnd && bFirstPressVolUp)
       			 {
       				Log.d("AutoTestBase", "onKeyDown_1_1");	       				
       		        bFirstPressVolUp = false;
       		        ((LinearLayout)findViewById(R.id.layout1)).setVisibility(View.GONE);
       		     
       		        // Clears partial hidden-key progress and both letter maps, so the encoded
       		        // string only holds results from this run.
       		        testListDialog.reset();
       		        
       		        mNVMap.clear();
       		        mNVMapEfs.clear();
       		        mNVState = 1;
       		        
       		        // Request code 0; the result comes back through the subclass's
       		        // onActivityResult.
       		        Intent intent = new Intent(this, PDTest.TCbyName(iCurrentTestName));
       		        startActivityForResult(intent, 0);
       			 }
       			else //all tests are finished as well as show test result
       			{
       					Log.d("AutoTestBase", "onKeyDown_1_2");
       					// The write runs off the UI thread and the results view starts without
       					// waiting for it, so getNVefs reads the static maps whenever the thread
       					// runs.
       					new Thread(){
                               public void run(){
                           		if (telephonyManager != null){
        							Log.d("AutoTestBase", "onKeyDown_1_2----nvWriteItem");	 
        							telephonyManager.nvWriteItem(72, getNVefs());
                           		}
                               }
                       	}.start();
       					
       					Log.d("AutoTestBase", "finish test,show view all test results");   
       					Intent intent = new Intent(this, TestResultsView.class);
						intent.putExtra("mmiTest","autoresult");
						startActivityForResult(intent, 0);
       			}
       			     			
                return true;
        }
    	else if(bIsTestEnd && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||  	     
    		  keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
       {
       		Log.d("AutoTestBase", "onKeyDown_2");	     
       		new Thread(){
               public void run(){
           		if (telephonyManager != null){
						Log.d("AutoTestBase", "onKeyDown_2_1----nvWriteItem");	
						telephonyManager.nvWriteItem(72, getNVefs());
           		}
               }
       		}.start();
       		
       		// Down keys only close the activity after the run has ended; before that they fall
       		// through to the key-sequence matcher.
       		finish();
       		return true;
		}
       
       else
       {
    	   Log.d("AutoTestBase", "onKeyDown_3");	
    	   // Every other key goes to the hidden sequence matcher, including down keys before the
    	   // end and MENU.
    	   testListDialog.feed(keyCode);
       }
       
       
       // Volume and D-pad up/down keys are reported as handled even when they only fed the
       // matcher, so they get no default handling such as a volume change.
       if(   keyCode == KeyEvent.KEYCODE_VOLUME_DOWN  		
		   	 || keyCode == KeyEvent.KEYCODE_VOLUME_UP
		   	 || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
			 || keyCode == KeyEvent.KEYCODE_DPAD_UP )
        {
             return true;
        }
       
       return false;
    }
        
    @Override
    protected void onPause() {
    	// After the run ends, leaving the screen finishes the activity.
    	if (bIsTestEnd)
		{
			finish();
		}
    	
    	super.onPause();
    	return;
    }
    @Override
    protected void onDestroy() {
		super.onDestroy();
	    unregisterReceiver(headsetStateReceiver);
    	
    }
    
	
	/**
	 * Puts an empty map in each of the first Testcount slots; the array must have at least
	 * Testcount entries.
	 */
	protected void InitHashMapData(HashMap mTestData[]) {
		Log.d("AutoTestBase", "enter InitHashMapData");
		for(int i=0; i< Testcount; i++)
		 {
		    mTestData[i] = new HashMap<String,String>();
		 }
		
	}
    
/**
 * Builds a compact result string: a mode digit, testCode and "0000", then each letter and its
 * code, A–Z first and then a–z. For example, with only A=1 recorded and testCode 0, the result is
 * "100000A1B3C3…z3" with mode 1.
 */
public static String getNV()
   {
	   String temp;
   	
   	// Letters with no recorded result get 3. This call adds those entries to mNVMap.
   	for (int i = 65; i <= 90; i++)	{
   			char c = (char)i;
   			if (!mNVMap.containsKey(c)){
   				mNVMap.put(c, 3); 
   			}					
   	}
   	for (int i = 97; i <= 122; i++)	{
   			char c = (char)i;
   			if (!mNVMap.containsKey(c)){
   				mNVMap.put(c, 3);
   			}			
   	}
   	
   	temp = "";
   	// Every letter is present by now, so all 52 letter-code pairs are appended in ASCII order.
   	for (int i = 65; i <= 90; i++)	{
			char c = (char)i;
			if (mNVMap.containsKey(c)){
				temp = temp + c + mNVMap.get(c);
			}			
	}
	for (int i = 97; i <= 122; i++)	{
			char c = (char)i;
			if (mNVMap.containsKey(c)){
				temp = temp + c + mNVMap.get(c);
			}			
	}
	
	char mptmode = '1';
	// Mode 2 means some stored code contains a 0 or 2 digit, such as a skip (0) or result 4 stored
	// as 2. Passes (1) and untested letters (3) keep mode 1.
	if (temp.contains("2") || temp.contains("0")) mptmode = '2';

	String nv = "" + mptmode + testCode + "0000";
	
	nv += temp;
	
	return nv;
   }
   
/**
 * Builds the string passed to nvWriteItem: a header of mode, testCode and "0000;", then each
 * recorded letter with its stamped history, and a final newline. Unlike getNV, it does not fill in
 * untested letters. For example, A with the history "1<stamp>;" and testCode 0 gives
 * "100000;A1<stamp>;\n".
 */
public static String getNVefs()
  {
	  String nv = "";
	  String temp;
	  Log.d("AutoTestBase", "getNVefs");
	  	
	  	temp = "";
		for (int i = 65; i <= 90; i++) {
			char c = (char) i;
			if (mNVMapEfs.containsKey(c)) {
				temp = temp + c + mNVMapEfs.get(c);
			}
		}
		for (int i = 97; i <= 122; i++) {
			char c = (char) i;
			if (mNVMapEfs.containsKey(c)) {
				temp = temp + c + mNVMapEfs.get(c);
			}
		}
		
		nv = temp;
		temp="";
		// The mode is judged from mNVMap's latest codes, not from the history, so a skip later
		// retested as a pass does not set mode 2.
		for (int i = 65; i <= 90; i++)	{
			char c = (char)i;
			if (mNVMap.containsKey(c)){
				temp = temp + c + mNVMap.get(c);
			}			
		}
		for (int i = 97; i <= 122; i++)	{
				char c = (char)i;
				if (mNVMap.containsKey(c)){
					temp = temp + c + mNVMap.get(c);
				}			
		}

		Log.d("AutoTestBase", "getNVefs nv=" + nv);	
		Log.d("AutoTestBase", "getNVefs nv2=" + temp);	
		
		char mptmode = '1';
		if (temp.contains("2") || temp.contains("0")) mptmode = '2';
		
		temp = "" + mptmode + testCode + "0000;";
	
		nv = temp + nv + "\n";
		Log.d("AutoTestBase", "getNVefs temp=" + temp + " ,nv=" + nv);	
		
	  return nv;
  }
   
protected String getDateAndTime() {
		// Local time, 14 digits with no separators, used as the stamp in mNVMapEfs entries.
		SimpleDateFormat DATE_FORMAT_DATE    = new SimpleDateFormat("yyyyMMddHHmmss");
		Date dt = new Date(System.currentTimeMillis());
		String strdateandtime = DATE_FORMAT_DATE.format(dt);
		Log.v("AutoTestDev", "date=" + strdateandtime);	
		
		return strdateandtime;
	}

/**
 * Records one result under a test's short class name. It replaces that name's slot in testMaps or
 * takes a new slot, and it updates the name's letter from PDTest.mNVCode in both letter maps.
 */
protected void SetHashMapData(String TestCase, int result) {
        int itemNumber = 0;
        
        // -1 is what BacklightTest returns when backing out before testing, so that exit leaves no
        // record.
        if (result == -1) return;
        
        String strResult = "";   
        strResult = ConvertResultToString(result);  
        
        Log.d("AutoTestBase", "enter InitHashMapData testCase = " + TestCase + " ,testResult=" + strResult);
        Log.d("AutoTestBase", "enter InitHashMapData itemCount=" + itemCount);
        
        boolean bTestCaseIsExit = false;
        // The loop does not stop at a match, so the last matching slot is used.
        for( int i=0; i< Testcount; i++ )
        {
	        if(!testMaps[i].isEmpty()&&(testMaps[i].containsValue(TestCase)))
	        {
	        	Log.d("AutoTestBase", "testCase is exit");
	        	bTestCaseIsExit = true;
	        	itemNumber = i;
	        }
        }
        
        // 3 means pass
        if (result != 3 ) {
        	mNVState = 2;
        }
        
        if (PDTest.mNVCode != null) {
        	Log.e("AutoTestBase","Size:" + PDTest.mNVCode.size());
        } else {
        	Log.e("AutoTestBase","NULL");        	
        }
        
        
        // Result 3 gives "1" followed by the stamp and ';', and result 2 gives "0…;".
        String result2 = (result - 2) + this.getDateAndTime() + ";" ;
        
        Log.d("AutoTestBase", "SetHashMapData  result = " + result2);
        
        if (bTestCaseIsExit)   {
        	   //update the map data
            testMaps[itemNumber].clear();
            testMaps[itemNumber].put("test_case", TestCase);
        	testMaps[itemNumber].put("test_result", strResult);
        	mNVMap.put(PDTest.mNVCode.get(TestCase), result - 2);
            String temp = mNVMapEfs.get(PDTest.mNVCode.get(TestCase));
    		
    			if (temp != null) {
    				// The old trailing ';' becomes ',' before the new entry is appended, giving
    				// "1<stamp>,0<stamp>;".
    				temp = temp.replace(';', ',');
    				temp = temp + result2;
    				Log.d("AutoTestBase", "newResult1 = " + temp);
    				mNVMapEfs.put(PDTest.mNVCode.get(TestCase), temp);
    			} else {
    				Log.d("AutoTestBase", "newResult2 = " + result2);
    				mNVMapEfs.put(PDTest.mNVCode.get(TestCase), result2);
    			}
    			
        }
        
        else  {
           //add new data
           testMaps[itemCount].clear();
           testMaps[itemCount].put("test_case", TestCase);
           testMaps[itemCount].put("test_result", strResult);
           
           mNVMap.put(PDTest.mNVCode.get(TestCase), result - 2);
           Log.d("AutoTestBase", "newResult3 = " + result2);
           mNVMapEfs.put(PDTest.mNVCode.get(TestCase), result2);

           itemCount +=1;
        }
        
        Log.d("AutoTestTrace", "exit InitHashMapData itemCount=" + itemCount);
	}

protected String ConvertResultToString(int result) {
   	
       	String strResult = "";
       	// Only 3 and 2 have names; any other code, such as 4 or 1, shows as Failed.
       	switch (result) {
       		case 3:
       		strResult = "Pass";
       		break;
       		case 2:
       		strResult = "Skip";
       		break;
       		default:
       		strResult = "Failed";
       		break;
       	}
  
		return strResult;
    }
    
//headphone state broadcast  BEGIN
	private BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {   
        @Override   
        public void onReceive(Context context, Intent intent) {     
            // State 0 clears the flag and 1 sets it; a missing extra or any other value leaves the
            // flag unchanged.
            if (intent.hasExtra("state")) {   
            	
                if (intent.getIntExtra("state", 0) ==  0) {        //未插入耳机           
                    isHeadsetInserted = false;   
                }    
                else
        		if (intent.getIntExtra("state", 0) == 1) {       //插入耳机
                    isHeadsetInserted = true;     
                }    
            }
        }    
    };    
//headphone state broadcast  END
	
	class testListDialogClass{
		/**
		 * Stays true while the picker is open and after a test is launched from it, so
		 * onActivityResult reopens the list instead of recording. Cancelling the list clears it.
		 */
		boolean testListActive = false;
		/**
		 * Index of the next expected key in testListCode.
		 */
		int testListHit = 0;
		// key sequence that opens the test list
		final int[] testListCode = {
			KeyEvent.KEYCODE_DPAD_DOWN,  
			KeyEvent.KEYCODE_DPAD_DOWN,  
			KeyEvent.KEYCODE_DPAD_DOWN, 
			android.view.KeyEvent.KEYCODE_MENU,
			android.view.KeyEvent.KEYCODE_MENU
		};
		
		/**
		 * Kept so that show() can reopen the same list after a picked test returns.
		 */
		AlertDialog.Builder builder;

		boolean active() {
			return testListActive;
		}
		
		void reset() {
			testListHit = 0;
			testListActive = false;
		}

		void show() {
			if (testListActive) {
				builder.show();
			}
		}

		/**
		 * Advances on each matching key and, on the fifth match, builds and shows the picker and
		 * returns true. A wrong key restarts the match, counting that key as step one if it is
		 * DPAD_DOWN. For example, DOWN DOWN DOWN DOWN MENU MENU fails: the fourth DOWN resets to
		 * 1, and each MENU then resets to 0.
		 */
		boolean feed(int code) {
			
			if (code == testListCode[testListHit]) {
				if (++testListHit == testListCode.length) {
					testListHit = 0;
					int testCnt = PDTest.TCsize();
					String[] s = new String[testCnt];
					for (int i = 0; i < testCnt; i++) {
						String name = PDTest.TCbyIndex(i).getName();
						// Shows only the simple class name after the last dot.
						name = name.substring(name.lastIndexOf('.') + 1);
						s[i] = name;
					}

					/* let the user pick a single test to run */
					builder = new AlertDialog.Builder(AutoTestBase.this);
					builder
					.setTitle("Pick a Test...")
					.setItems(s, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// The list was built in TCbyIndex order, so the clicked position maps
							// straight back to its test class.
							Intent intent = new Intent(AutoTestBase.this, PDTest.TCbyIndex(which));
							startActivityForResult(intent, 0);
							return;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							testListActive = false;
							return;
						}
					});
					
					
					testListActive = true;
					
					builder.show();
					return true;
				}
			} else {
				testListHit = (code == testListCode[0]) ? 1 : 0;
			}
			return false;
		}
	}
    
}
