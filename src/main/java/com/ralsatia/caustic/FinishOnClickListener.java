/*
 * Dialog button listener that finishes the owning activity whichever button is pressed, since the
 * button id is ignored.
 */
package com.ralsatia.caustic;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    private final CausticActivity activity;

    FinishOnClickListener(CausticActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int id) {
        activity.finish();
    }
}
