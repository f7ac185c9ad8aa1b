package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A big-endian, unbuffered DataOutputStream that also writes strings of any length, and null.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class EnhancedDataOutputStream extends DataOutputStream {

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public EnhancedDataOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Writes the UTF-8 byte count as a 4-byte int, then the bytes; null is written as length -1.
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void writeUTF8(String value) throws IOException {
		if (value == null) {
			writeInt(-1);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		write(bytes);
	}
}
