/*
 * Each method takes an exception a data store raised, and implementations are kept per store.
 */
package com.brilabex.common.exceptions.translate;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.InvalidRequestException;

/**
 * Translates store-specific exceptions into error codes, rethrows them translated and turns them into
 * service exceptions carrying a REST status.
 */
public interface ExceptionTranslator
{
	/**
	 * The two overloads answer the same question, one for an exception instance and one for an
	 * exception class name.
	 */
	boolean isTranslationAvailable(Exception exception);

	boolean isTranslationAvailable(String exceptionName);

	ErrorCode getErrorCode(Exception exception);

	/**
	 * isRuntime chooses between an unchecked BrilabexRuntimeException and a checked
	 * DataAccessException. The longer overloads add a message, a web status message and a REST
	 * status code.
	 */
	void rethrowTranslated(boolean isRuntime, Exception originalException) throws DataAccessException, BrilabexRuntimeException;

	void rethrowTranslated(boolean isRuntime, String message, Exception originalException) throws DataAccessException, BrilabexRuntimeException;

	void rethrowTranslated(boolean isRuntime, String message, String webStatusMessage, RESTAPIConstants.StatusCode statusCode, Exception originalException)
			throws DataAccessException, BrilabexRuntimeException;

	/**
	 * The overloads cover the checked and the unchecked translated exception, and each gives an
	 * InvalidRequestException with a REST status.
	 */
	InvalidRequestException toServiceException(DataAccessException exception);

	InvalidRequestException toServiceException(BrilabexRuntimeException exception);

	String getErrorMessage(Exception originalException, String defaultMessage);
}
