/*
 * Each run injects a backslash key down and up through Instrumentation, logging an error instead
 * of failing when the system refuses the injection.
 */
package com.ralsatia.caustic;

import android.app.Instrumentation;
import android.util.Log;
import android.view.KeyEvent;

import java.util.TimerTask;

final class FakeKeyTask extends TimerTask {
    public final void run() {
        try {
            new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACKSLASH);
        } catch(SecurityException e) {
            Log.e("FakeKeyGenerator", "sendFakeKeyEvent() was out of focus");
        }
    }
}
