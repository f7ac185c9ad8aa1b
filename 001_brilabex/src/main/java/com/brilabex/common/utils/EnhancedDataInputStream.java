package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A big-endian DataInputStream that also reads the strings of {@link EnhancedDataOutputStream#writeUTF8(String)}.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class EnhancedDataInputStream extends DataInputStream {

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public EnhancedDataInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads a 4-byte length and that many UTF-8 bytes; length -1 stands for null.
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public String readUTF8() throws IOException {
		int length = readInt();
		if (length == -1) {
			return null;
		}
		if (length < 0) {
			throw new IOException("Invalid string length: " + length);
		}
		byte[] bytes = new byte[length];
		readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
