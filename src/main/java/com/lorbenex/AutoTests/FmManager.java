package com.lorbenex.AutoTests;

import android.content.Context;
import android.os.Handler;

import qcom.fmradio.FmReceiver;

/**
 * Drives the FM receiver for FmTest. searchUP tells the handler with message 0 once the tune
 * completes; frequencies are in kHz.
 */
public class FmManager {
	private final FmReceiver mReceiver = new FmReceiver();
	private final Handler mHandler;

	public FmManager(Context context, Handler handler) {
		mHandler = handler;
	}

	public void openFM() {
		mReceiver.enable();
	}

	public void closeFM() {
		mReceiver.disable();
	}

	public boolean isFmOn() {
		return mReceiver.isEnabled();
	}

	public void searchUP() {
		mReceiver.seekUp();
		mHandler.sendEmptyMessage(0);
	}

	public int getFrequency() {
		return mReceiver.getTunedFrequency();
	}
}
