/*
 * A byte-typed CircularArray. The backing length is 1 << sizePower, a power of two as the base
 * wraparound mask requires. The shorter overloads use offset 0 or no initial delay.
 */
package com.valtavik.tekcarestaff.circulararray;

public class CircularByteArray extends CircularArray {
	public CircularByteArray(int sizePower, int initialDelay, String TAG) {
		super(new byte[1 << sizePower], initialDelay, String.format("%s (%s)",
				CircularByteArray.class.getSimpleName(), TAG));
	}
	public CircularByteArray(int sizePower, String TAG) {
		this(sizePower, 0, TAG);
	}
	/**
	 * Only this method is synchronized, so two calls on one instance cannot interleave their
	 * ready-count check and read.
	 */
	public synchronized int getImmediateAfterDelay(byte[] data, int off, int length)
			throws InterruptedException {
		return super.getImmediateAfterDelay(data, off, length);
	}
	public void get(byte[] data, int length) throws InterruptedException {
		get(data, 0, length);
	}
	public void get(byte[] data, int off, int length) throws InterruptedException {
		super.get(data, off, length);
	}
	public void put(byte[] data, int length) throws InterruptedException{
		put(data, 0, length);
	}
	public void put(byte[] data, int off, int length) throws InterruptedException {
		super.put(data, off, length);
	}
}
