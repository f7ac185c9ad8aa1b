/*
 * Reads the given array from the front, one byte or a block at a time, with _pos as the only
 * state; the array is read in place, so later changes to it show through.
 */
package com.brilabex.common.utils;

import java.io.InputStream;

/**
 * An unsynchronized InputStream over a byte array (the array is not copied).
 */
public class FastByteArrayInputStream extends InputStream {
	private final byte[] _buf;
	private int _pos = 0;

	public FastByteArrayInputStream(byte[] buf) {
		_buf = buf;
	}

	@Override
	public int read() {
		// Masking with 0xff turns a stored byte -1 into 255, so -1 is returned only at the end.
		return _pos < _buf.length ? _buf[_pos++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (_pos >= _buf.length) {
			return -1;
		}
		// Copies at most what remains: with 10 bytes, _pos 8 and len 5, it copies 2.
		int n = Math.min(len, _buf.length - _pos);
		System.arraycopy(_buf, _pos, b, off, n);
		_pos += n;
		return n;
	}

	@Override
	public int available() {
		return _buf.length - _pos;
	}
}
