/*
 * Stand-in for the native engine library (libcaustic): the real sound engine, synths and GL user interface are not
 * part of this project. It keeps the values it is given and passes its input through: microphone frames come back
 * out of ProcessAudioTrack (silence when there are none), MIDI bytes from the device come back out of
 * nativeGetMIDIMessages. SetPrefs returns the key's previous value; renderer and OpenSL calls only keep state.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <unistd.h>

#define FIFO_SIZE 65536
#define PREFS_COUNT 64

typedef struct {
	unsigned char data[FIFO_SIZE];
	int head, count;
} fifo;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static fifo audio, midi;
static int prefs[PREFS_COUNT];
static jboolean canUseOpenSL, hasMicrophone, midiDeviceConnected;
static int latency, processBufferSize, numBuffers = 4, loopRunning, loopPaused, surfaceWidth, surfaceHeight;
static long framesDrawn;

/* callers hold the lock; what does not fit is dropped */
static void push(fifo *f, const unsigned char *src, int length) {
	for (int i = 0; i < length && f->count < FIFO_SIZE; i++, f->count++)
		f->data[(f->head + f->count) % FIFO_SIZE] = src[i];
}

static int pop(fifo *f, unsigned char *dst, int length) {
	int i;
	for (i = 0; i < length && f->count > 0; i++, f->count--, f->head = (f->head + 1) % FIFO_SIZE)
		dst[i] = f->data[f->head];
	return i;
}

#define SETTER(cls, name, type, var) \
	JNIEXPORT void JNICALL Java_com_ralsatia_##cls##_##name(JNIEnv *env, jclass c, type value) { \
		pthread_mutex_lock(&lock); var = value; pthread_mutex_unlock(&lock); }

#define ACTION(cls, name, statement) \
	JNIEXPORT void JNICALL Java_com_ralsatia_##cls##_##name(JNIEnv *env, jclass c) { \
		pthread_mutex_lock(&lock); statement; pthread_mutex_unlock(&lock); }

SETTER(caustic_CausticNative, CanUseOpenSL, jboolean, canUseOpenSL)
SETTER(caustic_CausticNative, HasMicrophone, jboolean, hasMicrophone)
SETTER(caustic_CausticNative, SetLatency, jint, latency)
SETTER(caustic_CausticNative, SetProcessBufferSize, jint, processBufferSize)
SETTER(OpenSLIO, PauseLoop, jint, loopPaused)
SETTER(OpenSLIO, SetNumBuffers, jint, numBuffers)
SETTER(caustic_midi_MidiSidekick, nativeSetMIDIDeviceConnected, jboolean, midiDeviceConnected)
ACTION(caustic_CausticNative, SurfaceCreated, framesDrawn = 0)
ACTION(caustic_CausticNative, DrawFrame, framesDrawn++)
ACTION(OpenSLIO, StartLoop, loopRunning = 1)
ACTION(OpenSLIO, StopLoop, loopRunning = 0)

JNIEXPORT jint JNICALL Java_com_ralsatia_caustic_CausticNative_SetPrefs(JNIEnv *env, jclass c, jint key, jint value) {
	if (key < 0 || key >= PREFS_COUNT)
		return 0;
	pthread_mutex_lock(&lock);
	int previous = prefs[key];
	prefs[key] = value;
	pthread_mutex_unlock(&lock);
	return previous;
}

JNIEXPORT void JNICALL Java_com_ralsatia_caustic_CausticNative_ProcessAudioTrack(JNIEnv *env, jclass c, jbyteArray buffer) {
	int length = (*env)->GetArrayLength(env, buffer);
	jbyte *out = (*env)->GetByteArrayElements(env, buffer, NULL);
	pthread_mutex_lock(&lock);
	int filled = pop(&audio, (unsigned char *) out, length);
	pthread_mutex_unlock(&lock);
	memset(out + filled, 0, length - filled);
	(*env)->ReleaseByteArrayElements(env, buffer, out, 0);
}

JNIEXPORT void JNICALL Java_com_ralsatia_caustic_CausticNative_ProcessAudioRecordStereo(JNIEnv *env, jclass c, jbyteArray buffer) {
	int length = (*env)->GetArrayLength(env, buffer);
	jbyte *in = (*env)->GetByteArrayElements(env, buffer, NULL);
	pthread_mutex_lock(&lock);
	push(&audio, (unsigned char *) in, length & ~3);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, buffer, in, JNI_ABORT);
}

/* each 16-bit mono sample becomes a stereo frame */
JNIEXPORT void JNICALL Java_com_ralsatia_caustic_CausticNative_ProcessAudioRecordMono(JNIEnv *env, jclass c, jbyteArray buffer) {
	int length = (*env)->GetArrayLength(env, buffer);
	jbyte *in = (*env)->GetByteArrayElements(env, buffer, NULL);
	pthread_mutex_lock(&lock);
	for (int i = 0; i + 1 < length && audio.count + 4 <= FIFO_SIZE; i += 2) {
		push(&audio, (unsigned char *) in + i, 2);
		push(&audio, (unsigned char *) in + i, 2);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, buffer, in, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_ralsatia_caustic_CausticNative_SurfaceChanged(JNIEnv *env, jclass c, jint width, jint height) {
	pthread_mutex_lock(&lock);
	surfaceWidth = width;
	surfaceHeight = height;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_ralsatia_caustic_midi_MidiDevice_nativeOnMIDIMessage(JNIEnv *env, jclass c, jbyteArray data, jint length) {
	jbyte *in = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&lock);
	push(&midi, (unsigned char *) in, length);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);
}

/* waits a few milliseconds when there is nothing to send, as a blocking engine would */
JNIEXPORT jint JNICALL Java_com_ralsatia_caustic_midi_MidiDevice_nativeGetMIDIMessages(JNIEnv *env, jclass c, jbyteArray data, jint length) {
	jbyte *out = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&lock);
	int count = pop(&midi, (unsigned char *) out, length);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, out, 0);
	if (count == 0)
		usleep(5000);
	return count;
}

/* no custom vendor is set */
JNIEXPORT jint JNICALL Java_com_ralsatia_caustic_midi_UsbDeviceUtils_nativeGetCustomVendorId(JNIEnv *env, jclass c) {
	return 0;
}
