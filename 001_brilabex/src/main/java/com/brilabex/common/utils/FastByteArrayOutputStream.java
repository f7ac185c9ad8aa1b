/*
 * Collects written bytes in an array that grows on demand; _count marks how much of _buf holds
 * data, and toByteArray returns a copy trimmed to that part.
 */
package com.brilabex.common.utils;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized, growing in-memory OutputStream.
 */
public class FastByteArrayOutputStream extends OutputStream {
	private byte[] _buf;
	private int _count = 0;

	public FastByteArrayOutputStream() {
		this(1024);
	}

	public FastByteArrayOutputStream(int initialSize) {
		// Keeping at least one byte lets doubling grow the array even when 0 or a negative size is
		// asked.
		_buf = new byte[Math.max(1, initialSize)];
	}

	private void ensureCapacity(int needed) {
		if (needed > _buf.length) {
			// Grows to the larger of double the size and the need: at 1024 bytes, needing 1025
			// gives 2048, needing 5000 gives 5000.
			_buf = Arrays.copyOf(_buf, Math.max(needed, _buf.length * 2));
		}
	}

	@Override
	public void write(int b) {
		ensureCapacity(_count + 1);
		_buf[_count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) {
		ensureCapacity(_count + len);
		System.arraycopy(b, off, _buf, _count, len);
		_count += len;
	}

	/** A copy of the bytes written so far. */
	public byte[] toByteArray() {
		return Arrays.copyOf(_buf, _count);
	}
}
