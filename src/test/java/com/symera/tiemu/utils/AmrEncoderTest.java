/*
 * Encodes one frame of synthetic voiced speech with AmrEncoder.encodeClip and checks that the
 * result is exactly opus.FRAME_BYTES long. It decodes that frame with the opus singleton and
 * checks that the decoder writes nothing past opus.FRAME_SAMPLES. Finally it requires the decoded
 * samples to correlate with the input at some small delay.
 */
package com.symera.tiemu.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AmrEncoderTest {

    /**
     * 20 ms of a voiced vowel (140 Hz pitch, formants near 700 and 1200 Hz) coded as one 32-byte
     * frame decode to 160 samples that follow the input, once the codec delay is allowed for.
     */
    @Test
    public void frameOfSpeechSurvivesEncodeAndDecode() {
        short[] speech = new short[opus.FRAME_SAMPLES];
        for (int i = 0; i < speech.length; i++) {
            double t = (double) i / opus.SAMPLE_RATE, s = 0;
            // Sums the 140 Hz harmonics below 3400 Hz, which is h = 1 to 24 (24 × 140 = 3360 Hz,
            // while 25 × 140 = 3500 Hz). Each harmonic is weighted by two bell curves centred at
            // 700 and 1200 Hz. At h = 5 (700 Hz), for example, the weight is 1 + 0.6 / (1 + 4) =
            // 1.12.
            for (int h = 1; h * 140 < 3400; h++) {
                double f = h * 140;
                double envelope = 1 / (1 + Math.pow((f - 700) / 200, 2)) + 0.6 / (1 + Math.pow((f - 1200) / 250, 2));
                s += envelope * Math.sin(2 * Math.PI * f * t);
            }
            speech[i] = (short) (6000 * s);
        }

        byte[] frame = AmrEncoder.encodeClip(speech);
        assertEquals(opus.FRAME_BYTES, frame.length);
        short[] decoded = new short[opus.FRAME_SAMPLES + 1];
        // A sentinel placed one slot past the frame. If it still holds 12345 after decoding, the
        // decoder stayed within FRAME_SAMPLES.
        decoded[opus.FRAME_SAMPLES] = 12345;
        opus.getInstance().opusDecoder(frame, decoded, frame.length);
        assertEquals(12345, decoded[opus.FRAME_SAMPLES]);

        double best = -1;
        for (int lag = 0; lag <= 80; lag++) {
            double xy = 0, xx = 0, yy = 0;
            for (int i = 0; i + lag < speech.length; i++) {
                xy += speech[i] * (double) decoded[i + lag];
                xx += speech[i] * (double) speech[i];
                yy += decoded[i + lag] * (double) decoded[i + lag];
            }
            // Normalised cross-correlation, where 1 means the decoded signal is an exact scaled
            // copy of the input shifted by lag samples. The +1 keeps the division finite when the
            // decoder returns silence. Taking the best over lags 0 to 80 (half a frame) allows for
            // the codec's delay.
            best = Math.max(best, xy / Math.sqrt(xx * yy + 1));
        }
        assertTrue("decoded frame does not follow the input: " + best, best > 0.7);
    }
}
