/*
 * Hosts the native engine's screen and its services. onCreate checks external storage, shows a
 * GLSurfaceView drawn by CausticRenderer, starts the audio engine and the MIDI helper, and binds
 * the store's billing service. onResume resumes audio, the GL view and the key scheduler, and
 * onPause pauses them in the reverse order. onDestroy stops audio and MIDI and unbinds billing.
 * keepScreenOn and launchTts hand their work to the UI thread through runOnUiThread.
 */
package com.ralsatia.caustic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.ralsatia.caustic.midi.MidiSidekick;

public class CausticActivity extends Activity {
	com.android.vending.billing.a billingService;
	GLSurfaceView glView;
	boolean immersiveMode;
	String rootPath;
	public AudioEngine audioEngine;
	MidiSidekick midiSidekick;
	private BillingConnection billingConnection;
	private final FakeKeyScheduler fakeKeyScheduler = new FakeKeyScheduler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		immersiveMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

		// Without mounted storage, rootPath stays null and a dialog whose button finishes the
		// activity is shown, but the setup below still runs.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		} else {
			new AlertDialog.Builder(this)
				.setMessage("External storage is needed to run. Please insert or mount it and start again.")
				.setPositiveButton("OK", new FinishOnClickListener(this))
				.show();
		}

		glView = new GLSurfaceView(this);
		glView.setRenderer(new CausticRenderer());
		glView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
		setContentView(glView);

		audioEngine = new AudioEngine(this);
		audioEngine.start();
		midiSidekick = new MidiSidekick(this);
		midiSidekick.start();

		billingConnection = new BillingConnection(this);
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the service intent explicit, which bindService requires on
		// Android 5.0 and later.
		billingIntent.setPackage("com.android.vending");
		bindService(billingIntent, billingConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		audioEngine.resume();
		glView.onResume();
		glView.post(new HideSystemUiRunnable(this));
		fakeKeyScheduler.start();
	}

	@Override
	protected void onPause() {
		// Undoes onResume's steps in reverse, so the scheduler stops before the view and audio are
		// paused.
		fakeKeyScheduler.stop();
		glView.onPause();
		audioEngine.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		audioEngine.stop();
		midiSidekick.stop();
		unbindService(billingConnection);
		super.onDestroy();
	}

	// Called by the native engine
	public void keepScreenOn(int keepScreenOn) {
		runOnUiThread(new KeepScreenOnRunnable(this, keepScreenOn));
	}

	// Called by the native engine
	public void launchTts() {
		runOnUiThread(new TtsLaunchRunnable(this));
	}
}
