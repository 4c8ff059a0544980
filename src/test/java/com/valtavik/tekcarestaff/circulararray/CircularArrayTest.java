/*
 * Checks the circular arrays as the audio path uses them. A short ring passes frames block by
 * block through a gate and encoder into a byte ring, including across the wrap point. A byte ring
 * serves as a jitter buffer whose reads wait until it holds more than its delay.
 */
package com.valtavik.tekcarestaff.circulararray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtavik.tekcarestaff.audio.G711USun;
import com.valtavik.tekcarestaff.audio.VolumeNormalizerAndGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircularArrayTest {
    @Test
    public void gatedEncodingRunsAcrossTheEndOfTheRing() throws Exception {
        // The streamer's processing step, on rings of 16 with frames of 6: the third frame wraps
        // and the eighth ends exactly at the end of the ring.
        CircularShortArray processing = new CircularShortArray(4, "processing");
        CircularByteArray transmitting = new CircularByteArray(4, "transmitting");
        final VolumeNormalizerAndGate gate = new VolumeNormalizerAndGate((short) 240, (short) 0, 3, 8);
        final G711USun codec = new G711USun();
        final List<Integer> blocks = new ArrayList<Integer>();
        // Called once per contiguous block, so a wrapping frame arrives as two calls. Each call
        // gates the block in place, then encodes that same range.
        CircularArray.BlockWiseTransfer encode = new CircularArray.BlockWiseTransfer() {
            @Override
            public void transfer(Object src, int srcStart, int len, Object dst, int dstStart) {
                blocks.add(len);
                gate.gateBuffer((short[]) src, srcStart, len);
                codec.encode((short[]) src, srcStart, len, (byte[]) dst, dstStart);
            }
        };
        short[] silence = new short[6];
        byte[] encoded = new byte[6];
        // G.711 µ-law codes a zero sample as 0xFF, so silence encodes to bytes of -1.
        byte[] encodedSilence = {-1, -1, -1, -1, -1, -1};
        // Eight frames of 6 make 48 items, three laps of 16. The third frame covers 12 to 18 and
        // splits into blocks of 4 and 2.
        for (int frame = 0; frame < 8; frame++) {
            processing.put(silence, 6);
            processing.blockwiseTransfer(transmitting, 6, encode);
            assertTrue(transmitting.hasReady(6));
            transmitting.get(encoded, 6);
            assertArrayEquals(encodedSilence, encoded);
        }
        // The eighth frame, 42 to 48, ends on the wrap point, yet no empty second block may reach
        // the transfer.
        assertFalse(blocks.contains(0));
    }

    @Test
    public void jitterBufferWaitsForItsDelayAndRestartsItOnUnderrun() throws Exception {
        CircularByteArray jitter = new CircularByteArray(5, 8, "unpacking");
        byte[] frame = {1, 2, 3, 4};
        byte[] out = new byte[4];

        jitter.put(frame, 4);
        jitter.put(frame, 4);
        // Eight items are not more than the delay of eight: nothing is readable yet.
        assertEquals(0, jitter.getImmediateAfterDelay(out, 0, 4));
        jitter.put(frame, 4);
        // Twelve items exceed the delay. The result is the count held before this read of four, so
        // later reads give 8, then 4, then 0 once empty.
        assertEquals(12, jitter.getImmediateAfterDelay(out, 0, 4));
        assertArrayEquals(frame, out);
        assertEquals(8, jitter.getImmediateAfterDelay(out, 0, 4));
        assertEquals(4, jitter.getImmediateAfterDelay(out, 0, 4));
        assertEquals(0, jitter.getImmediateAfterDelay(out, 0, 4));
        // After the underrun the delay starts over, so four items alone are not readable.
        jitter.put(frame, 4);
        assertEquals(0, jitter.getImmediateAfterDelay(out, 0, 4));
    }
}
