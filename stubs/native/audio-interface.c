/*
 * Stand-in for the G.729 codec behind media/AudioInterface: a plain own codec, NOT G.729.
 * One frame is 80 samples of 16-bit PCM (8 kHz, 10 ms) in 10 bytes: each pair of samples is
 * averaged (4 kHz) and the 40 averages are coded as 2-bit adaptive differences (sign bit and
 * big/small bit, four codes to a byte, low bits first). The decoder rebuilds the 40 values and
 * interpolates them back to 80 samples. Encoder and decoder each keep their own state from frame
 * to frame, as a speech codec does; init() resets both. A 2-byte frame (G.729B silence) decodes
 * to silence.
 */
#include <jni.h>
#include <string.h>

#define FRAME_SAMPLES 80
#define FRAME_BYTES 10

struct state {
	int predicted; /* last rebuilt value */
	int step;      /* current step size */
};

static struct state encoder, decoder;
static int lastOut; /* last sample the decoder put out, for interpolation */

static void reset(struct state *s) {
	s->predicted = 0;
	s->step = 64;
}

/* Applies one 2-bit code to the state, the same way in the encoder and the decoder. */
static void apply(struct state *s, int code) {
	int delta = (code & 2) ? s->step + s->step / 2 : s->step / 2;
	int value = s->predicted - s->predicted / 32 + ((code & 1) ? -delta : delta);
	if (value > 32767) value = 32767;
	if (value < -32768) value = -32768;
	s->predicted = value;
	s->step = (code & 2) ? s->step * 8 / 5 : s->step * 4 / 5;
	if (s->step < 16) s->step = 16;
	if (s->step > 8192) s->step = 8192;
}

JNIEXPORT void JNICALL Java_com_elvalio_itelmobiledialer_media_AudioInterface_init(JNIEnv *env, jobject self) {
	reset(&encoder);
	reset(&decoder);
	lastOut = 0;
}

/* Codes the 80 samples of buffer into encoded[offset .. offset + 9]; returns the 10 bytes written. */
JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_AudioInterface_encode(JNIEnv *env, jobject self,
		jshortArray buffer, jbyteArray encoded, jint offset) {
	jshort pcm[FRAME_SAMPLES];
	jbyte out[FRAME_BYTES];
	int i;
	(*env)->GetShortArrayRegion(env, buffer, 0, FRAME_SAMPLES, pcm);
	if ((*env)->ExceptionCheck(env)) return 0;
	memset(out, 0, sizeof out);
	for (i = 0; i < FRAME_SAMPLES / 2; i++) {
		int target = (pcm[2 * i] + pcm[2 * i + 1]) / 2;
		int base = encoder.predicted - encoder.predicted / 32;
		int diff = target - base;
		int code = diff < 0 ? 1 : 0;
		if ((diff < 0 ? -diff : diff) >= encoder.step) code |= 2;
		apply(&encoder, code);
		out[i / 4] |= (jbyte) (code << (2 * (i % 4)));
	}
	(*env)->SetByteArrayRegion(env, encoded, offset, FRAME_BYTES, out);
	if ((*env)->ExceptionCheck(env)) return 0;
	return FRAME_BYTES;
}

/* Decodes length bytes at data[offset] (10: one frame; 2: silence) into out[frameIndex * 80 ..]. */
JNIEXPORT void JNICALL Java_com_elvalio_itelmobiledialer_media_AudioInterface_decode(JNIEnv *env, jobject self,
		jbyteArray data, jint offset, jint length, jshortArray out, jint frameIndex) {
	jbyte in[FRAME_BYTES];
	jshort pcm[FRAME_SAMPLES];
	int i;
	if (length < FRAME_BYTES) {
		memset(pcm, 0, sizeof pcm);
		lastOut = 0;
	} else {
		(*env)->GetByteArrayRegion(env, data, offset, FRAME_BYTES, in);
		if ((*env)->ExceptionCheck(env)) return;
		for (i = 0; i < FRAME_SAMPLES / 2; i++) {
			apply(&decoder, (in[i / 4] >> (2 * (i % 4))) & 3);
			pcm[2 * i] = (jshort) ((lastOut + decoder.predicted) / 2);
			pcm[2 * i + 1] = (jshort) decoder.predicted;
			lastOut = decoder.predicted;
		}
	}
	(*env)->SetShortArrayRegion(env, out, frameIndex * FRAME_SAMPLES, FRAME_SAMPLES, pcm);
}
