package com.symera.tiemu.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records from the microphone through a single instance and codes the sound with opus. Every
 * 200 ms of sound is handed on as one 320-byte clip of ten 32-byte frames, the clip AmrDecoder
 * plays; a last clip shorter than that is dropped, as the player would drop it too.
 */
public class AmrEncoder {
    private static final String TAG = "AmrEncoder";
    private static final int CLIP_FRAMES = 10;
    private static final int CLIP_SAMPLES = CLIP_FRAMES * opus.FRAME_SAMPLES;

    public interface Callback {
        /**
         * data is one clip, sampleNum the milliseconds recorded so far and sampleLength the
         * number of samples in the clip. Called on the recording thread.
         */
        void onEncoded(byte[] data, long sampleNum, int sampleLength);

        /**
         * Called on the recording thread once the microphone has been released; isRelease turns
         * true after it returns.
         */
        void onEnd();
    }

    private static AmrEncoder instance;

    private volatile boolean _running;
    private volatile boolean _release = true;

    public synchronized static AmrEncoder getInstance() {
        if (instance == null) {
            instance = new AmrEncoder();
        }
        return instance;
    }

    /**
     * True when no recording holds the microphone, so a new one may start.
     */
    public boolean isRelease() {
        return _release;
    }

    /**
     * Starts recording on a new thread; does nothing while a recording is still releasing.
     */
    public synchronized void start(final Callback callback) {
        if (!_release) return;
        _release = false;
        _running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(callback);
            }
        }).start();
    }

    /**
     * Ends the recording; the clip being read is dropped, and onEnd follows.
     */
    public void stop() {
        _running = false;
    }

    private void record(Callback callback) {
        int minBufferSize = AudioRecord.getMinBufferSize(opus.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, opus.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, CLIP_SAMPLES * 2));
            recorder.startRecording();
            short[] pcm = new short[CLIP_SAMPLES];
            long samples = 0;
            while (_running) {
                int filled = 0;
                while (_running && filled < CLIP_SAMPLES) {
                    int read = recorder.read(pcm, filled, CLIP_SAMPLES - filled);
                    if (read < 0) {
                        Log.w(TAG, "record: read error " + read);
                        _running = false;
                        break;
                    }
                    filled += read;
                }
                if (filled < CLIP_SAMPLES) break;
                samples += CLIP_SAMPLES;
                callback.onEncoded(encodeClip(pcm), samples * 1000 / opus.SAMPLE_RATE, CLIP_SAMPLES);
            }
            recorder.stop();
        } catch (RuntimeException e) {
            Log.w(TAG, "record: " + e.getMessage());
        } finally {
            if (recorder != null) recorder.release();
            _running = false;
        }
        try {
            callback.onEnd();
        } finally {
            _release = true;
        }
    }

    /**
     * Codes whole 20 ms frames of pcm into 32 bytes each, in order.
     */
    static byte[] encodeClip(short[] pcm) {
        int frames = pcm.length / opus.FRAME_SAMPLES;
        byte[] clip = new byte[frames * opus.FRAME_BYTES];
        for (int i = 0; i < frames; i++) {
            opus.getInstance().opusEncoder(pcm, i * opus.FRAME_SAMPLES, clip, i * opus.FRAME_BYTES);
        }
        return clip;
    }
}
