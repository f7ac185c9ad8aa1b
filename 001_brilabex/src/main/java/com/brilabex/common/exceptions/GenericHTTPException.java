package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

/**
 * A checked exception carrying the HTTP status and the message to show to a web client, beside
 * the original (internal) message.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class GenericHTTPException extends Exception {
	private static final long serialVersionUID = 1L;

	private final RESTAPIConstants.StatusCode _status;
	private final String _webStatusMessage;

	public GenericHTTPException(String originalException, String webStatusMessage, RESTAPIConstants.StatusCode status) {
		super(originalException);
		_webStatusMessage = webStatusMessage;
		_status = status;
	}

	public GenericHTTPException(String originalException, String webStatusMessage, RESTAPIConstants.StatusCode status, Throwable cause) {
		super(originalException, cause);
		_webStatusMessage = webStatusMessage;
		_status = status;
	}

	public RESTAPIConstants.StatusCode getStatusCode() {
		return _status;
	}

	// Falls back to the exception message when no web message was given.
	public String getWebStatusMessage() {
		return _webStatusMessage != null ? _webStatusMessage : getMessage();
	}
}
