/*
 * Shows TPTestView full screen and closes on volume up or D-pad up, setting result code 1 and a
 * "result" extra of false.
 */
package com.lorbenex.AutoTests;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class TPTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so these calls have to keep
        // this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(new TPTestView(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This runs on every key press, so the pending result is set back to false each time;
        // every key is consumed, back included, so only the two up keys close the screen.
        Intent intent = new Intent();
        intent.putExtra("result", false);
        setResult(1, intent);

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                finish();
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                finish();
                break;
            default:
                break;
        }
        return true;
    }
}
