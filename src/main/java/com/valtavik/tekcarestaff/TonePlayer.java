/*
 * Loads every protocol tone, plus key beep and release sounds, into one SoundPool when
 * constructed, then plays them on demand. A protocol tone id is translated to the sound id that
 * SoundPool.load returned for it in toneSoundPoolMapping.
 */
package com.valtavik.tekcarestaff;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TonePlayer {
    private static final int TONING_STREAM = AudioManager.STREAM_NOTIFICATION;

    /**
     * The third argument is the sample-rate quality, where 0 is the default.
     */
    private volatile SoundPool toneSoundPool = new SoundPool(1, TONING_STREAM, 0); // MAX_STREAMS is 1 so tones never overlap.
    private volatile int toneKeyBeep;
    private volatile int toneKeyRelease;
    private volatile Map<Integer, Integer> toneSoundPoolMapping;

    public TonePlayer(Context context) {
        final Set<Integer> allToneIds = TekCAREProtocol.getAllToneIds();
        toneSoundPoolMapping = new HashMap<Integer, Integer>(allToneIds.size());
        for (int toneId : allToneIds) {
            toneSoundPoolMapping.put(toneId, toneSoundPool.load(context, TekCAREProtocol.getTone(toneId), 1));
        }

        toneKeyBeep = toneSoundPool.load(context, R.raw.beep, 1);
        toneKeyRelease = toneSoundPool.load(context, R.raw.release, 1);
    }

    public void playTone(int toneId) {
        // Any other id must be one of those from TekCAREProtocol.getAllToneIds to have a mapped
        // sound.
        if (toneId == TekCAREProtocol.NO_TONE_ID) {
            return;
        }

        // Full volume on both channels, priority 0, no looping and normal playback rate.
        toneSoundPool.play(toneSoundPoolMapping.get(toneId), 1, 1, 0, 0, 1);
    }

    public void playKeyBeep() {
        // Key sounds play at half volume, unlike protocol tones.
        toneSoundPool.play(toneKeyBeep, 0.5f, 0.5f, 0, 0, 1);
    }

    public void playKeyRelease() {
        toneSoundPool.play(toneKeyRelease, 0.5f, 0.5f, 0, 0, 1);
    }

    public int getToningStream() {
        return TONING_STREAM;
    }
}
