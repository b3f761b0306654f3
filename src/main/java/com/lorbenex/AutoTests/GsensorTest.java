/*
 * Runs an accelerometer check as an Activity: the user holds the device in three orientations in
 * turn, and the outcome goes back to the caller through setResult. The first up key calls Test,
 * which registers a listener and then posts stepThread. The listener copies each reading into x, y
 * and z, and sets step to 1 once y reaches 5. Every 500 ms stepThread calls check, which counts
 * readings where the current step's axis is at least 5, and moves step from 1 to 4 as step() sets
 * the per-step flags. Timeouts or a missing sensor set bFinished, and a later up key reports the
 * result.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class GsensorTest extends Activity
{
	final String tag = "GsensorTest";

	// do calibration or not
	private final boolean DO_CALIBRATION = true;
	
	private SensorManager mSensorManager = null; // G-Sensor Manager object

	private Handler mHandler = new Handler();// 声明Handler对象，把信息显示到主线程
	private Sensor sensor;// 声明Sensor对象，

	private TextView mText;
	private TextView mText2; // 声明一个文本视图对象
	private TextView mCommand;

	/**
	 * Latest reading from the listener, which check reads every 500 ms. A value of 5 or more on an
	 * axis counts as holding that orientation.
	 */
	private float x = 0, y = 0, z = 0; // 声明坐标x,y,z

	/**
	 * bPrepared is set when y first reaches 5. bVertical, bHorizon and bLiedown are set by step().
	 * bFailed marks a timeout, and bIsEmpty marks that no accelerometer was found. bStopNow is set
	 * in onStop so the listener unregisters on its next event. bStarted marks that the first up
	 * press has happened.
	 */
	boolean bPrepared = false;
	boolean bCalibrated = false;
	boolean bVertical = false;
	boolean bHorizon = false;
	boolean bLiedown = false;
	boolean bFinished = false;
	boolean bFailed = false;
	boolean bStopNow = false;
	
	boolean bStarted = false;
	boolean bIsEmpty = false;
	/**
	 * systemtime is the time of the last key accepted by onKeyDown, starting at creation.
	 * starttime marks when the current phase began and feeds the 30-second and 60-second timeouts.
	 */
	private long systemtime = 0;
	private long starttime = 0;
	private PowerManager.WakeLock mPtWakeLock = null;
	
	/**
	 * count holds the qualifying checks for the current phase. step is the current phase, 0 until
	 * calibration and then 1 to 4.
	 */
	private int count;
	private int step;
	int testResult = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gsensortest);

		mText = (TextView) findViewById(R.id.gsensor); // 通过findViewById取得组件TextView
		mText2 = (TextView) findViewById(R.id.gsensor2);
		mCommand = (TextView) findViewById(R.id.command);
		mCommand.setVisibility(View.GONE);
		
		// Get IMEI
		TextView imei = (TextView) findViewById(R.id.header);
		imei.setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(GsensorTest.this));

		Log.d("G-Sensor Test", ">>>>>>onCreate");
		systemtime = System.currentTimeMillis();
	}

	@Override
	public void onStart() 
	{
        super.onStart();
        mPtWakeLock = ((PowerManager) getApplicationContext().getSystemService(
        		Context.POWER_SERVICE)).newWakeLock(
        				PowerManager.FULL_WAKE_LOCK, "AutoTests");
        if(mPtWakeLock != null && !mPtWakeLock.isHeld())
        {
            mPtWakeLock.acquire();
        } 
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Keys within 500 ms of the last accepted key are ignored, and ignored keys do not move
		// systemtime. Example: a key at 1000 is accepted, 1300 is ignored, and 1600 is accepted.
		if (systemtime!=0 && System.currentTimeMillis() - systemtime < 500) 
		{
			Log.i("onKeyDown", "Debouce!");
			return true;
		}

		systemtime = System.currentTimeMillis();
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.d("G-Sensor Test", ">>>>>>KEYCODE_BACK");
			// Starts only once. An up press after the start, before finish, reports the initial 4.
			// After finish the code is 4 when no accelerometer was found or the run failed, otherwise 3.
			if ((bFinished == false) && (bStarted == false)) 
			{
				if(bPrepared != true)
				{
					bStarted = true;
					TextView instruction = (TextView) findViewById(R.id.outputView);
					instruction.setVisibility(View.GONE);

					TextView testinstruction = (TextView) findViewById(R.id.backtest);
					testinstruction.setVisibility(View.GONE);

					mText.setText(getResources().getText(R.string.gsensorvertical).toString());
					mText.setVisibility(View.VISIBLE);

					// Test may set bFinished at once when there is no accelerometer. stepThread is
					// then not posted, as no listener would ever remove it.
					Test();

					step = 0;
					if (bFinished == false)
					{
						// The first check runs one second after the start, then every 500 ms.
						mHandler.postDelayed(stepThread, 1000);
					}
				}

			}
			// test already started or finished, report the result and leave
			else
			{
				if(bFinished == true)
				{
					if(bIsEmpty == true || bFailed == true)
					{
						testResult = 4;
					}
					else
					{
						testResult = 3;
					}
				}

				TestCompleted(2);
			}
			return true;

		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Down is consumed with no effect whether or not the test has started.
			if (bStarted == true)
			{
				return true;
			}
			return true;

		case KeyEvent.KEYCODE_BACK:
			// Back works only before the start. Afterwards it is consumed, so the test can only be
			// left through the up key.
			if (bStarted == false)
			{
				testResult = -1;
				TestCompleted(1);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the sensor service and picks the first accelerometer. If there is none, it shows the
	 * failure text and sets bIsEmpty and bFinished without registering anything. Otherwise it
	 * records starttime, which opens both the 30-second calibration window and the first 60-second
	 * step window, and registers the listener at SENSOR_DELAY_UI.
	 */
	public void Test() 
	{
		Log.d("G-Sensor Test", ">>>>>>>Test");
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager == null) 
		{
			mText.setText(getResources().getText(R.string.gsensorfailed).toString());
			Log.d("G-Sensor Test", ">>>>>>>mSensorManager==null");
			bFinished = true;
			return;
		}

		List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if(mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty())
		{
			mText.setText(getResources().getText(R.string.gsensorfailed).toString());
			bIsEmpty = true;
			bFinished = true;  // set finish flag
			Log.d("G-Sensor Test", ">>>>>>>Sensor.TYPE_ACCELEROMETER).isEmpty()");
			return;
		}

		if (sensors.size() > 0) 
		{
			starttime = System.currentTimeMillis();
			sensor = sensors.get(0);
			mSensorManager.registerListener(
			// 如果结果不为空，则列表中第一个G-sensor 设为默认的加速传感器
			new SensorEventListener() 
			{ // 通过实现SensorEventListener监听G-sensor动作
				// A method of the listener itself, not the Activity lifecycle callback; it only
				// unregisters this listener.
				protected void onStop() 
				{ // 监听被终止时调用此方法
					mSensorManager.unregisterListener(this); // 注销监听程序
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy)
				{
				}

				@Override
				public void onSensorChanged(SensorEvent event) 
				{
					// On the first event after the test finishes or fails, or after the Activity
					// stops, the listener unregisters itself and cancels stepThread, which ends
					// the 500 ms loop as well.
					if(bFinished == true || bFailed == true || bStopNow == true)
					{
						bStopNow = false;
						mHandler.removeCallbacks(stepThread);
						onStop();
						mText2.setText(""); 
						mText2.setVisibility(View.VISIBLE);
						Log.d("GSensor Test", "onStop()");
					}
						
					Log.d("G-Sensor Test", ">>>>>>>onSensorChanged");
					x = event.values[0]; // 取得x,y,z三个坐标的G-sensor的值
					y = event.values[1];
					z = event.values[2];
					String msg = "\n x-axis: " + x + " \n y-axis: " + y + " \n z-axis: " + z; // 构建x,y,z三个坐标的G-sensor的值的要显示的文本内容
					mText2.setText(msg); // 将得到的G-sensor值的文本显示出来
					
					// Fails if y has not reached 5 within 30 seconds of registration. Example:
					// with starttime 0, an event at 30000 while bPrepared is false sets bFailed
					// and bFinished, and the next event unregisters the listener.
					if ((bPrepared == false) && (System.currentTimeMillis() - starttime >= 30000))
					{
						Log.d("GSensor Test", ">>>>>>Test Failed");
						mCommand.setVisibility(View.VISIBLE);
						mCommand.setText(getResources().getText(R.string.gsensorfailed).toString());
						mText.setText("");
						bFailed = true;
						bFinished = true;
					}
					
					// Calibration moves step to 1 without resetting starttime, so step 1's
					// 60-second limit counts from registration.
					if (DO_CALIBRATION && bPrepared == false && y >= 5) 
					{
						bPrepared = true;
						step = 1;
					}
				}
			} // 注册listener,第二个参数是G-Sensor的对象，第三个参数是指定G-sensor动作参数取样周期，这里设为SENSOR_DELAY_UI
			, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * Marks the given phase as held long enough and restarts the 60-second clock for the next
	 * phase. Values outside 1 to 3 only reset the clock.
	 */
	public void step(int step) 
	{
		starttime = System.currentTimeMillis();
		switch (step) 
		{
		case 1:
			bVertical = true;
			break;

		case 2:
			bHorizon = true;
			break;

		case 3:
			bLiedown = true;
			break;
		}
	}

	/**
	 * Reschedules itself every 500 ms until the listener, TestCompleted or a restart removes it. It
	 * needs 5 qualifying checks, not necessarily consecutive, because count is not reset on a miss.
	 */
	Runnable stepThread = new Runnable() 
	{ // 通过实现Runable接口的Run()显示数据
		@Override
		public void run() 
		{
			check();
			// When count reaches 5 on step 1, step(1) sets bVertical and count goes to 0. The next
			// check with y at least 5 sets count to 1 and moves step to 2, so steps 2 and 3 need
			// only four more qualifying checks before their flags are set.
			if (count >= 5) 
			{
				count = 0;
				step(step);
			}

			// fail if the current step has not completed within 60 seconds
			else if (System.currentTimeMillis() - starttime >= 60000)
			{
				mCommand.setText(getResources().getText(R.string.gsensorfailed).toString());
				mText.setText("");
				bFinished = true;
				bFailed = true;
				Log.d("GSensor Test", ">>>>>>Test Failed");
			}

			mHandler.postDelayed(stepThread, 500); // 信息每500毫秒更新一次
		}
	};

	/**
	 * Does nothing until calibration sets bPrepared. It counts a reading whose axis is at least 5:
	 * y for step 1, x for step 2, z for step 3. While that step's flag is unset it shows the hold
	 * hint. Once step() has set the flag, the next qualifying reading advances step and shows the
	 * next command. Readings below 5 change nothing.
	 */
	public void check() 
	{
		if ((DO_CALIBRATION == false) || (bPrepared == true)) 
		{
			if (step == 1 && y >= 5) 
			{
				count += 1;
				mCommand.setVisibility(View.VISIBLE);
				mCommand.setText(getResources().getText(R.string.gsensorvertical).toString());
				mText.setText("");
				
				if (bVertical) 
				{
					step = 2;
					mCommand.setText(getResources().getText(R.string.gsensorrotate).toString());
				}
				else
				{
					mText.setText(getResources().getText(R.string.gsensorhold).toString());
				}
			} 
			
			else if (step == 2 && x >= 5) 
			{
				count += 1;
				mText.setText("");
				
				if (bHorizon) 
				{
					step = 3;
					mCommand.setText(getResources().getText(R.string.gsensorliedown).toString());
				}
				else
				{
					mText.setText(getResources().getText(R.string.gsensorhold).toString());
				}
			} 
			
			else if (step == 3 && z >= 5) {
				count += 1;
				
				if (bLiedown) 
				{
					step = 4;
					mCommand.setText(getResources().getText(R.string.gsensorpassed).toString());
					mText.setVisibility(View.GONE);
				}
				else
				{
					mText.setText(getResources().getText(R.string.gsensorhold).toString());
				}
			} 
			else if (step == 4) 
			{
				TextView continuetest = (TextView) findViewById(R.id.continuetest);
				continuetest.setVisibility(View.VISIBLE);
				bFinished = true; // set finish flag
				return;
			}
		}
	}
	
	/**
	 * Packs this class name and the given step into the result Intent, sets testResult as the
	 * code, cancels stepThread and finishes. The sensor listener is left to unregister itself on
	 * its next event.
	 */
	public void TestCompleted(int step)
	{
		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		
		bundle.putString("AutoTestCase", this.getClass().getName());
		bundle.putInt("AutoTestStep", step);

		resultIntent.putExtras(bundle);
		setResult(testResult, resultIntent);
		mHandler.removeCallbacks(stepThread);
		
		finish();
	}

	@Override
    public void onStop() 
    {
        super.onStop();
        //unlock the screen-off mode
        if(mPtWakeLock.isHeld())
        {
        	mPtWakeLock.release();
        }
        // The listener checks this flag on its next event, then unregisters itself and cancels
        // stepThread.
        bStopNow = true;
    }
	
	@Override
	public void onRestart()
	{
		super.onRestart();
		
		// An unfinished test is reset so the next up press calls Test again, which sets starttime
		// and step afresh. A finished test keeps its flags, so the up key still reports its
		// outcome.
		if (bFinished == false)
		{
			bPrepared = false;
			bCalibrated = false;
			bVertical = false;
			bHorizon = false;
			bLiedown = false;
			bFailed = false;
			bStopNow = false;
			bIsEmpty = false;
			bStarted = false;
			count = 0;
			mHandler.removeCallbacks(stepThread);
			
			TextView instruction = (TextView) findViewById(R.id.outputView);
			instruction.setText(getResources().getText(R.string.gsensorliedown).toString());
			instruction.setVisibility(View.VISIBLE); // 显示正在测试的文本提示
			
			TextView command = (TextView) findViewById(R.id.command); // 通过findViewById取得组件TextView
			command.setVisibility(View.GONE);
			
			TextView ContinueTest = (TextView) findViewById(R.id.continuetest);
			ContinueTest.setVisibility(View.VISIBLE);
			
			TextView BackTest = (TextView) findViewById(R.id.backtest);
			BackTest.setVisibility(View.VISIBLE);

			TextView gsensor_result1 = (TextView) findViewById(R.id.gsensor);
			gsensor_result1.setText("");
			gsensor_result1.setVisibility(View.VISIBLE);
			
			TextView gsensor_result2 = (TextView) findViewById(R.id.gsensor2);
			gsensor_result2.setText("");
			gsensor_result2.setVisibility(View.VISIBLE);
		}
	}
}
