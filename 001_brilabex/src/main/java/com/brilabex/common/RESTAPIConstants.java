package com.brilabex.common;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * REST status codes and content settings shared by the HTTP helpers and the exceptions.
 */
@BrilabexExtensionApiClass(since = { 6, 6 })
public final class RESTAPIConstants {

	/**
	 * System property naming the media types that may be downloaded as media entities: a comma
	 * list of "type/subtype" or "type/*" entries, compared without case.
	 */
	public static final String MEDIA_TYPES_PROPERTY = "brilabex.media.types";
	public static final String DEFAULT_MEDIA_TYPES = "image/*,audio/*,video/*,application/pdf,application/octet-stream";

	public enum StatusCode {
		STATUS_NO_CONTENT(204),
		STATUS_BAD_REQUEST(400),
		STATUS_UNAUTHORIZED(401),
		STATUS_FORBIDDEN(403),
		STATUS_NOT_FOUND(404),
		STATUS_NOT_ACCEPTABLE(406),
		STATUS_INTERNAL_ERROR(500),
		STATUS_NOT_IMPLEMENTED(501),
		// The server could not reach, or timed out waiting for, a backing service.
		STATUS_COMM_ERROR(502),
		STATUS_COMM_TIMEOUT(504);

		private final int _httpCode;

		StatusCode(int httpCode) {
			_httpCode = httpCode;
		}

		public int httpCode() {
			return _httpCode;
		}
	}

	private RESTAPIConstants() {
	}

	public static Charset getUTF8Charset() {
		return StandardCharsets.UTF_8;
	}

	/**
	 * True when the MIME type (without parameters) is one of the allowed media types, read from
	 * the system property {@value #MEDIA_TYPES_PROPERTY} on each call (default {@value #DEFAULT_MEDIA_TYPES}).
	 */
	public static boolean isMediaEntityType(String mimeType) {
		if (mimeType == null) {
			return false;
		}
		String type = mimeType.trim().toLowerCase(Locale.ROOT);
		for (String allowed : System.getProperty(MEDIA_TYPES_PROPERTY, DEFAULT_MEDIA_TYPES).split(",")) {
			allowed = allowed.trim().toLowerCase(Locale.ROOT);
			if (allowed.isEmpty()) {
				continue;
			}
			if (allowed.endsWith("/*") ? type.startsWith(allowed.substring(0, allowed.length() - 1)) : type.equals(allowed)) {
				return true;
			}
		}
		return false;
	}
}
