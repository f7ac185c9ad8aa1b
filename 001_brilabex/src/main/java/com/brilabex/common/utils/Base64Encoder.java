/*
 * Holds a byte array and turns it into standard Base64 text when processString is called; the
 * array is kept as given and is only read at that point.
 */
package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.Base64;

/**
 * Encodes bytes as standard Base64 text (with padding, no line breaks).
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class Base64Encoder {
	private final byte[] _data;

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Base64Encoder(byte[] data) {
		_data = data;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public String processString() {
		// Each started group of three bytes becomes four characters, padded with '=': 5 bytes give
		// 8 characters ending in one '=', and an empty array gives "".
		return Base64.getEncoder().encodeToString(_data);
	}
}
