package com.symera.tiemu.utils;

import android.util.Log;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

import java.util.Arrays;

/**
 * The voice codec: 8 kHz mono speech in 20 ms frames of 160 samples, each coded at a constant
 * 12.8 kbit/s into exactly 32 bytes, the frame size AmrDecoder reads. The Opus work is done by
 * Concentus, a pure Java Opus.
 */
public class opus {
    private static final String TAG = "opus";
    public static final int SAMPLE_RATE = 8000;
    public static final int FRAME_SAMPLES = 160;
    public static final int FRAME_BYTES = 32;

    private static opus instance;

    private final OpusEncoder encoder;
    private final OpusDecoder decoder;

    private opus() {
        try {
            encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            encoder.setBitrate(FRAME_BYTES * 8 * SAMPLE_RATE / FRAME_SAMPLES);
            encoder.setUseVBR(false);
            encoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
            decoder = new OpusDecoder(SAMPLE_RATE, 1);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized static opus getInstance() {
        if (instance == null) {
            instance = new opus();
        }
        return instance;
    }

    /**
     * Codes the FRAME_SAMPLES samples of in starting at offset into FRAME_BYTES bytes of out
     * starting at outOffset.
     */
    public void opusEncoder(short[] in, int offset, byte[] out, int outOffset) {
        synchronized (encoder) {
            try {
                encoder.encode(in, offset, FRAME_SAMPLES, out, outOffset, FRAME_BYTES);
            } catch (OpusException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Decodes one frame of length bytes into the FRAME_SAMPLES samples of out. A damaged frame
     * plays as silence.
     */
    public void opusDecoder(byte[] in, short[] out, int length) {
        synchronized (decoder) {
            try {
                decoder.decode(in, 0, length, out, 0, FRAME_SAMPLES, false);
            } catch (OpusException e) {
                Log.w(TAG, "opusDecoder: " + e.getMessage());
                Arrays.fill(out, 0, FRAME_SAMPLES, (short) 0);
            }
        }
    }
}
