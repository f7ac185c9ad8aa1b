package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

/**
 * Unchecked counterpart of DataAccessException: an error code, and optionally a REST status and
 * a web-facing message.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class BrilabexRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ErrorCode _errorCode;
	// Stay null unless the constructor taking a status code was used.
	private RESTAPIConstants.StatusCode _status;
	private String _webStatusMessage;

	public BrilabexRuntimeException(ErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		_errorCode = errorCode;
	}

	public BrilabexRuntimeException(ErrorCode errorCode, String message, String webStatusMessage, RESTAPIConstants.StatusCode statusCode, Throwable cause) {
		super(message, cause);
		_errorCode = errorCode;
		_webStatusMessage = webStatusMessage;
		_status = statusCode;
	}

	public ErrorCode getErrorCode() {
		return _errorCode;
	}

	public RESTAPIConstants.StatusCode getStatusCode() {
		return _status;
	}

	// Falls back to the exception message when no web message was given, as DataAccessException does.
	public String getWebStatusMessage() {
		return _webStatusMessage != null ? _webStatusMessage : getMessage();
	}
}
