package com.valtavik.tekcarestaff.audio;

/**
 * Thrown when the jitter buffer is unable to provide a packet.
 */
public class JitterBufferEmptyException extends RTPException {}
