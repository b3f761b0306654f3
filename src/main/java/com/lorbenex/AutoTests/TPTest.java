/*
 * Runs the touch panel test across two screens. The first screen shows a header and waits for
 * volume up or D-pad up, which starts TPTestActivity once; that activity's boolean "result" extra
 * sets testResult and decides whether the finished or the failed message appears. A second up key
 * then returns testResult to the caller with the class name under "AutoTestCase", while back
 * before the test starts returns -1. A full wake lock is held from onStart to onStop.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class TPTest extends Activity {
    private final String TAG = "TPTest";
    /**
     * Becomes true once TPTestActivity has returned, so the next up key reports the result instead
     * of starting again.
     */
    private Boolean bTestComplete = false;
    private Boolean bTestStart = false;
    private long systemtime = 0;
    private PowerManager.WakeLock mPtWakeLock = null;
    private int counter = 3;
    /**
     * Result code reported to the caller: it stays 4 (failed) unless TPTestActivity returns
     * result=true, which sets it to 3 (pass).
     */
    int testResult = 4;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TPTestActivity's result code is ignored and only its extra counts; a missing intent
        // counts as failed.
        Boolean passed = false;
        if (data != null) {
            passed = data.getBooleanExtra("result", false);
        }
        if (passed) {
            testResult = 3;
            findViewById(R.id.tptestfinished).setVisibility(View.VISIBLE);
            findViewById(R.id.ContinueTest).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.tptestfailed).setVisibility(View.VISIBLE);
            findViewById(R.id.ContinueTest).setVisibility(View.VISIBLE);
        }
        bTestComplete = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tptest);
        findViewById(R.id.tptestfinished).setVisibility(View.GONE);
        findViewById(R.id.tptestfailed).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.header)).setText(getResources().getText(R.string.imei).toString() + ":" + Tools.getIMEI(this));
        
        systemtime = System.currentTimeMillis();
    }

    @Override
    public void onStart() {
        super.onStart();
        PowerManager pm = (PowerManager) getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        // A new lock is made on every start and released in onStop, so the screen is kept fully on
        // only between those two calls.
        mPtWakeLock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK, "AutoTests");

        if (mPtWakeLock != null) {
            if (!mPtWakeLock.isHeld()) {
                mPtWakeLock.acquire();
            }
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();

        if (mPtWakeLock.isHeld()) {
            mPtWakeLock.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (bTestComplete)
                    TestCompleted(2);
                else {
                    if (!bTestStart) {
                        bTestStart = true;

                        findViewById(R.id.ContinueTest).setVisibility(View.GONE);
                        findViewById(R.id.BackTest).setVisibility(View.GONE);
                        Intent tptestintent = new Intent(this, TPTestActivity.class);
                        startActivityForResult(tptestintent, 1);
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // A down key within 500 ms of onCreate is ignored as a bounce; ret stays true in
                // every branch here, so a down key is always consumed.
                if ((System.currentTimeMillis() - systemtime) < 500) {
                    Log.i("onKeyDown", "Debouce!");
                    break;
                }

                if (bTestStart) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
                // Once the test has started, back is consumed and does nothing; before that it
                // returns -1, which SingleTest discards.
                if (!bTestStart) {
                    testResult = -1;
                    TestCompleted(1);
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    public void TestCompleted(int step) {
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        // The full class name is sent, and SingleTest keeps only the part after the last dot.
        bundle.putString("AutoTestCase", getClass().getName());
        bundle.putInt("AutoTestStep", step);
        intent.putExtras(bundle);

        Log.d(TAG, "------testResult = " + testResult);

        // testResult becomes the result code the caller receives in onActivityResult.
        setResult(testResult, intent);
        finish();
    }
}
