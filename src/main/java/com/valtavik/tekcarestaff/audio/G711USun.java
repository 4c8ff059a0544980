package com.valtavik.tekcarestaff.audio;

import java.util.Arrays;

public class G711USun {
	private static final String TAG = "G711USun";
    private static final int SEG_SHIFT = 4;		/* Left shift for segment number. */

    private static final int QUANT_MASK = 0xf;		/* Quantization field mask. */

    private static final int SIGN_BIT = 0x80;		/* Sign bit for a u-law byte. */

    private static final int BIAS = 0x84;		/* Bias for linear code. */

    private static final int CLIP = 8159;

    private static final int SEG_MASK = 0x70;

    /* Upper end of each u-law segment */
    static int[] seg_uend   =       { 0x3F, 0x7F, 0xFF, 0x1FF,
                                      0x3FF, 0x7FF, 0xFFF, 0x1FFF };

	/* linear2ulaw() accepts a 16-bit signed integer, scales it down to 14 bits
	 *	and encodes it as u-law data stored in a unsigned char.
	 * In:  pcm - 16 bit PCM value
	 * Out: u-law encoded byte
	 */
    int linear2ulaw(int pcm_val)
    {
        int		mask;
        int		seg;
        int		uval;

        /* Get the sign and the magnitude of the value. */
        pcm_val = pcm_val >> 2;
        // mask 0x7F leaves the sign bit clear for negatives; 0xFF complements everything and sets
        // it for positives.
        if (pcm_val < 0) {
        	pcm_val = -pcm_val;
        	mask = 0x7F;
        } else {
        	mask = 0xFF;
        }
        // Clipping keeps the biased value at most 8159+33 = 8192, which sorts past 0x1FFF and
        // yields seg 8.
        if ( pcm_val > CLIP ) pcm_val = CLIP;		/* clip the magnitude */
        pcm_val += (BIAS >> 2);
        /* Convert the scaled magnitude to segment number. */
        seg = Arrays.binarySearch(seg_uend, pcm_val);
        // On a miss binarySearch returns -(insertion point)-1; this recovers the first segment
        // whose upper end is at least the value.
        if( seg < 0 )
        {
            seg += 1;
            seg = Math.abs(seg);
        }
        /*
         * Combine the sign, segment, quantization bits;
         * and complement the code word.
         */

        if (seg >= 8)		/* out of range, return maximum value. */
            return 0x7F^mask;
        else {
      	    // For example, biased 100 lies in segment 1: (100>>2)&0xF = 9, so uval is 0x19.
      	    uval = (seg << 4) | ((pcm_val >> (seg+1)) & 0xF);
      	    return uval^mask;
        }

    }

    /* ulaw2linear() - Convert a u-law value to 16-bit linear PCM
     *
     * The code word is complemented, a biased linear code is derived from it
     * and the bias is then removed.
     */
    int ulaw2linear(int u_val)
    {
        int		t;

        /* Complement to obtain normal u-law value. */
        u_val = ~u_val;

        /*
         * Extract and bias the quantization bits. Then
         * shift up by the segment number and subtract out the bias.
         */
        t = ((u_val & QUANT_MASK) << 3) + BIAS;
        t <<= (u_val & SEG_MASK) >> SEG_SHIFT;
        // Only the low 8 bits are read, so a sign-extended byte argument decodes like its unsigned
        // value.
        return (((u_val & SIGN_BIT)!=0) ? (BIAS - t) : (t - BIAS));
    }

    public int decode(short[] out, int outoff, byte[] in, int inoff, int length ) {
        int i;
        for( i=outoff; i< length+outoff; i++, inoff++ ) {
            out[i] = (short) ulaw2linear(in[inoff]);
        }
        return length;
    }

    public int encode(short[] in, int off, int length, byte[] out, int outoff ) {
        int i;
        for( i=off; i< length+off; i++, outoff++ ) {
            out[outoff] = (byte) linear2ulaw(in[i]);
        }
        return length;
    }

}
