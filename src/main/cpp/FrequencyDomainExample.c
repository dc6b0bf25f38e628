/* The app's audio engine, the native side of MainActivity: it plays what the microphone hears to
 * the headphones, through a gain and a three-band equaliser (a low shelf at 250 Hz, a peak at
 * 1 kHz and a high shelf at 4 kHz). */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>

#include "audio_device.h"

#define FLAT 12 /* the bands' bar value for 0 dB */

enum { BASS, MID, HIGH };

static const double band_hz[] = {250, 1000, 4000};

typedef struct {
    float b0, b1, b2, a1, a2; /* coefficients, normalised by a0 */
    float z1, z2;             /* state, transposed direct form II */
} biquad;

typedef struct {
    int sample_rate;
    float gain;
    biquad band[3];
    pthread_mutex_t lock; /* the device's thread processes while MainActivity sets values */
    audio_device *device;
} engine;

static engine *current;

/* The cookbook biquads of Robert Bristow-Johnson, with a shelf slope of 1 and a peak Q of 1/sqrt(2),
 * for value - 12 dB. */
static void set_band(engine *e, int band, int value) {
    double A = pow(10, (value - FLAT) / 40.0), w = 2 * M_PI * band_hz[band] / e->sample_rate;
    double c = cos(w), alpha = sin(w) / sqrt(2), s = 2 * sqrt(A) * alpha;
    double b0, b1, b2, a0, a1, a2;
    if (band == MID) {
        b0 = 1 + alpha * A, b1 = -2 * c, b2 = 1 - alpha * A;
        a0 = 1 + alpha / A, a1 = -2 * c, a2 = 1 - alpha / A;
    } else {
        double k = band == BASS ? -1 : 1; /* the low shelf and the high shelf differ in sign alone */
        b0 = A * ((A + 1) + k * (A - 1) * c + s);
        b1 = -2 * k * A * ((A - 1) + k * (A + 1) * c);
        b2 = A * ((A + 1) + k * (A - 1) * c - s);
        a0 = (A + 1) - k * (A - 1) * c + s;
        a1 = 2 * k * ((A - 1) - k * (A + 1) * c);
        a2 = (A + 1) - k * (A - 1) * c - s;
    }
    pthread_mutex_lock(&e->lock);
    biquad *f = &e->band[band];
    f->b0 = b0 / a0, f->b1 = b1 / a0, f->b2 = b2 / a0, f->a1 = a1 / a0, f->a2 = a2 / a0;
    pthread_mutex_unlock(&e->lock);
}

static void process(void *user, const float *in, float *out, int frames) {
    engine *e = user;
    pthread_mutex_lock(&e->lock);
    for (int i = 0; i < frames; i++) {
        float x = in[i] * e->gain;
        for (int b = 0; b < 3; b++) {
            biquad *f = &e->band[b];
            float y = f->b0 * x + f->z1;
            f->z1 = f->b1 * x - f->a1 * y + f->z2;
            f->z2 = f->b2 * x - f->a2 * y;
            x = y;
        }
        out[i] = x > 1 ? 1 : x < -1 ? -1 : x;
    }
    pthread_mutex_unlock(&e->lock);
}

static void release(void) {
    if (current) {
        audio_device_close(current->device);
        pthread_mutex_destroy(&current->lock);
        free(current);
        current = NULL;
    }
}

#define JNI(name, ...) JNIEXPORT void JNICALL \
    Java_com_ralnoro_eartoolpro_MainActivity_##name(JNIEnv *env, jobject activity, ##__VA_ARGS__)

JNI(FrequencyDomain, jint sampRate, jint numOfFloatsPerBuffer) {
    release();
    engine *e = calloc(1, sizeof *e);
    e->sample_rate = sampRate;
    e->gain = 1;
    pthread_mutex_init(&e->lock, NULL);
    for (int b = BASS; b <= HIGH; b++) set_band(e, b, FLAT);
    e->device = audio_device_open(sampRate, numOfFloatsPerBuffer, process, e);
    current = e;
}

JNI(Play) {
    if (current) audio_device_start(current->device);
}

JNI(Stop) {
    if (current) audio_device_stop(current->device);
}

JNI(Cleanup) {
    release();
}

JNI(onFxGain, jint value) {
    if (current) {
        pthread_mutex_lock(&current->lock);
        current->gain = powf(10, value / 20.0f);
        pthread_mutex_unlock(&current->lock);
    }
}

JNI(onFxBass, jint value) {
    if (current) set_band(current, BASS, value);
}

JNI(onFxMid, jint value) {
    if (current) set_band(current, MID, value);
}

JNI(onFxHigh, jint value) {
    if (current) set_band(current, HIGH, value);
}
