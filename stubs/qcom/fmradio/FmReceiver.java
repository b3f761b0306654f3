/*
 * Stand-in for the FM receiver chip that the vendor library qcomfm_jni drives on the device. It
 * keeps power and the tuned frequency on the FM band, and seeks to the next station it hears.
 * The stations it hears come from the system property "fm.stations", a comma-separated list of
 * frequencies in MHz (for example "91.5,98.1"); with none set it hears nothing.
 */
package qcom.fmradio;

import android.os.SystemProperties;

public class FmReceiver {
    public static final int BAND_LOW_KHZ = 87500;
    public static final int BAND_HIGH_KHZ = 108000;

    private boolean mEnabled;
    private int mFrequency = BAND_LOW_KHZ;

    public synchronized void enable() {
        mEnabled = true;
    }

    public synchronized void disable() {
        mEnabled = false;
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    /** The tuned frequency in kHz, or 0 while powered off. */
    public synchronized int getTunedFrequency() {
        return mEnabled ? mFrequency : 0;
    }

    /**
     * Tunes to the lowest station above the tuned frequency, wrapping round at the top of the
     * band; stays put when powered off or when it hears no station.
     */
    public synchronized void seekUp() {
        if (!mEnabled) {
            return;
        }
        int next = 0, lowest = 0;
        for (String mhz : SystemProperties.get("fm.stations", "").split(",")) {
            if (mhz.trim().isEmpty()) {
                continue;
            }
            int khz = Math.round(Float.parseFloat(mhz.trim()) * 1000);
            if (khz < BAND_LOW_KHZ || khz > BAND_HIGH_KHZ) {
                continue;
            }
            if (lowest == 0 || khz < lowest) {
                lowest = khz;
            }
            if (khz > mFrequency && (next == 0 || khz < next)) {
                next = khz;
            }
        }
        if (next != 0 || lowest != 0) {
            mFrequency = next != 0 ? next : lowest;
        }
    }
}
