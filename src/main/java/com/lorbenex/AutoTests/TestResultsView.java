/*
 * Shows a list of test names with their results, each row green when the result is "Pass" and red
 * otherwise, plus an NV line. The "mmiTest" intent extra picks the data source. No extra, or an
 * empty one, reads saved results from the "test_result" preferences. "signalresult" shows
 * SingleTest.testMaps. "autoresult" shows AutoTestBase.testMaps and also saves each result and the
 * NV value, so a later launch without the extra can show them. The back button clears the shared
 * row data and then returns to the caller, FactoryTest or AutoTests, depending on the same extra.
 */
package com.lorbenex.AutoTests;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class TestResultsView extends ListActivity {
	private final String TAG = "TestResultsView";

	/**
	 * Rows read by ResultAdapter on every call. Each map holds the strings "test_case" and
	 * "test_result".
	 */
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Filled only in saved-results mode and set to null by the back button. Being public and
	 * static, it outlives any one instance of this activity.
	 */
	public static HashMap[] resultMaps;	
	private static int Testcount ;
	private Button backbutton;
	
	private SharedPreferences sharedPreferences;
	private TextView mNVResult;

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testresult);
		list = new ArrayList<HashMap<String, String>>();
		final String mmiTest = getIntent().getStringExtra("mmiTest");
		Log.i("MMI_TEST", "mmiTest = "+mmiTest);

		// In saved-results mode the array is sized by PDTest.TCsize(), but InitHashMapData writes
		// indices 0 to 23, so that size must be at least 24.
		if(mmiTest==null||mmiTest.isEmpty()){
			sharedPreferences = getSharedPreferences("test_result", MODE_PRIVATE);
			Testcount = PDTest.TCsize();
			resultMaps = new HashMap[Testcount];

			InitHashMapData(resultMaps,sharedPreferences);

			for ( int i = 0; i < resultMaps.length; i++) {
				list.add(resultMaps[i]);
			}
		}
        	// This is not an else-if of the branch above, but the two cannot both match, since
        	// that branch needs a null or empty extra.
        	if(mmiTest!=null&&mmiTest.equals("signalresult")){
        		//add SingleTest data to list.
        		for (int i = 0; i < SingleTest.testMaps.length; i++) {
        			list.add(SingleTest.testMaps[i]); 			
        		}	
        	}
        	else if(mmiTest!=null&&mmiTest.equals("autoresult")){
        		//add AutoTestBase data to list and store each result.
        		
        		for (int i = 0; i < AutoTestBase.testMaps.length; i++) {
        			list.add(AutoTestBase.testMaps[i]);
        			
        			// Each result is stored under its test_case name, which is the same kind of
        			// key InitHashMapData reads back. commit writes synchronously, once per entry.
        			sharedPreferences = getSharedPreferences("test_result", MODE_PRIVATE);
        			SharedPreferences.Editor editor = sharedPreferences.edit();
        			editor.putString(AutoTestBase.testMaps[i].get("test_case").toString(),AutoTestBase.testMaps[i].get("test_result").toString());
        			editor.commit();
        		}      		
        		
        	}  	
                
        setListAdapter(new ResultAdapter());  
        backbutton = (Button) findViewById(R.id.back);
		// Every branch clears resultMaps and the row list before leaving. "autoresult" simply
		// finishes back to whoever started it, while the other two start FactoryTest or AutoTests
		// explicitly.
		backbutton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mmiTest!=null&&mmiTest.equals("autoresult")){
					Log.i("MMI_TEST", "back1");
					 resultMaps = null;
					 list = null;
					 finish();
				}
				else if(mmiTest!=null&&mmiTest.equals("signalresult")){
					Log.i("MMI_TEST", "back2");
					 resultMaps = null;
					 list = null;
					 Intent intent = new Intent(TestResultsView.this,FactoryTest.class);
					 startActivity(intent);
					 finish();
				}
				else{
					Log.i("MMI_TEST", "back3");
					 resultMaps = null;
					 list = null;
					 Intent intent = new Intent(TestResultsView.this,AutoTests.class);
					 startActivity(intent);
					 finish();
				}
			}
		});
		mNVResult = (TextView)findViewById(R.id.nv_result);	
		// Saved mode shows the stored "nv_result", or an empty string if it is absent. "result"
		// shows SingleTest.getNV(), and "autoresult" shows AutoTestBase.getNV() and saves it. For
		// "signalresult" the layout's own text is left in place.
		if(mmiTest==null||mmiTest.isEmpty()){
			mNVResult.setText("NV: "+sharedPreferences.getString("nv_result",""));
		}
       	if(mmiTest!=null&&mmiTest.equals("result")){				
			mNVResult.setText("NV: " + SingleTest.getNV());
		}
		else if(mmiTest!=null&&mmiTest.equals("autoresult")){	
		
			mNVResult.setText("NV: " + AutoTestBase.getNV());
			
			// Uses the preferences object assigned inside the autoresult loop above.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("nv_result",AutoTestBase.getNV());
			editor.commit();
			
		}
    }
    
	/**
	 * Builds the 24 saved-results rows in a fixed display order. Each name serves as both the row
	 * label and the preference key. A missing key yields an empty result, which getView shows in
	 * red. It writes straight into the static resultMaps.
	 */
	protected void InitHashMapData(HashMap[] maps,SharedPreferences sharedPreferences){
		resultMaps[0] = new HashMap<String, String>();
		resultMaps[0].put("test_case", "RtcTest");
		resultMaps[0].put("test_result", sharedPreferences.getString("RtcTest",""));
		
		resultMaps[1] = new HashMap<String, String>();
		resultMaps[1].put("test_case", "KeyTest");
		resultMaps[1].put("test_result", sharedPreferences.getString("KeyTest",""));

		resultMaps[2] = new HashMap<String, String>();
		resultMaps[2].put("test_case", "LEDTest");
		resultMaps[2].put("test_result",sharedPreferences.getString("LEDTest",""));

		resultMaps[3] = new HashMap<String, String>();
		resultMaps[3].put("test_case", "TPTest");
		resultMaps[3].put("test_result", sharedPreferences.getString("TPTest",""));

		resultMaps[4] = new HashMap<String, String>();
		resultMaps[4].put("test_case", "LCDTest");
		resultMaps[4].put("test_result", sharedPreferences.getString("LCDTest",""));

		resultMaps[5] = new HashMap<String, String>();
		resultMaps[5].put("test_case", "BacklightTest");
		resultMaps[5].put("test_result", sharedPreferences.getString("BacklightTest",""));

		resultMaps[6] = new HashMap<String, String>();
		resultMaps[6].put("test_case", "BatteryTest");
		resultMaps[6].put("test_result", sharedPreferences.getString("BatteryTest",""));

		resultMaps[7]= new HashMap<String, String>();
		resultMaps[7].put("test_case", "AudioSpeakerTest");
		resultMaps[7].put("test_result", sharedPreferences.getString("AudioSpeakerTest",""));

		resultMaps[8] = new HashMap<String, String>();
		resultMaps[8].put("test_case", "ReceiverTest");
		resultMaps[8].put("test_result", sharedPreferences.getString("ReceiverTest",""));

		resultMaps[9] = new HashMap<String, String>();
		resultMaps[9].put("test_case", "MicTest2");
		resultMaps[9].put("test_result", sharedPreferences.getString("MicTest2",""));

		resultMaps[10] = new HashMap<String, String>();
		resultMaps[10].put("test_case", "AudioHPTest");
		resultMaps[10].put("test_result", sharedPreferences.getString("AudioHPTest",""));

		resultMaps[11] = new HashMap<String, String>();
		resultMaps[11].put("test_case", "PhoneMicTest");
		resultMaps[11].put("test_result", sharedPreferences.getString("PhoneMicTest",""));
		
		resultMaps[12] = new HashMap<String, String>();
		resultMaps[12].put("test_case", "GsensorTest");
		resultMaps[12].put("test_result", sharedPreferences.getString("GsensorTest",""));

		resultMaps[13] = new HashMap<String, String>();
		resultMaps[13].put("test_case", "PsensorTest");
		resultMaps[13].put("test_result", sharedPreferences.getString("PsensorTest",""));

		resultMaps[14] = new HashMap<String, String>();
		resultMaps[14].put("test_case", "LightSensorTest");
		resultMaps[14].put("test_result", sharedPreferences.getString("LightSensorTest",""));

		resultMaps[15] = new HashMap<String, String>();
		resultMaps[15].put("test_case", "GPSTest");
		resultMaps[15].put("test_result", sharedPreferences.getString("GPSTest",""));
		
		resultMaps[16] = new HashMap<String, String>();
		resultMaps[16].put("test_case", "VibratorTest");
		resultMaps[16].put("test_result", sharedPreferences.getString("VibratorTest",""));
		
		resultMaps[17] = new HashMap<String, String>();
		resultMaps[17].put("test_case", "WifiTest");
		resultMaps[17].put("test_result", sharedPreferences.getString("WifiTest",""));

		resultMaps[18] = new HashMap<String, String>();
		resultMaps[18].put("test_case", "BluetoothTest");
		resultMaps[18].put("test_result", sharedPreferences.getString("BluetoothTest",""));

		resultMaps[19] = new HashMap<String, String>();
		resultMaps[19].put("test_case", "CameraTest");
		resultMaps[19].put("test_result", sharedPreferences.getString("CameraTest",""));
		
		resultMaps[20] = new HashMap<String, String>();
		resultMaps[20].put("test_case", "FrontCameraTest");
		resultMaps[20].put("test_result", sharedPreferences.getString("FrontCameraTest",""));

		resultMaps[21] = new HashMap<String, String>();
		resultMaps[21].put("test_case", "FlashlightTest");
		resultMaps[21].put("test_result", sharedPreferences.getString("FlashlightTest",""));

		resultMaps[22] = new HashMap<String, String>();
		resultMaps[22].put("test_case", "SimCardTest");
		resultMaps[22].put("test_result", sharedPreferences.getString("SimCardTest",""));

		resultMaps[23] = new HashMap<String, String>();
		resultMaps[23].put("test_case", "SdcardTest");
		resultMaps[23].put("test_result", sharedPreferences.getString("SdcardTest",""));

	
	}
    
    
	
	/**
	 * Only logs the tapped row's id and position.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
	    Log.d(TAG,"id----------------"+id);
	    Log.d(TAG,"position----------"+position);
	}
	
	/**
	 * Up or down finishes straight back to the caller without clearing the shared data, unlike the
	 * back button. Other keys, including back, get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			finish();	
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			finish();	
			return true;
		}
		return false;
	} 
	
    /**
     * Adapts the row list. The item id is simply the position.
     */
    private class ResultAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call and ignores convertView. A row whose result is null
		 * stays blank. The match on "Pass" is exact and case-sensitive, so an empty or any other
		 * result shows red.
		 */
		@Override
		public View getView(int position,View convertView, ViewGroup parent) {			
			View view = getLayoutInflater().inflate(R.layout.user,null);
			final TextView test_case = (TextView) view.findViewById(R.id.test_case);
			final TextView test_result = (TextView) view.findViewById(R.id.test_result);			
			if(list.get(position).get("test_result")!=null){
				test_case.setText(list.get(position).get("test_case"));
				test_result.setText(list.get(position).get("test_result"));
				
				if(list.get(position).get("test_result").equals("Pass")){
					test_case.setTextColor(Color.GREEN);
					test_result.setTextColor(Color.GREEN);
				}else{
					test_case.setTextColor(Color.RED);
					test_result.setTextColor(Color.RED);
				}						
			}			
			return view;
		}		
	}

}
