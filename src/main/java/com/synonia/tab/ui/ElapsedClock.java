/*
 * Returns SystemClock.elapsedRealtime divided by 1000 as a float, so a reading of 2500 ms comes
 * back as 2.5 seconds.
 */
package com.synonia.tab.ui;

import android.content.Context;
import android.os.SystemClock;

/**
 * Reads the time elapsed since boot, including deep sleep, so two readings taken while the
 * screen was off still differ by the real time between them.
 */
public class ElapsedClock {

    public static float elapsedSeconds(Context context) {
        return SystemClock.elapsedRealtime() / 1000f;
    }
}
