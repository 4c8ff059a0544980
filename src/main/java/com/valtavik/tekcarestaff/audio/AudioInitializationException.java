package com.valtavik.tekcarestaff.audio;

/**
 * Thrown when audio output or input fails to initialize
 */
public class AudioInitializationException extends RTPException {}
