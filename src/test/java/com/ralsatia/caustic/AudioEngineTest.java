/*
 * Robolectric tests of AudioEngine's playback and recording threads, driven through
 * CausticActivity's lifecycle. A ShadowAudioTrack listener counts writes, keeps the size of the
 * latest write, and keeps a copy of the latest write that holds a nonzero byte. playing() judges
 * playback by whether the write count grows after the main looper runs. start sets whether a
 * microphone exists before launching, and finish destroys the activity unless the test already
 * has.
 */
package com.ralsatia.caustic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
	private final AtomicInteger writes = new AtomicInteger();
	private final AtomicInteger lastWriteSize = new AtomicInteger();
	private final AtomicReference<byte[]> lastSound = new AtomicReference<byte[]>();
	private ActivityController<? extends Activity> controller;
	private AudioEngine engine;

	@Before
	public void listen() {
		// Writes can come from a thread other than the test's, so the listener updates only atomic
		// fields.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			writes.incrementAndGet();
			lastWriteSize.set(data.length);
			for (byte b : data) {
				// Only a write with sound replaces lastSound, so later silent writes don't erase
				// captured microphone data.
				if (b != 0) {
					lastSound.set(data.clone());
					break;
				}
			}
		});
	}

	private void start(boolean microphone) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, microphone);
		controller = CausticStart.launch();
		engine = ((CausticActivity) controller.get()).audioEngine;
		assertTrue(playing());
	}

	// whether AudioTrack receives writes within a short while
	private boolean playing() throws Exception {
		// The baseline is read after the looper has handled pending lifecycle work, so only writes
		// made after that point count as playing.
		CausticStart.run(50);
		int before = writes.get();
		return CausticStart.await(1000, () -> writes.get() > before);
	}

	@After
	public void finish() {
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void pauseIdlesPlaybackResumeRestartsItDestroyEndsIt() throws Exception {
		start(false);
		controller.pause();
		assertFalse(playing());
		controller.resume();
		assertTrue(playing());
		controller.pause().stop().destroy();
		assertTrue(CausticStart.await(1000, () -> !CausticStart.alive(PlaybackThread.class)));
	}

	@Test
	public void bufferSizeRestartsTheRunningEngineWithItsFrames() throws Exception {
		start(false);
		engine.setBufferSize(0);
		assertTrue(playing());
		// Buffer size 0 is expected to give 64-frame writes of 4 bytes per frame, which is 256
		// bytes.
		assertEquals(64 * 4, lastWriteSize.get());
		// a restart that comes before the previous one's thread has run
		engine.setBufferSize(1);
		engine.setBufferSize(0);
		// Destroying must still end every PlaybackThread, even right after the back-to-back
		// restarts.
		controller.pause().stop().destroy();
		assertTrue(CausticStart.await(1000, () -> !CausticStart.alive(PlaybackThread.class)));
	}

	@Test
	public void openSlApiStopsAudioTrackPlaybackAndAudioTrackApiBringsItBack() throws Exception {
		start(false);
		// Api 1 selects OpenSL, which is expected to stop AudioTrack writes and leave no
		// PlaybackThread alive.
		engine.setApi(1);
		assertFalse(playing());
		assertFalse(CausticStart.alive(PlaybackThread.class));
		engine.setApi(0);
		assertTrue(playing());
	}

	@Test
	public void monitoredMicrophoneInputComesOutOfAudioTrack() throws Exception {
		start(true);
		byte[] sound = new byte[1024];
		// i % 127 + 1 runs from 1 (at i=0) to 127 (at i=126) and then repeats, so no byte is zero
		// and the listener's nonzero check catches the data.
		for (int i = 0; i < sound.length; i++) {
			sound[i] = (byte) (i % 127 + 1);
		}
		ShadowMicrophone.queue(sound);
		engine.setInputMonitoring(true);
		assertTrue(CausticStart.await(2000, () -> lastSound.get() != null));
		// The latest sounding write must equal the whole 1024-byte block, byte for byte.
		assertArrayEquals(sound, lastSound.get());
	}

	@Test
	public void legacyModelRecordsOnlyWhileTheMicrophoneIsEnabled() throws Exception {
		// With this model name, RecordThread is expected to stay off until the microphone is
		// enabled, unlike the default model, which records at launch.
		ShadowBuild.setModel("Tablet A700");
		start(true);
		assertFalse(CausticStart.alive(RecordThread.class));
		engine.setMicrophoneEnabled(true);
		assertTrue(CausticStart.alive(RecordThread.class));
		engine.setMicrophoneEnabled(false);
		assertTrue(CausticStart.await(1000, () -> !CausticStart.alive(RecordThread.class)));
	}
}
