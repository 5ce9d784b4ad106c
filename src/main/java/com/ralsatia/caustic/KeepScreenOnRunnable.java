/*
 * Adds the window's keep-screen-on flag for any nonzero keepScreenOn and clears it for zero. As a
 * Runnable, it can be posted to the thread that owns the window.
 */
package com.ralsatia.caustic;

import android.view.WindowManager.LayoutParams;

final class KeepScreenOnRunnable implements Runnable {
    private final CausticActivity activity;
    private final int keepScreenOn;

    KeepScreenOnRunnable(CausticActivity activity, int keepScreenOn) {
        this.activity = activity;
        this.keepScreenOn = keepScreenOn;
    }

    public final void run() {
        if(keepScreenOn != 0) {
            activity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
