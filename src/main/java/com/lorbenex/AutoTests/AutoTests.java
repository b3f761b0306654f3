/*
 * Handles each test activity's result: it records the result under the test's short class name,
 * then launches the next or previous test that PDTest gives for the returned step. When no test is
 * given, it marks the run as ended and shows the finished view.
 */
package com.lorbenex.AutoTests;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class AutoTests extends AutoTestBase {
   
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.d("onActivityResult", "----line 22 resultCode = " + resultCode);
        Log.d("onActivityResult", "----line 22 requestCode = " + requestCode); 
            
    	// A test picked from the hidden list is not recorded; the list is shown again instead.
    	if (testListDialog.active()) {
			testListDialog.show();
			return;
		}
      /*record the test result and send a new Testcase*/
        if (data != null) {
        	Bundle bd = data.getExtras();
        	if (bd != null) {       		
        		String lnTestName = bd.getString("AutoTestCase");
        		Log.d("autotest lnTestName", "lnTestName = " + lnTestName);  
        		Log.d("autotest lnTestName", "result = " + ConvertResultToString(resultCode)); 
        		
        		int lastdot = 0;
		    		if (lnTestName != null) {
		    			 lastdot = lnTestName.lastIndexOf(".");
		    		}
        		
        		// lastdot stays -1 when there is no dot, so substring(0) keeps the whole name.
        		String ClassName = lnTestName.substring(lastdot + 1);         		
        		Log.d("autotest lnTestName", "ClassName = " + ClassName + "lastdot = " + lastdot);           		
        		
        		// resultCode is the test's own pass/skip/fail code; SetHashMapData ignores -1.
        		SetHashMapData(ClassName, resultCode);
        					
		        Class testCase = null;
		        // BacklightTest sends 2 on pass and 1 on back. Any other step, or no neighbouring
		        // test, leaves testCase null and ends the run.
		        switch (bd.getInt("AutoTestStep")) {
			        case 2: // next test
			        	testCase = PDTest.TCnext(lnTestName);
			        	break;			        	
			        case 1: // previous test
			        	testCase = PDTest.TCprev(lnTestName);
			        	break;
		        }
		        
		        if (testCase != null) {
		        	iCurrentTestName = testCase.getName();
		            Intent intent = new Intent(this, testCase);
		            startActivityForResult(intent, 0);
		        } else { 
		        	//finished 		        	
		        	bIsTestEnd = true;
		        	((LinearLayout)findViewById(R.id.layout1)).setVisibility(View.GONE);
		        	((LinearLayout)findViewById(R.id.layout2)).setVisibility(View.VISIBLE);
		        }
        	}
        }
    }

}
