/*
 * Sets fullscreen flags on the activity's GL view, adding sticky immersive mode and hidden
 * navigation only when immersiveMode is set.
 */
package com.ralsatia.caustic;

import android.view.View;

final class HideSystemUiRunnable implements Runnable {
    private final CausticActivity activity;

    HideSystemUiRunnable(CausticActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        activity.glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | (activity.immersiveMode ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) : 0));
    }
}
