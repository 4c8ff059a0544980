package com.valtavik.tekcarestaff.audio;

/**
 * Throw to indicate an exception has occurred in RTP component of audio pipeline
 */
public class RTPException extends RuntimeException {
}
