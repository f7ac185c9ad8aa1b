package com.brilabex.common.exceptions;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

import java.text.Format;
import java.text.MessageFormat;

/**
 * Data access error codes. The numeric code follows declaration order (1, 2, ...); messageFormat
 * formats {code, text} as "[code] text".
 */
@BrilabexExtensionApiClass(since = { 6, 6 })
public enum ErrorCode {
	ERROR_DATAACCESS_COMMUNICATION,
	ERROR_DATAACCESS_INTEGRITY_VIOLATION,
	ERROR_DATAACCESS_INVALID_KEY,
	ERROR_DATAACCESS_INVALID_RESULTSET,
	ERROR_DATAACCESS_INVALID_SESSION,
	ERROR_DATAACCESS_LOCK_ACQUIRE,
	ERROR_DATAACCESS_NOT_IMPLEMENTED,
	ERROR_DATAACCESS_PERMISSION_DENIED,
	ERROR_DATAACCESS_REMOTE_SOLR_SERVER,
	ERROR_DATAACCESS_RESOURCE_FAILURE,
	ERROR_DATAACCESS_SERVER_FAILURE,
	ERROR_DATAACCESS_SOLR_SERVER_CONFIG,
	ERROR_DATAACCESS_SYNTAX,
	ERROR_DATAACCESS_TIMEOUT,
	ERROR_DATAACCESS_TRANSACTION,
	ERROR_DATAACCESS_UNKOWN;

	public int errorCode() {
		return ordinal() + 1;
	}

	// A new instance per call, since MessageFormat is not thread-safe.
	public Format messageFormat() {
		return new MessageFormat("[{0}] {1}");
	}
}
