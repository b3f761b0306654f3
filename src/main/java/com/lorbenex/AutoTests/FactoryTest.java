/*
 * Menu activity with two buttons. The auto button opens AutoTests when the "test_result"
 * preferences have no "RtcTest" entry, and TestResultsView when they do. The single button opens
 * SingleTest.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class FactoryTest extends Activity implements View.OnClickListener{
	
	private Button bt_auto;
	private Button bt_single;	
	private SharedPreferences sharedPreferences;
	private boolean isFirst;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.factorytest);     
        
        bt_auto = (Button)findViewById(R.id.bt_autotest);
        bt_single = (Button)findViewById(R.id.bt_stest);     
        
        bt_auto.setOnClickListener(this);
        bt_single.setOnClickListener(this);
    }
	
	public void onStart(){
		super.onStart();
	}

	public void onStop(){
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_autotest:
			// Read again on each click, so results stored between clicks are taken into account.
			sharedPreferences = getSharedPreferences("test_result", MODE_PRIVATE);
			// Only whether the key exists matters; its value is only logged, with an empty string
			// shown when it is absent.
			if(!sharedPreferences.contains("RtcTest")){
				isFirst = true;
			}else{
				isFirst =false;
			}
			
			Log.i("MMI_TEST", "isFirst = " + isFirst + " ,RtcTest = " + sharedPreferences.getString("RtcTest", ""));
			// without stored results, run the auto test; otherwise show the results
			if(isFirst){
				startActivity(new Intent(FactoryTest.this, AutoTests.class));
			}else{
				startActivity(new Intent(FactoryTest.this, TestResultsView.class));
			}
			break;
		case R.id.bt_stest:
			// Opens the single-test screen unconditionally.
			startActivity(new Intent(FactoryTest.this, SingleTest.class));
			break;
		}
		
	}	

}
