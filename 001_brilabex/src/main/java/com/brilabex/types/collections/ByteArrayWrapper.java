package com.brilabex.types.collections;

import java.util.Arrays;

/**
 * Wraps a byte array so that equal contents give equal map keys.
 */
public final class ByteArrayWrapper {
	private final byte[] _data;

	public ByteArrayWrapper(byte[] data) {
		_data = data;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayWrapper && Arrays.equals(_data, ((ByteArrayWrapper) other)._data);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(_data);
	}
}
