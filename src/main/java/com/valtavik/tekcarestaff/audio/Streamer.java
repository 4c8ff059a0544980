/*
 * Contract for streaming audio to an address and reporting its listening endpoint.
 */
package com.valtavik.tekcarestaff.audio;

public interface Streamer {
    void startStreaming(String ip, int port);

    void release();

    void endStreaming();

    String getListeningIp();
    int getListeningPort();
}
