package com.valtavik.tekcarestaff.circulararray;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.concurrent.Semaphore;

/**
 * Ring buffer over a primitive array whose length must be a power of two, as the index masks
 * assume. available counts free slots and ready counts readable ones; put waits on available, get
 * waits on ready.
 */
public abstract class CircularArray {
    private static final boolean DEBUG_ALL_ACCESS = false;
	protected Object data;
	private final int wraparoundMask;
    private final int initialDelay;

	private final int size;
	private final String TAG;

	private int head;
	private int tail;

	private volatile boolean initialDelayMet;
	private volatile int readyPendingInitialDelay;

	private Semaphore ready;
	private Semaphore available;

	CircularArray(Object data, int initialDelay, String TAG) {
		Class<?> arrClass = data.getClass();
		if (!arrClass.isArray()) {
			throw new RuntimeException("Attempted to create CircularArray with non-array data: " + arrClass.getName());
		}
		this.TAG = TAG;
		this.data = data;
		this.size = Array.getLength(data);
		this.wraparoundMask = this.size - 1;
		this.initialDelay = initialDelay;
		// With initialDelay 0 every put is readable at once.
		initialDelayMet = initialDelay == 0;

		available = new Semaphore(this.size);
		ready = new Semaphore(this.size);

		// Created with size permits then drained, so nothing is readable until makeReadyAfterDelay
		// releases some.
		ready.drainPermits();
	}

	public boolean hasReady(int numItems) {
		return ready.availablePermits() >= numItems;
	}

	/**
	 * Attempt to get an immediate chunk of data. If fewer items than requested are ready after
	 * the initial delay was met, only the ready items are retrieved and the initial delay
	 * starts again.
	 * @return the number of items that were ready before the call
	 * @throws InterruptedException
	 */
    int getImmediateAfterDelay(Object data, int off, int length) throws InterruptedException {
		if (length > size) {
			throw new IllegalArgumentException("length must be less than size");
		}
		int readyPermits = ready.availablePermits();

		// Underrun after start: restart the delay so readers wait until more than initialDelay
		// items arrive again, and hand over only what is ready. The caller's buffer beyond that
		// count is left untouched.
		if (initialDelayMet && readyPermits < length) {
			Log.w(TAG, String.format("Unable to get %d items, %d ready. jitter buffer empty",
					length, readyPermits));
			// The count is reset first, so a put that sees the delay unmet adds to zero.
			readyPendingInitialDelay = 0;
			initialDelayMet = false;
			length = Math.min(readyPermits, length);
		} else if (readyPermits == 0) {
			Log.w(TAG, "Jitter buffer empty, not attempting to wait");
			return 0;
		}
		get(data, off, length);
		// This is the count before the call and can exceed length.
		return readyPermits;
	}

    void get(Object data, int off, int length) throws InterruptedException {
		if (length > size) {
			throw new IllegalArgumentException("length must be less than size");
		}
    	ready.acquire(length);
		int sectionEnd = head + length;
		int sectionWraparound = sectionEnd & wraparoundMask;
		// For example, size 8, head 6, length 4: end 10 wraps to 2, copying 2 items from 6 then 2
		// from 0.
		if (sectionEnd > size) {
			int preWraparoundSize = length - sectionWraparound;
			System.arraycopy(this.data, head, data, off, preWraparoundSize);
			System.arraycopy(this.data, 0, data, off + preWraparoundSize, sectionWraparound);
		} else {
			System.arraycopy(this.data, head, data, off, length);
		}

		head = sectionWraparound;
		// Slots are freed only after the copy out, so put cannot overwrite unread items.
		makeAvailable(length);
    }

    void put(Object data, int off, int length) throws InterruptedException {
		if (length > size) {
			throw new IllegalArgumentException("length must be less than size");
		}
		available.acquire(length);
		int sectionEnd = tail + length;
		int sectionWraparound = sectionEnd & wraparoundMask;
		if (sectionEnd > size) {
			int preWraparoundSize = length - sectionWraparound;
			System.arraycopy(data, off, this.data, tail, length - sectionWraparound);
			System.arraycopy(data, off + preWraparoundSize, this.data, 0, sectionWraparound);
		} else {
			System.arraycopy(data, off, this.data, tail, length);
		}

		tail = sectionWraparound;

		// Released only after the copy in, so get does not read slots before they are written.
		makeReadyAfterDelay(length);
    }

    // for direct i/o.  In general, get() or put() should always be used.
	private int checkSpaceForDirectPut(int length) {
		if (length > size) {
			throw new IllegalArgumentException("length must be less than size");
		}
		return Math.min(length, size - tail);
	}

	/**
	 * State of the single direct put in progress; a second startDirectPut before endDirectPut
	 * would replace it.
	 */
	private int directPutStart = -1;
	private int directPutLength = -1;

    // for direct i/o.  In general, get() or put() should always be used.
	private int startDirectPut(int length) throws InterruptedException {
		if (length > size) {
			throw new IllegalArgumentException("length must be less than size");
		}
		available.acquire(length);
		directPutStart = tail;
		directPutLength = length;
		// tail moves before the data is written; ready is released only in endDirectPut, so
		// readers cannot see the block early.
		tail += length;
		tail &= wraparoundMask;
		return directPutStart;
	}

	// for direct i/o.  In general, get() or put() should always be used.
	private void endDirectPut() {
		makeReadyAfterDelay(directPutLength);
		directPutStart = -1;
		directPutLength = -1;
	}
	private void makeReadyAfterDelay(int length) {
		if (initialDelayMet) {
			ready.release(length);
		} else {
			readyPendingInitialDelay += length;
			// Strictly greater: with initialDelay 320 and 160-item puts, 160 and 320 stay pending
			// and the third put releases all 480.
			if (readyPendingInitialDelay > initialDelay) {
				ready.release(readyPendingInitialDelay);
				initialDelayMet = true;
			}
		}
	}
	private void makeAvailable(int length) {
		available.release(length);
	}

	public static abstract class BlockWiseTransfer {
        public abstract void transfer(Object data, int dataIndex, int length, Object target,
									  int targetIndex);
    }

	/**
	 * Moves length items into target with one transfer call per contiguous run. Each endDirectPut
	 * makes its block readable in target immediately.
	 */
	public void blockwiseTransfer(CircularArray target, int length, BlockWiseTransfer transfer)
			throws InterruptedException {
		if (length > size) {
			throw new IllegalArgumentException("length must be less than size");
		}

		ready.acquire(length);

		int sectionEnd = head + length;
		int sectionWraparound = sectionEnd & wraparoundMask;
		int sourceOverflow = 0;
		// As in get and put, an end exactly at size is no overflow, so no block is empty.
		if (sectionEnd > size) {
			sourceOverflow = 1;
		}
		// Number of source items before the wraparound point
		int sourceRemaining = length - sectionWraparound;

		int targetFreeTillWraparound = target.checkSpaceForDirectPut(length);
		int targetOverflow = 0;
		if (targetFreeTillWraparound != length) {
			targetOverflow = 1;
		}
		int targetTempStart;

		// Check which arrays we can just blockwise copy.
		if ((sourceOverflow == 0) && (targetOverflow == 0)) {
			// Easy case: none of these arrays overflow
			targetTempStart = target.startDirectPut(length);
			transfer.transfer(data, head, length, target.data, targetTempStart);
			target.endDirectPut();
		} else if ((sourceOverflow == 1) && (targetOverflow == 1)) {
			// Hard case: both these wrap around
			if (sourceRemaining == targetFreeTillWraparound) {
				// First block comes from unwrapped part of source and goes to unwrapped part of
				// target, then a second block comes from the wrapped part of the source and goes
				// to the wrapped part of target.
				targetTempStart = target.startDirectPut(targetFreeTillWraparound);
				transfer.transfer(data, head, targetFreeTillWraparound, target.data, targetTempStart);
				target.endDirectPut();

				targetTempStart = target.startDirectPut(length - targetFreeTillWraparound);
				transfer.transfer(data, 0, length - targetFreeTillWraparound, target.data, targetTempStart);
				target.endDirectPut();
			} else if (sourceRemaining < targetFreeTillWraparound) {
				// Three blockwise transfers are necessary.  First one comes from the unwrapped
				// part of the source and goes to unwrapped part of the target.  Second comes
				// from start of the source and goes to the rest of the unwrapped target.  Third
				// continues in the source after the second block and goes to the wrapped target part.
				int firstBlockSize = sourceRemaining;
				int secondBlockSize = targetFreeTillWraparound - firstBlockSize;
				int thirdBlockSize = length - firstBlockSize - secondBlockSize;

				targetTempStart = target.startDirectPut(firstBlockSize);
				transfer.transfer(data, head, firstBlockSize, target.data, targetTempStart);
				target.endDirectPut();

				targetTempStart = target.startDirectPut(secondBlockSize);
				transfer.transfer(data, 0, secondBlockSize, target.data, targetTempStart);
				target.endDirectPut();

				targetTempStart = target.startDirectPut(thirdBlockSize);
				transfer.transfer(data, secondBlockSize, thirdBlockSize, target.data, targetTempStart);
				target.endDirectPut();
			} else { // sourceRemaining > targetFreeTillWraparound
				int blockOneSize = targetFreeTillWraparound;
				int blockTwoSize = sourceRemaining - blockOneSize;
				int blockThreeSize = length - targetFreeTillWraparound - blockTwoSize;

				targetTempStart = target.startDirectPut(blockOneSize);
				transfer.transfer(data, head, blockOneSize, target.data, targetTempStart);
				target.endDirectPut();

				targetTempStart = target.startDirectPut(blockTwoSize);
				transfer.transfer(data, head + blockOneSize, blockTwoSize, target.data, targetTempStart);
				target.endDirectPut();

				targetTempStart = target.startDirectPut(blockThreeSize);
				transfer.transfer(data, 0, blockThreeSize, target.data, targetTempStart);
				target.endDirectPut();
			}
		} else if (targetOverflow == 1) {
			// The source does not overflow (otherwise we would be in above case).  It is
			// transferred as two blocks: into the unwrapped and then the wrapped part of the target.
			targetTempStart = target.startDirectPut(targetFreeTillWraparound);
			transfer.transfer(data, head, targetFreeTillWraparound, target.data, targetTempStart);
			target.endDirectPut();

			int remainingLength = length - targetFreeTillWraparound;
			targetTempStart = target.startDirectPut(remainingLength);
			transfer.transfer(data, head + targetFreeTillWraparound, remainingLength, target.data, targetTempStart);
			target.endDirectPut();
		} else {
			// Target does not overflow so this source must overflow. We do the source as a
			// a single transfer from the unwrapped part into a single block in the target and
			// then the source from the wrapped part into the target in another block.
			targetTempStart = target.startDirectPut(length);
			transfer.transfer(data, head, sourceRemaining, target.data, targetTempStart);
			transfer.transfer(data, 0, length - sourceRemaining, target.data, targetTempStart + sourceRemaining);
			target.endDirectPut();
		}

		head = sectionWraparound;

		makeAvailable(length);
	}
}
