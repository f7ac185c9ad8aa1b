package com.brilabex.common.validation;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

/**
 * Argument checks that throw IllegalArgumentException with the caller's message.
 */
@BrilabexExtensionApiClass(since = { 6, 6 })
public final class ArgumentValidator {

	private ArgumentValidator() {
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static void validateNotNull(Object value, String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static void validateNotNullOrEmpty(String value, String message) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}

	// For an object that is not a String, "empty" means an empty CharSequence; anything else only must not be null.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static void validateNotNullOrEmpty(Object value, String message) {
		if (value == null || (value instanceof CharSequence && ((CharSequence) value).length() == 0)) {
			throw new IllegalArgumentException(message);
		}
	}
}
