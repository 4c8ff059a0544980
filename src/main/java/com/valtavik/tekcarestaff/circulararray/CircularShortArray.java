/*
 * A short-typed CircularArray whose backing length is 1 << sizePower, keeping the base mask valid.
 * The shorter overloads default to offset 0 or initial delay 0.
 */
package com.valtavik.tekcarestaff.circulararray;

public class CircularShortArray extends CircularArray {
	public CircularShortArray(int sizePower, int initialDelay, String TAG) {
		// A TAG of "mic" yields the log tag "CircularShortArray (mic)".
		super(new short[1 << sizePower], initialDelay, String.format("%s (%s)",
				CircularShortArray.class.getSimpleName(), TAG));
	}
	public CircularShortArray(int sizePower, String TAG) {
		this(sizePower, 0, TAG);
	}

	public void get(short[] data, int length) throws InterruptedException {
		get(data, 0, length);
	}
	public void get(short[] data, int off, int length) throws InterruptedException {
		super.get(data, off, length);
	}
	public void put(short[] data, int length)
			throws InterruptedException {
		put(data, 0, length);
	}
	public void put(short[] data, int off, int length)
			throws InterruptedException {
		super.put(data, off, length);
	}
}
