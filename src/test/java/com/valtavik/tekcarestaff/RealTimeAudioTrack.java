package com.valtavik.tekcarestaff;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's part of playback: 16-bit samples written to a track are played in real time, 8 a
 * millisecond, as the streamer's 8 kHz tracks do. Named in robolectric.properties, so every test
 * class keeps one configuration.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        try {
            Thread.sleep(sizeInShorts / 8);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
