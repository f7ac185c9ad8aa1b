package com.brilabex.common.exceptions;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

/**
 * A request that cannot be served, with the HTTP status to answer it with.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class InvalidRequestException extends GenericHTTPException {
	private static final long serialVersionUID = 1L;

	public InvalidRequestException(String message, RESTAPIConstants.StatusCode status) {
		super(message, message, status);
	}

	public InvalidRequestException(String message, String webStatusMessage, RESTAPIConstants.StatusCode status, Throwable cause) {
		super(message, webStatusMessage, status, cause);
	}
}
