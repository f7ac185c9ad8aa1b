package com.brilabex.types.constants;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

/**
 * Quality of a value-time-quality sample. Written to streams as its one-byte code.
 */
@BrilabexExtensionApiClass(since = { 6, 6 })
public enum QualityStatus {
	GOOD((byte) 0),
	BAD((byte) 1),
	UNKNOWN((byte) 2);

	private final byte _code;

	private QualityStatus(final byte code) {
		_code = code;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public byte code() {
		return _code;
	}

	// Unknown codes give UNKNOWN.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static QualityStatus fromCode(final byte code) {
		for (final QualityStatus quality : values()) {
			if (quality._code == code) {
				return quality;
			}
		}
		return UNKNOWN;
	}
}
