/*
 * Checks both u-law codecs over every 16-bit sample value, the protocol's icon and tone lookup
 * tables, and which sounds the TonePlayer puts into the SoundPool. The Sun codec must round-trip
 * within u-law step size. The modified codec is only required to keep sign, order and symmetry
 * about zero.
 */
package com.valtavik.tekcarestaff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.valtavik.tekcarestaff.audio.G711UCodecModified;
import com.valtavik.tekcarestaff.audio.G711USun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecsAndMapsTest {
    private static final int SAMPLES = 65536;

    /**
     * Index i holds sample i - 32768, so index 0 is -32768, index 32768 is 0 and index 65535 is
     * 32767.
     */
    private static short[] everySample() {
        short[] samples = new short[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            samples[i] = (short) (i - 32768);
        }
        return samples;
    }

    @Test
    public void sunCodecRoundTripsWithinQuantisation() {
        G711USun codec = new G711USun();
        short[] samples = everySample();
        byte[] encoded = new byte[SAMPLES];
        short[] decoded = new short[SAMPLES];
        // Both calls return the number of samples handled, which must be the whole range.
        assertEquals(SAMPLES, codec.encode(samples, 0, SAMPLES, encoded, 0));
        assertEquals(SAMPLES, codec.decode(decoded, 0, encoded, 0, SAMPLES));

        for (int i = 0; i < SAMPLES; i++) {
            int magnitude = Math.abs(samples[i]);
            // u-law steps grow with the segment, to about 1/16 of the magnitude, and the top of
            // the range clips at 32124.
            int allowed = magnitude / 16 + 8 + Math.max(0, magnitude - 32124);
            assertTrue(samples[i] + " -> " + decoded[i], Math.abs(decoded[i] - samples[i]) <= allowed);
        }
        // The standard u-law code for silence is 0xFF.
        assertEquals((byte) 0xFF, encoded[32768]);
    }

    @Test
    public void modifiedCodecKeepsSignAndOrder() {
        G711UCodecModified codec = new G711UCodecModified();
        short[] samples = everySample();
        byte[] encoded = new byte[SAMPLES];
        short[] decoded = new short[SAMPLES];
        codec.encode(samples, 0, SAMPLES, encoded, 0);
        codec.decode(decoded, 0, encoded, 0, SAMPLES);

        // Decoded values may never fall as the input rises and may never have the opposite sign of
        // their input; a product of zero is allowed.
        for (int i = 1; i < SAMPLES; i++) {
            assertTrue("order at " + samples[i], decoded[i] >= decoded[i - 1]);
            assertTrue("sign at " + samples[i], decoded[i] * (long) samples[i] >= 0);
        }
        assertEquals(0, decoded[32768]);
        // Inputs of -1000 and +1000 must decode to exact negatives of each other.
        assertEquals(-decoded[32768 + 1000], decoded[32768 - 1000]);
    }

    @Test
    public void iconAndToneMapsRejectUnknownIds() {
        assertEquals(R.drawable.cog, TekCAREProtocol.getIcon(1));
        assertEquals(R.drawable.phone_handset, TekCAREProtocol.getIcon(22));
        assertEquals(R.raw.track9, TekCAREProtocol.getTone(9));
        assertEquals(10, TekCAREProtocol.getAllToneIds().size());
        // Ids just outside the valid icon range, on both sides, must throw.
        for (int id : new int[] {0, 23}) {
            try {
                TekCAREProtocol.getIcon(id);
                fail("icon " + id);
            } catch (IllegalArgumentException expected) {
                // expected
            }
        }
        try {
            TekCAREProtocol.getTone(TekCAREProtocol.NO_TONE_ID);
            fail("tone 255");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void tonePlayerPlaysTonesAndKeyClicksButNotTheSilentTone() {
        TonePlayer tonePlayer = ((TekCAREApplication) TestHost.app()).getTonePlayer();
        SoundPool pool = TestHost.soundPool();

        tonePlayer.playTone(TekCAREProtocol.NO_TONE_ID);
        // Asking for the no-tone id must not play track0.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.track0));

        tonePlayer.playTone(3);
        tonePlayer.playKeyBeep();
        tonePlayer.playKeyRelease();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.track3));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.beep));
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.release));
        // Only the tone asked for plays; its neighbour stays silent.
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.track4));
    }
}
