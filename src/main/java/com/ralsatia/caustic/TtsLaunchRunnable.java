/*
 * Looks up a third-party tool's launch intent. If the tool is found and rootPath is set, starts it
 * with a custom action and an output folder under rootPath. If the tool is installed but rootPath
 * is null, nothing happens. If the tool is missing or any exception occurs, its store listing is
 * opened instead.
 */
package com.ralsatia.caustic;

import android.content.Intent;
import android.net.Uri;

final class TtsLaunchRunnable implements Runnable {
    private final CausticActivity activity;

    TtsLaunchRunnable(CausticActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        boolean found = true;
        try {
            Intent tts = activity.getPackageManager().getLaunchIntentForPackage("com.polynomialc.vocality.tts");
            if (tts != null) {
                if (activity.rootPath != null) {
                    Intent editIntent = new Intent();
                    // Only the component is reused from the launch intent, so the custom action
                    // and extra go straight to the tool's activity.
                    editIntent.setComponent(tts.getComponent());
                    editIntent.setAction("com.ralsatia.THIRDPARTYTOOL");
                    editIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    editIntent.putExtra("output_folder", activity.rootPath + "caustic/samples/editor/");
                    activity.startActivityForResult(editIntent, 0);
                }
            } else {
                found = false;
            }
        } catch (Exception e) {
            found = false;
        }

        // Open the store page when the tool is not installed
        if(!found) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.polynomialc.vocality.tts")));
        }
    }
}
