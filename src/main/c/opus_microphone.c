/*
 * opus_microphone: the JNI side of media/NativeOpusEncoder and media/NativeOpusDecoder, over libopus.
 * A handle is the libopus state pointer as a jlong; 0 means creation failed.
 * The encoder takes 16-bit little-endian mono PCM at 48 kHz, one Opus frame (2.5 to 60 ms) per call.
 * The decoder gives 16-bit little-endian PCM, interleaved when there are two channels.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <opus/opus.h>

#define ENCODER_SAMPLE_RATE 48000
#define ENCODER_CHANNELS 1
#define MAX_PACKET_BYTES 4000
/* 120 ms, the longest frame one Opus packet can hold. */
#define MAX_FRAME_MILLIS 120

JNIEXPORT jlong JNICALL
Java_com_evvelin_xcertplay_media_NativeOpusEncoder_nativeCreate(JNIEnv *env, jclass clazz, jint bitrate, jint complexity) {
    int error = OPUS_OK;
    OpusEncoder *encoder = opus_encoder_create(ENCODER_SAMPLE_RATE, ENCODER_CHANNELS, OPUS_APPLICATION_VOIP, &error);
    if (encoder == NULL || error != OPUS_OK) return 0;
    if (opus_encoder_ctl(encoder, OPUS_SET_BITRATE(bitrate)) != OPUS_OK ||
        opus_encoder_ctl(encoder, OPUS_SET_COMPLEXITY(complexity)) != OPUS_OK) {
        opus_encoder_destroy(encoder);
        return 0;
    }
    return (jlong) (intptr_t) encoder;
}

/* One packet for one frame of PCM, or null when the frame is not a length Opus takes. */
JNIEXPORT jbyteArray JNICALL
Java_com_evvelin_xcertplay_media_NativeOpusEncoder_nativeEncode(JNIEnv *env, jclass clazz, jlong handle, jbyteArray pcm) {
    OpusEncoder *encoder = (OpusEncoder *) (intptr_t) handle;
    jsize bytes = (*env)->GetArrayLength(env, pcm);
    int frameSize = bytes / (2 * ENCODER_CHANNELS);
    opus_int16 *samples = malloc((size_t) frameSize * ENCODER_CHANNELS * sizeof(opus_int16) + 1);
    if (samples == NULL) return NULL;
    jbyte *data = (*env)->GetByteArrayElements(env, pcm, NULL);
    if (data == NULL) {
        free(samples);
        return NULL;
    }
    for (int i = 0; i < frameSize * ENCODER_CHANNELS; i++) {
        samples[i] = (opus_int16) (uint16_t) ((uint8_t) data[2 * i] | ((uint16_t) (uint8_t) data[2 * i + 1] << 8));
    }
    (*env)->ReleaseByteArrayElements(env, pcm, data, JNI_ABORT);
    unsigned char packet[MAX_PACKET_BYTES];
    int length = opus_encode(encoder, samples, frameSize, packet, MAX_PACKET_BYTES);
    free(samples);
    if (length < 0) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) packet);
    return result;
}

JNIEXPORT void JNICALL
Java_com_evvelin_xcertplay_media_NativeOpusEncoder_nativeDestroy(JNIEnv *env, jclass clazz, jlong handle) {
    opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

/* The decoder's channel count, kept in front of the libopus state. */
typedef struct {
    int channels;
    int maxFrame;
    OpusDecoder *decoder;
} Decoder;

JNIEXPORT jlong JNICALL
Java_com_evvelin_xcertplay_media_NativeOpusDecoder_nativeCreate(JNIEnv *env, jclass clazz, jint sampleRate, jint channels) {
    int error = OPUS_OK;
    OpusDecoder *opus = opus_decoder_create(sampleRate, channels, &error);
    if (opus == NULL || error != OPUS_OK) return 0;
    Decoder *decoder = malloc(sizeof(Decoder));
    if (decoder == NULL) {
        opus_decoder_destroy(opus);
        return 0;
    }
    decoder->channels = channels;
    decoder->maxFrame = sampleRate / 1000 * MAX_FRAME_MILLIS;
    decoder->decoder = opus;
    return (jlong) (intptr_t) decoder;
}

/* The PCM of one packet, or null when libopus rejects it. */
JNIEXPORT jbyteArray JNICALL
Java_com_evvelin_xcertplay_media_NativeOpusDecoder_nativeDecode(JNIEnv *env, jclass clazz, jlong handle, jbyteArray packet) {
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    jsize length = (*env)->GetArrayLength(env, packet);
    jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
    if (data == NULL) return NULL;
    size_t count = (size_t) decoder->maxFrame * decoder->channels;
    opus_int16 *samples = malloc(count * sizeof(opus_int16));
    if (samples == NULL) {
        (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
        return NULL;
    }
    int frames = opus_decode(decoder->decoder, (const unsigned char *) data, length, samples, decoder->maxFrame, 0);
    (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
    if (frames < 0) {
        free(samples);
        return NULL;
    }
    int values = frames * decoder->channels;
    jbyteArray result = (*env)->NewByteArray(env, values * 2);
    if (result != NULL) {
        jbyte *out = (*env)->GetByteArrayElements(env, result, NULL);
        if (out != NULL) {
            for (int i = 0; i < values; i++) {
                out[2 * i] = (jbyte) (samples[i] & 0xff);
                out[2 * i + 1] = (jbyte) ((samples[i] >> 8) & 0xff);
            }
            (*env)->ReleaseByteArrayElements(env, result, out, 0);
        }
    }
    free(samples);
    return result;
}

JNIEXPORT void JNICALL
Java_com_evvelin_xcertplay_media_NativeOpusDecoder_nativeDestroy(JNIEnv *env, jclass clazz, jlong handle) {
    Decoder *decoder = (Decoder *) (intptr_t) handle;
    opus_decoder_destroy(decoder->decoder);
    free(decoder);
}
