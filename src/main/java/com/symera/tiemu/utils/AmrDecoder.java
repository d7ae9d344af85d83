/*
 * Plays a recorded voice file by reading it in 320-byte clips, splitting each clip into opus
 * frames, decoding them and streaming the PCM to an AudioTrack on a background thread. The static
 * `instance` holds the one active decoder, and `play`, `stopPlay`, `replay` and `checkPlaying`
 * coordinate through the class lock. The callback gets false when the last clip has been queued
 * and true when playback is stopped. `replay` switches the audio stream by restarting the decode
 * loop from the first clip.
 */
package com.symera.tiemu.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.brilerix.im.model.LoginInfo;
import com.brilerix.ticommon.tiutil.TiCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class AmrDecoder {
    private static final String TAG = "AmrDecoder";
    private String fileUrl;
    private ArrayList<byte[]> voiceArray;
    private final TiCallback<Boolean> _playOverCallback;
    volatile boolean _running;
    private boolean _restart;

    private static boolean _outplay = true;
    /**
     * Read once when the class is first loaded; afterwards it changes only through
     * setSpeakerState, which also saves the new value as a LoginInfo mark.
     */
    private static boolean TURN_ON_SPEAKER = LoginInfo.getInstance().checkMark(LoginInfo.TURN_ON_SPEAKER);

    private static AmrDecoder instance;

    private AmrDecoder(TiCallback<Boolean> callback) {
        this._playOverCallback = callback;
        voiceArray = new ArrayList<>();
        _running = false;
        _restart = false;
    }

    public synchronized static void stopPlay() {
        if (instance != null) {
            instance._stop();
        }
    }

    /**
     * Playing a file that is already running acts as a toggle: it stops the file and reports true
     * without starting it again.
     */
    public synchronized static void play(final String file, final TiCallback<Boolean> callback) {
        boolean checkPlaying = checkPlaying(file);
        stopPlay();
        if (checkPlaying) {
            callback.process(true);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final AmrDecoder decoder = new AmrDecoder(callback);
                decoder.fileUrl = file;
                File envFile = new File(file);
                try {
                    FileInputStream fis = new FileInputStream(envFile);
                    byte[] clip = new byte[320];
                    // Only whole 320-byte clips are queued; for example, a 1000-byte file gives 3
                    // clips (960 bytes) and the last 40 bytes are not played.
                    while (fis.available() >= 320) {
                        fis.read(clip, 0, 320);
                        decoder._addClip(clip);
                        clip = new byte[320];
                    }
                    fis.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Another play may have started during the 200 ms wait and the file read, so the
                // current decoder is stopped under the lock before this one becomes `instance`.
                synchronized (AmrDecoder.class) {
                    stopPlay();
                    instance = decoder;
                }
                // 开始播放
                decoder.play();
            }
        }).start();
    }

    private void play() {
        if (_running) return;
        _running = true;
        int rate = opus.SAMPLE_RATE;
        int minbufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(TAG, "run: minbufferSize is " + minbufferSize);
        if (minbufferSize < 1280) minbufferSize = 1280;
        // Rounds the buffer up past a multiple of 320; for example, a minimum of 1000 is raised to
        // 1280, then 320 - 1280 % 320 = 320 is added, giving 1600.
        int remainder = 320 - minbufferSize % 320;
        int bufferSize = minbufferSize + remainder;
        Log.d(TAG, "run: bufferSize is " + bufferSize);

        AudioTrack player;
        int playerItem = 0;
        byte[] clip = null;
        byte[] clipPart = null;
        short[] out = new short[opus.FRAME_SAMPLES];

        // 播放器
        int streamType = TURN_ON_SPEAKER ? AudioManager.STREAM_VOICE_CALL : (_outplay ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
        player = new AudioTrack(streamType, rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        player.play();

        while (_running && playerItem < voiceArray.size()) {
            clip = voiceArray.get(playerItem);
            if (clip != null) {
                clipPart = new byte[opus.FRAME_BYTES];
                // Each clip is cut into whole opus frames, and any bytes left over after the last
                // whole frame are not decoded.
                int end = clip.length / opus.FRAME_BYTES;
                for (int i = 0; i < end; i++) {
                    if (!_running) break;
                    System.arraycopy(clip, i * opus.FRAME_BYTES, clipPart, 0, opus.FRAME_BYTES);
                    opus.getInstance().opusDecoder(clipPart, out, opus.FRAME_BYTES);
                    player.write(out, 0, opus.FRAME_SAMPLES);
                }
            } else _running = false;
            ++playerItem;
            if (playerItem == voiceArray.size())
                _playOverCallback.process(false);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        player.stop();
        player.release();
        // A restart requested by replay re-enters play() with a new AudioTrack built from the
        // updated _outplay, starting again at the first clip.
        if (_restart) {
            _restart = false;
            play();
        } else {
            synchronized (AmrDecoder.class) {
                // Only the decoder that is still `instance` clears it, so a decoder that was
                // replaced cannot stop its successor.
                if (instance == this) _stop();
            }
        }
    }

    private void _addClip(byte[] clip) {
        voiceArray.add(clip);
    }

    private void _stop() {
        _playOverCallback.process(true);
        instance = null;
        _running = false;
    }

    private void _restart() {
        _running = false;
        _restart = true;
    }

    public synchronized static void replay(boolean outplay) {
        if (instance != null) {
            // Nothing changes when the requested mode is already active or the speaker setting
            // forces the voice-call stream.
            if (_outplay == outplay || TURN_ON_SPEAKER) return;
            Log.d(TAG, "replay: enter");
            _outplay = outplay;
            instance._restart();
        }
    }

    private synchronized static boolean checkPlaying(String url) {
        return instance != null && instance._running && instance.fileUrl.equals(url);
    }

    public static boolean getSpeakerState() {
        return TURN_ON_SPEAKER;
    }

    public static void setSpeakerState(boolean on) {
        TURN_ON_SPEAKER = on;
        LoginInfo.getInstance().setMark(LoginInfo.TURN_ON_SPEAKER, on);
    }

}
