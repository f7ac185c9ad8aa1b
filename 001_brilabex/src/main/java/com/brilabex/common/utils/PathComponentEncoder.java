/*
 * Escapes a string for use as a path component. Each character in a fixed set of reserved
 * characters is replaced by its bytes in the given charset, each byte written as '$' plus
 * uppercase hex, so ':' in an ASCII-compatible charset becomes "$3A". '$' is itself escaped, so a
 * literal '$' in the input cannot be mistaken for an escape.
 */
package com.brilabex.common.utils;

import com.brilabex.common.validation.ArgumentValidator;

import java.nio.charset.Charset;
import java.util.BitSet;

public class PathComponentEncoder {
	
	private static final char ENCODE_INDICATOR = '$';

	private static final BitSet needEncoding;
	
	// Characters that are replaced by their hex encoded bytes, each prefixed with the encode indicator
	static {
		needEncoding = new BitSet(128);
		needEncoding.set(ENCODE_INDICATOR);
		needEncoding.set('\\');
		needEncoding.set('/');
		needEncoding.set(':');
		needEncoding.set('*');
		needEncoding.set('?');
		needEncoding.set('"');
		needEncoding.set('<');
		needEncoding.set('>');
		needEncoding.set('|');
		needEncoding.set('%');
	}
	
	public static final String encode(String value, String charsetName) {
		ArgumentValidator.validateNotNull(charsetName, "Argument [charsetName] can not be null.");
		// The charset lookup runs before the null check, so an unknown charset name throws even
		// when value is null.
		Charset charset = Charset.forName(charsetName);
		if (null == value) {
			return value;
		}
		boolean needToChange = false;
		
		StringBuilder stringBuilder = new StringBuilder(value.length());
		for (int charIndex = 0; charIndex < value.length(); charIndex++) {
			char ch = value.charAt(charIndex);
			
			// Characters at or above 128 lie beyond every set bit and read as false, so non-ASCII
			// text passes through unchanged.
			if (needEncoding.get(ch)) {
				for (byte byteToEncode : Character.toString(ch).getBytes(charset)) {
					stringBuilder.append(ENCODE_INDICATOR);
					stringBuilder.append(String.format("%X", byteToEncode));
				}
				needToChange = true;
			}
			else {
				stringBuilder.append(ch);
			}
		}
		
		// When nothing was escaped, the original instance is returned instead of the builder's
		// copy.
		if(needToChange) {
			return stringBuilder.toString();
		}
		else {
			return value;
		}
	}
}
