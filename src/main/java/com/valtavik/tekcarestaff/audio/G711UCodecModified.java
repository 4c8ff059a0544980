/*
 * Converts between 16-bit linear PCM and G.711 u-law bytes through two lookup tables. The static
 * block fills both tables once, and encode and decode are then plain per-sample lookups over
 * caller-supplied arrays and offsets. Each returns length, because each sample maps to exactly one
 * byte.
 */
package com.valtavik.tekcarestaff.audio;

/**
 * pcm<->g.711 u-law conversion utility for 16-bit pcm.
 */
public class G711UCodecModified {

    private static short[] table8to16;
    private static byte[] table13to8;

    /**
     * The unsigned byte value selects one of 256 entries, so negative bytes still index 128..255.
     */
    public int decode(short[] out, int outoff, byte[] in, int inoff, int length ) {
        int i;
        for( i=outoff; i< length+outoff; i++, inoff++ ) {
            out[i] = table8to16[in[inoff]&0xFF];
        }
        return length;
    }

    public int encode(short[] in, int off, int length, byte[] out, int outoff ) {
        int i;
        for( i=off; i< length+off; i++, outoff++ ) {
            // Dropping 4 bits leaves a 12-bit signed value, and the mask wraps negatives into the
            // upper half. For example, 160 becomes 10 and maps to 10^0x7F = 0x75, while -160
            // becomes 8182 and maps to 0xF6.
            out[outoff] = table13to8[(in[i]>>4)&0x1FFF];
        }
        return length;
    }

    public int getSampleCount(int g711CodedSize) {
        return g711CodedSize;
    }

    static {

        int cx=0;

        table8to16 = new short[256];
        table13to8 = new byte[8192];

        for( int seg=1; seg<=128; seg*=2 ) {
            // Segment seg starts where the previous segments' 16 steps end, at 0, 16, 48 and so
            // on, and each step spans seg entries.
            int seq=(seg<<4)-16;
            for( int q=0; q<16; q++,cx++ ) {
                byte msb = (byte)(cx ^ 0x7F);
                byte lsb = (byte)(msb+(byte)128);
                int qend = seq+seg;
                for( ; seq<qend; seq++ ) {
                    table13to8[seq]=msb;
                    table13to8[8191-seq]=lsb;
                }
            }
        }

        cx=0;

        for( int seg=0; seg<=7; seg++ ) {
            for( int q=0; q<16; q++, cx++ ) {
                int step = ((q+16)<<seg)-16;
                table8to16[ cx ^ 0x7F ] = (short)( step<<3 );
                table8to16[ ( cx ^ 0x7F ) + 128 ] = (short)((65536-step)<<3);
            }
        }

    }
}
