package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Decodes standard Base64 text; line breaks and other whitespace in it are ignored.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class Base64Decoder {
	private static final Pattern WHITESPACE = Pattern.compile("\\s+");

	private final String _text;

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Base64Decoder(String text) {
		_text = text;
	}

	/**
	 * @throws IllegalArgumentException if the text is not valid Base64
	 * @throws NullPointerException if the text is null
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public byte[] processBytes() {
		return Base64.getDecoder().decode(WHITESPACE.matcher(_text).replaceAll(""));
	}
}
