/*
 * Robolectric tests of CausticActivity as launched from the manifest's launcher intent by
 * CausticStart. They cover the full-screen GL view, audio, recording, MIDI polling and billing at
 * start; the no-storage dialog; storing the billing token; the native callbacks for keeping the
 * screen on and launching the TTS tool; and hiding returning system bars again. start() mounts
 * external storage before launching, and finish destroys the activity unless it is already
 * destroyed. After each callback or click, the tests run the main looper briefly, because the
 * activity posts that work to the UI thread.
 */
package com.ralsatia.caustic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CausticActivityTest {
	/**
	 * The view's whole visibility is compared with this mask, so a missing or extra flag fails the
	 * check.
	 */
	private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	private ActivityController<? extends Activity> controller;

	private CausticActivity start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = CausticStart.launch();
		return (CausticActivity) controller.get();
	}

	@After
	public void finish() throws Exception {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void launcherOpensFullScreenGlViewWithEngineMidiAndBilling() throws Exception {
		// Declaring a microphone is what the test expects to make microphoneAvailable true and
		// start RecordThread at launch.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		CountDownLatch written = new CountDownLatch(1);
		// The latch opens on the first AudioTrack write, from whichever thread makes it.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.countDown());
		CausticActivity activity = start();

		assertSame(activity.glView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(HIDDEN, activity.glView.getSystemUiVisibility());
		assertTrue(written.await(5, TimeUnit.SECONDS));
		assertTrue(activity.audioEngine.microphoneAvailable);
		assertTrue(CausticStart.alive(RecordThread.class));
		assertTrue(activity.midiSidekick.isPollerAlive());
		assertNotNull(activity.billingService);
		// rootPath ends in a slash, so paths such as caustic/samples/editor/ are appended
		// directly.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", activity.rootPath);
	}

	@Test
	public void withoutStorageTheDialogsButtonFinishesTheActivity() throws Exception {
		// Calls launch directly, skipping start's mount, so storage keeps Robolectric's default
		// state, which the test expects to leave rootPath null.
		controller = CausticStart.launch();
		CausticActivity activity = (CausticActivity) controller.get();
		assertNull(activity.rootPath);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the main looper process the click's work before isFinishing is checked.
		CausticStart.run(10);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fullVersionTokenIsStoredOnlyWhenOwned() throws Exception {
		CausticActivity activity = start();
		// With ownedSkus empty, the billing service answers that nothing is owned, so no l_token
		// preference exists yet.
		assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).contains("l_token"));

		com.android.vending.billing.a.ownedSkus.add("com.ralsatia.caustic.fullversion");
		try {
			// Recreating builds a new activity that binds billing again, and controller.get() then
			// returns that new instance, whose preferences are checked.
			controller.recreate();
			CausticStart.run(10);
			assertTrue(controller.get().getPreferences(Activity.MODE_PRIVATE).contains("l_token"));
		} finally {
			// ownedSkus is static, so clearing it in finally keeps the owned SKU from leaking into
			// other tests.
			com.android.vending.billing.a.ownedSkus.clear();
		}
	}

	@Test
	public void engineSetsAndClearsKeepScreenOn() throws Exception {
		CausticActivity activity = start();
		// 1 sets FLAG_KEEP_SCREEN_ON and 0 clears it, and each change appears only after the
		// looper runs the posted work.
		activity.keepScreenOn(1);
		CausticStart.run(10);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.keepScreenOn(0);
		CausticStart.run(10);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void ttsToolOpensItsStorePageUntilInstalledThenTheToolWithTheOutputFolder() throws Exception {
		CausticActivity activity = start();
		activity.launchTts();
		CausticStart.run(10);
		// On the first call the tool isn't installed, so a VIEW intent for its store page is
		// expected, whose id query parameter is the tool's package.
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());

		String tool = store.getData().getQueryParameter("id");
		// Registers package + ".Main" as a launcher activity so the second call finds the tool
		// installed and starts it directly with its output folder.
		ComponentName main = new ComponentName(tool, tool + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
		activity.launchTts();
		CausticStart.run(10);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(main, edit.getComponent());
		assertEquals("com.ralsatia.THIRDPARTYTOOL", edit.getAction());
		assertEquals(activity.rootPath + "caustic/samples/editor/", edit.getStringExtra("output_folder"));
	}

	@Test
	public void returningSystemBarsAreHiddenAgain() throws Exception {
		CausticActivity activity = start();
		// Clearing the flags and dispatching the change mimics the system showing its bars; the
		// listener must restore HIDDEN at once, since no looper run follows.
		activity.glView.setSystemUiVisibility(0);
		activity.glView.dispatchSystemUiVisibilityChanged(0);
		assertEquals(HIDDEN, activity.glView.getSystemUiVisibility());
	}
}
