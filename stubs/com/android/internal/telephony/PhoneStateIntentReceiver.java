/*
 * Stand-in for the framework's PhoneStateIntentReceiver, which the SDK 35 host no longer holds.
 * Only the members SimCardTest calls: while registered it keeps the last service state and signal
 * strength that the telephony broadcasts report, and posts the chosen message to the handler
 * (where one was given) when either changes.
 */
package com.android.internal.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.telephony.ServiceState;

public class PhoneStateIntentReceiver extends BroadcastReceiver {
    /** Broadcast of the signal strength; its extra "GsmSignalStrength" is in ASU (99 unknown). */
    static final String ACTION_SIGNAL_STRENGTH_CHANGED = "android.intent.action.SIG_STR";

    private final Context mContext;
    private final Handler mHandler;
    private final IntentFilter mFilter = new IntentFilter();
    private int mSignalStrengthWhat = -1;
    private int mServiceStateWhat = -1;
    private ServiceState mServiceState = new ServiceState();
    private int mAsu = 99;

    public PhoneStateIntentReceiver(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    public void notifySignalStrength(int what) {
        mSignalStrengthWhat = what;
        mFilter.addAction(ACTION_SIGNAL_STRENGTH_CHANGED);
    }

    public void notifyServiceState(int what) {
        mServiceStateWhat = what;
        mFilter.addAction(Intent.ACTION_SERVICE_STATE);
    }

    public void registerIntent() {
        mContext.registerReceiver(this, mFilter);
    }

    public void unregisterIntent() {
        mContext.unregisterReceiver(this);
    }

    public ServiceState getServiceState() {
        return mServiceState;
    }

    /** -113 dBm plus 2 dB an ASU step (3GPP TS 27.007), or -1 while the strength is unknown. */
    public int getSignalStrengthDbm() {
        return mAsu == 99 ? -1 : -113 + 2 * mAsu;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SERVICE_STATE.equals(intent.getAction())) {
            ServiceState state = ServiceState.newFromBundle(intent.getExtras());
            if (!state.equals(mServiceState)) {
                mServiceState = state;
                notify(mServiceStateWhat);
            }
        } else if (ACTION_SIGNAL_STRENGTH_CHANGED.equals(intent.getAction())) {
            int asu = intent.getIntExtra("GsmSignalStrength", 99);
            if (asu != mAsu) {
                mAsu = asu;
                notify(mSignalStrengthWhat);
            }
        }
    }

    private void notify(int what) {
        if (mHandler != null && what >= 0) {
            mHandler.sendEmptyMessage(what);
        }
    }
}
