/* Stand-in for the microphone and headphones, behind the engine's audio_device.h, for a machine
 * that has neither. While started, a thread hands the callback one buffer per buffer's duration,
 * read from the file that the environment variable MICROPHONE_FILE names (raw 16-bit
 * little-endian mono PCM at the device's rate, read over and over; silence when it is unset or
 * unreadable), and appends what comes back, in the same format, to the file that HEADPHONES_FILE
 * names (nothing is written when it is unset). */
#include <math.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "audio_device.h"

struct audio_device {
    int sample_rate, frames;
    audio_callback callback;
    void *user;
    atomic_int running;
    pthread_t thread;
};

static FILE *open_named(const char *variable, const char *mode) {
    const char *path = getenv(variable);
    return path ? fopen(path, mode) : NULL;
}

static void *run(void *arg) {
    audio_device *d = arg;
    FILE *microphone = open_named("MICROPHONE_FILE", "rb"), *headphones = open_named("HEADPHONES_FILE", "ab");
    uint8_t *pcm = malloc(2 * d->frames);
    float *in = malloc(d->frames * sizeof *in), *out = malloc(d->frames * sizeof *out);
    long period = 1000000000L * d->frames / d->sample_rate;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    while (d->running) {
        next.tv_nsec += period;
        next.tv_sec += next.tv_nsec / 1000000000L;
        next.tv_nsec %= 1000000000L;
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        memset(pcm, 0, 2 * d->frames);
        for (int got = 0; microphone && got < d->frames;) {
            size_t n = fread(pcm + 2 * got, 2, d->frames - got, microphone);
            if (n == 0 && ftell(microphone) == 0) break; /* an empty file is silence */
            if (n == 0) rewind(microphone);
            got += n;
        }
        for (int i = 0; i < d->frames; i++) in[i] = (int16_t) (pcm[2 * i] | pcm[2 * i + 1] << 8) / 32768.0f;
        d->callback(d->user, in, out, d->frames);
        for (int i = 0; i < d->frames; i++) {
            long v = lrintf(out[i] * 32767); /* the engine keeps out in [-1, 1] */
            pcm[2 * i] = v & 0xff, pcm[2 * i + 1] = (v >> 8) & 0xff;
        }
        if (headphones) {
            fwrite(pcm, 2, d->frames, headphones);
            fflush(headphones);
        }
    }
    if (microphone) fclose(microphone);
    if (headphones) fclose(headphones);
    free(pcm), free(in), free(out);
    return NULL;
}

audio_device *audio_device_open(int sample_rate, int frames, audio_callback callback, void *user) {
    audio_device *d = calloc(1, sizeof *d);
    d->sample_rate = sample_rate, d->frames = frames, d->callback = callback, d->user = user;
    return d;
}

void audio_device_start(audio_device *d) {
    if (!d->running) {
        d->running = 1;
        pthread_create(&d->thread, NULL, run, d);
    }
}

void audio_device_stop(audio_device *d) {
    if (d->running) {
        d->running = 0;
        pthread_join(d->thread, NULL);
    }
}

void audio_device_close(audio_device *d) {
    audio_device_stop(d);
    free(d);
}
