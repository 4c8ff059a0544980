package com.valtavik.tekcarestaff.audio;

import android.util.Log;

import java.util.Arrays;

public class VolumeNormalizerAndGate {
    private final static String TAG = VolumeNormalizerAndGate.class.getSimpleName();

    public static final boolean ENABLE_VOLUME_NORMALIZING = false;

    // Number of entries in the sliding window.
    private final int samplesInWindow;

    // This many samples in the window need to be over the threshold for the stream gate to open.
    private final int samplesToTriggerThreshold;

    private static final int CLIP_PERCENT = 3;

    // Highest volume level a 16-bit sample can have.
    private static final int MAX_VOLUME_LEVEL = 15;
    private static final int NUM_VOLUME_LEVELS = MAX_VOLUME_LEVEL + 1;

    public static final int NORMAL_MAX_VOLUME_LEVEL = 12;

    private static final int INITIAL_VOLUME_LEVEL = NORMAL_MAX_VOLUME_LEVEL / 2;

    private final short openThreshold;
    private final short closeThreshold;

    private int gainShift = INITIAL_GAIN_SHIFT;
    private static final int INITIAL_GAIN_SHIFT = 5;

    // An entry is true if the sample recorded at that window position was above openThreshold.
    private final boolean[] silenceWindow;

    // Volume level of each sample in the window.
    private final int[] volumeLevelWindow;
    // For performance, maintain count of number of silence window items that are true.
    // If it's less than samplesToTriggerThreshold, the gate closes.
    private int silenceWindowCount;

    // volumeLevelWindowCounts[i] at any time is the number of samples in the window that have volume
    // level i.
    private int[] volumeLevelWindowCounts = new int[NUM_VOLUME_LEVELS];

    // Current position in the sliding windows.
    private int windowIndex;

    // Compute the volume level (bit length of the magnitude) of a single sample.
    private static int getLevelForSample(short sample) {
        // Get absolute value (abs returns type "int", cast down to short)
        short absSample = (short)Math.abs(sample);
        // Returns bit length minus one: 0 and 1 give 0, and 1000 (10 bits) gives 9.
        for (int i = 0; i < NUM_VOLUME_LEVELS; ++i) {
            absSample = (short)(absSample >> 1);
            if (absSample == 0)
                return i;
        }
        // Math.abs(-32768) cast back to short stays -32768, and shifting it never reaches 0, so
        // only that value falls through the loop.
        if (sample != (short)-32768) {
            throw new RuntimeException("Got sample with unexpected level: " + Math.abs(sample));
        } else {
            // Getting this special case should not cause the application to have to crash.
            Log.w(TAG, "Special case for largest negative sample");
            return MAX_VOLUME_LEVEL;
        }
    }

    public VolumeNormalizerAndGate(short openThreshold, short closeThreshold,
                                   int samplesInWindowPower, int samplesToTriggerThreshold) {
        this.openThreshold = openThreshold;
        this.closeThreshold = closeThreshold;

        // The window size is a power of two so the index wraps with a mask; power 6 gives 64
        // entries, mask 63.
        this.samplesInWindow = 1 << samplesInWindowPower;
        this.samplesToTriggerThreshold = samplesToTriggerThreshold;

        this.silenceWindow = new boolean[this.samplesInWindow];
        this.volumeLevelWindow = new int[this.samplesInWindow];

        // All entries start above threshold, so the gate starts open whenever
        // samplesToTriggerThreshold <= samplesInWindow.
        Arrays.fill(this.silenceWindow, true);
        Arrays.fill(this.volumeLevelWindow, INITIAL_VOLUME_LEVEL);
        // Keeps the per-level counts consistent with the fill of volumeLevelWindow.
        this.volumeLevelWindowCounts[INITIAL_VOLUME_LEVEL] = this.samplesInWindow;
        this.windowIndex = 0;
        this.silenceWindowCount = this.samplesInWindow;
    }

    public long silenceSamples = 0;
    public long clippedSamples = 0;

    /**
     * gateBuffer runs a noise gate over samples[off, off + len).
     * Every third sample is compared against openThreshold and recorded in a sliding window.
     * While fewer than samplesToTriggerThreshold entries of the window are above the threshold,
     * the gate is closed and the samples are zeroed.
     */
    public void gateBuffer(short[] samples, int off, int len) {

        int i;

        // Steps by whole triples; for len 160 the triples cover off..off+158 and the last sample
        // is handled after the loop.
        for (i = off; i < off + len - 2; i += 3) {
            windowIndex += 1;
            windowIndex &= samplesInWindow - 1;

            // If this new value will overwrite a previous 1, decrement the sum of our silenceWindow
            if (silenceWindow[windowIndex])
                --silenceWindowCount;

            // If this sample is above the threshold, increment the sum of our silenceWindow
            if (samples[i] > openThreshold) {
                silenceWindow[windowIndex] = true;
                ++silenceWindowCount;
            } else {
                silenceWindow[windowIndex] = false;
            }

            // Checked after the window update, so the current triple is gated by a decision that
            // includes its own first sample.
            if (silenceWindowCount < samplesToTriggerThreshold) {
                silenceSamples += 3;
                samples[i] = 0;
                samples[i+1] = 0;
                samples[i+2] = 0;
            }

        }

        // While the gate is closed, the last sample of the buffer is zeroed as well.
        if (silenceWindowCount < samplesToTriggerThreshold) {
            // Needs len >= 1, otherwise this writes samples[off-1].
            samples[off + len - 1] = 0;
        }

    }

}
