/*
 * Whenever the system reports that the fullscreen flag has been cleared, reapplies the same flags
 * as HideSystemUiRunnable. This puts the GL view back into fullscreen, and into immersive mode
 * when immersiveMode is set.
 */
package com.ralsatia.caustic;

import android.view.View;

final class SystemUiVisibilityListener implements View.OnSystemUiVisibilityChangeListener {
    private final CausticActivity activity;

    SystemUiVisibilityListener(CausticActivity activity) {
        this.activity = activity;
    }

    public final void onSystemUiVisibilityChange(int visibility) {
        if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            activity.glView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | (activity.immersiveMode ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) : 0));
        }
    }
}
