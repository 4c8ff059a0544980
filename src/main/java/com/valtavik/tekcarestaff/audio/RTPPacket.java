package com.valtavik.tekcarestaff.audio;

import java.nio.ByteBuffer;

/**
 * RTPPacket represents a single audio packet. The sequence number, timestamp,
 * etc. are stored in packet itself and also separately for random access without
 * having to parse packet data to recover the information.
 */
class RTPPacket {
    /**
     * One u-law byte per sample, so 160 payload bytes are 160 samples and also the timestamp step
     * in incrementTimestamp.
     */
    public static final int HEADER_SIZE = 12;
    public static final int PAYLOAD_SIZE = 160;
    public static final int PACKET_SIZE = HEADER_SIZE + PAYLOAD_SIZE;

    private byte[] packet;
    private ByteBuffer packetBuffer;

    /**
     * setHeaderAndData does not update these; read received headers with the FromPacket getters.
     */
    int sequenceNumber;
    int timestamp;
    int ssrc;

    public RTPPacket() {
        packet = new byte[PACKET_SIZE];
        packetBuffer = ByteBuffer.wrap(packet);
        // RTP version 2
        packet[0] = (byte) 0x80;
        // Marks as PCMU payload
        packet[1] = (byte) 0x00;
        // RTP SSRC (0) (4 bytes)
        packet[8] = (byte) 0x00;
        packet[9] = (byte) 0x00;
        packet[10] = (byte) 0x00;
        packet[11] = (byte) 0x00;
    }

    public byte[] getBytes() {
        // Returns the backing array; packetBuffer wraps the same bytes.
        return packet;
    }

    public ByteBuffer getByteBuffer() {
        return packetBuffer;
    }

    public boolean getIsMarkedFromPacket() {
        return (packet[1] & 0x80) == 0x80;
    }

    public int getSequenceNumberFromPacket() {
        // Big-endian 16-bit field, masked against sign extension; range 0..65535.
        return (packet[3] & 0xFF) | ((packet[2] & 0xFF) << 8);
    }

    // Copies entire packet, both header and data.
    public void setHeaderAndData(byte bytes[]) {
        // bytes must hold at least PACKET_SIZE bytes.
        System.arraycopy(bytes, 0, packet, 0, PACKET_SIZE);
    }

    // Copies just the segment of the packet containing data.
    // Used when generating packets from audio input data.
    public void setData(byte bytes[], int offset) {
        System.arraycopy(bytes, offset, packet, HEADER_SIZE, PAYLOAD_SIZE);
    }

    public void incrementSequence() {
        sequenceNumber++;
        // Only the low 16 bits are written, so the header value wraps at 65536.
        updatePacketWithSequence();
    }

    private void updatePacketWithSequence() {
        // RTP sequence number (2 bytes)
        packet[2] = (byte) ((sequenceNumber >> 8) & 0xFF);
        packet[3] = (byte) (sequenceNumber & 0xFF);
    }

    public void incrementTimestamp() {
        timestamp += RTPPacket.PAYLOAD_SIZE;
        updatePacketWithTimestamp();
    }

    private void updatePacketWithTimestamp() {
        // RTP timestamp (4 bytes)
        packet[4] = (byte) ((timestamp >> 24) & 0xFF);
        packet[5] = (byte) ((timestamp >> 16) & 0xFF);
        packet[6] = (byte) ((timestamp >> 8) & 0xFF);
        packet[7] = (byte) (timestamp & 0xFF);
    }

}
