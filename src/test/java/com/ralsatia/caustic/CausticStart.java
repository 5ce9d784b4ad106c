package com.ralsatia.caustic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

/**
 * Starts the app under Robolectric as a user's device would (README: "Start"): from the manifest's launcher intent,
 * external storage mounted, a microphone present, for -Dseconds (default 5), printing the app's log lines.
 * The tests start it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class CausticStart {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		ActivityController<? extends Activity> controller = launch();
		run(Long.getLong("seconds", 5) * 1000);
		controller.pause().stop().destroy();
		run(100);
	}

	static ActivityController<? extends Activity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launcher).setup();
		run(50);
		return controller;
	}

	// runs the main looper's work for a while, as the device's main thread would
	static void run(long millis) throws InterruptedException {
		await(millis, () -> false);
	}

	static boolean await(long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	static boolean alive(Class<?> threadClass) {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> threadClass.isInstance(t) && t.isAlive());
	}
}
