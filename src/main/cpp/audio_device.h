/* The engine's way to the microphone and headphones: one mono stream in and one out, as floats
 * in [-1, 1]. While the device is started, it calls back with each buffer that the microphone
 * gives and plays the buffer that the callback fills. */
#ifndef AUDIO_DEVICE_H
#define AUDIO_DEVICE_H

typedef void (*audio_callback)(void *user, const float *in, float *out, int frames);

typedef struct audio_device audio_device;

audio_device *audio_device_open(int sample_rate, int frames, audio_callback callback, void *user);
void audio_device_start(audio_device *device);
void audio_device_stop(audio_device *device);
/* Stops the device if it is started, then frees it. */
void audio_device_close(audio_device *device);

#endif
