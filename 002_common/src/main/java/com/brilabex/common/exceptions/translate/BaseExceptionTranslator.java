/*
 * Translates exceptions from data-access libraries into the program's DataAccessException or
 * BrilabexRuntimeException, and those in turn into an InvalidRequestException that carries a REST
 * status. Two static maps are shared by every subclass. One maps error code to REST status and is
 * filled by this constructor; the other maps exception key to error code and is filled through the
 * populateExceptionsToErrorCodesMap hook each subclass implements. rethrowTranslated asks the
 * subclass's getErrorCode for a code, formats its message, logs and throws, and toServiceException
 * later reads the status map to pick a status. Because the maps are static, entries added by each
 * constructed translator stay visible to all of them.
 */
package com.brilabex.common.exceptions.translate;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseExceptionTranslator implements ExceptionTranslator
{
    private static Map<ErrorCode, RESTAPIConstants.StatusCode> ERRORCODE_TO_RESTSTATUS = new HashMap<ErrorCode, RESTAPIConstants.StatusCode>();
    /**
     * Keys are class names or, for Solr, error-code text; a later put with the same key replaces
     * the earlier code, whichever translator added it.
     */
    private static Map<String, ErrorCode> EXCEPTION_TO_ERRORCODE = new HashMap<String, ErrorCode>();
    protected static final String EXCEPTION_NAME = "Exception";
    /**
     * GenericExceptionTranslator's singleton; the other translators declare their own INSTANCE.
     */
    protected static ExceptionTranslator INSTANCE = null;

	/**
	 * The base constructor runs the subclass hook before the subclass constructor body or instance
	 * field initializers, so a hook may rely only on static state and the inherited helpers.
	 */
	protected BaseExceptionTranslator() throws DataAccessException
	{
		mapErrorCodesToHttpStatusCodes();
		populateExceptionsToErrorCodesMap();
	}

	/**
	 * For example ERROR_DATAACCESS_TIMEOUT becomes STATUS_COMM_TIMEOUT; a code missing here yields
	 * a null status from toServiceException unless the exception already carries one.
	 */
	private static void mapErrorCodesToHttpStatusCodes()
	{
		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_INTEGRITY_VIOLATION, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_SYNTAX, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_TRANSACTION, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_COMMUNICATION, RESTAPIConstants.StatusCode.STATUS_COMM_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_INVALID_KEY, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_INVALID_RESULTSET, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_INVALID_SESSION, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_LOCK_ACQUIRE, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_NOT_IMPLEMENTED, RESTAPIConstants.StatusCode.STATUS_NOT_IMPLEMENTED);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_PERMISSION_DENIED, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_RESOURCE_FAILURE, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_TIMEOUT, RESTAPIConstants.StatusCode.STATUS_COMM_TIMEOUT);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_REMOTE_SOLR_SERVER, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_SOLR_SERVER_CONFIG, RESTAPIConstants.StatusCode.STATUS_COMM_ERROR);

		ERRORCODE_TO_RESTSTATUS.put(ErrorCode.ERROR_DATAACCESS_UNKOWN, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
	}

	abstract protected void populateExceptionsToErrorCodesMap();

	protected void addToExceptionsToErrorCodesMap(String className, ErrorCode errorCode)
	{
		EXCEPTION_TO_ERRORCODE.put(className, errorCode);
	}

	@Override
	public boolean isTranslationAvailable(Exception exception)
	{
		// Matches the exact runtime class name only, so an exception whose class extends a mapped
		// class but is not itself listed reports false; null reports false.
		if(exception != null && EXCEPTION_TO_ERRORCODE.containsKey(exception.getClass().getName()))
			return true;
		else
			return false;
	}

	@Override
	public boolean isTranslationAvailable(String exceptionName)
	{
		if(exceptionName != null && EXCEPTION_TO_ERRORCODE.containsKey(exceptionName))
			return true;
		else
			return false;
	}

	@Override
	public void rethrowTranslated(boolean isRuntime, Exception originalException) throws DataAccessException, BrilabexRuntimeException
	{
		// Delegates with a null message, web status message and status code, so the status is left
		// for toServiceException to resolve from the error code.
		rethrowTranslated(isRuntime, null, null, null, originalException);
	}

	@Override
	public void rethrowTranslated(boolean isRuntime, String message, Exception originalException) throws DataAccessException, BrilabexRuntimeException
	{
		rethrowTranslated(isRuntime, message, null, null, originalException);
	}

    /**
     * Every path ends in a throw. An existing DataAccessException or BrilabexRuntimeException is
     * rethrown unchanged, so it is never wrapped twice.
     */
    @Override
    public void rethrowTranslated(boolean isRuntime, String message, String webStatusMessage, RESTAPIConstants.StatusCode statusCode, Exception originalException) throws DataAccessException,
            BrilabexRuntimeException
    {
        if (originalException != null)
        {
            // Combines the original exception's message with the caller's message, using the
            // subclass's override where one exists.
            message = getErrorMessage(originalException, message);
        }

        // Already-translated exceptions leave before the code lookup, so isRuntime does not apply
        // to them.
        if (originalException instanceof DataAccessException)
        {
            throw (DataAccessException) originalException;
        }

        if (originalException instanceof BrilabexRuntimeException)
        {
            throw (BrilabexRuntimeException) originalException;
        }

        // Resolved by the subclass; the thrown exception's message is then the error code's
        // formatted text.
        ErrorCode errorCode = getErrorCode(originalException);
        message = getErrorMessage(errorCode);

        // isRuntime selects the unchecked BrilabexRuntimeException over DataAccessException. Both
        // are logged before they are thrown.
        if (isRuntime)
        {
            BrilabexRuntimeException exception = new BrilabexRuntimeException(errorCode, message, webStatusMessage, statusCode, originalException);
            LogUtilities.logExceptionDetails(getClass(), exception);
            throw exception;
        }
        else
        {
            DataAccessException exception = new DataAccessException(errorCode, message, webStatusMessage, statusCode, originalException);
            LogUtilities.logExceptionDetails(getClass(), exception);
            throw exception;
        }
    }

	@Override
	public InvalidRequestException toServiceException(DataAccessException exception)
	{
		if(exception == null)
			return null;

		String message = getErrorMessage(exception);
		// Without a web message of its own, the client sees the formatted error-code text.
		String webStatusMessage = (exception.getWebStatusMessage() == null) ? message : exception.getWebStatusMessage();
		// A status set on the exception wins; otherwise the error code is looked up, which gives
		// null for codes not in the status map.
		RESTAPIConstants.StatusCode statusCode = (exception.getStatusCode() == null) ? ERRORCODE_TO_RESTSTATUS.get(exception.getErrorCode()) : exception.getStatusCode();
		return new InvalidRequestException(
				message,
				webStatusMessage,
				statusCode,
				exception);
	}

	@Override
	public InvalidRequestException toServiceException(BrilabexRuntimeException exception)
	{
		if(exception == null)
			return null;

		String message = getErrorMessage(exception);
		String webStatusMessage = (exception.getWebStatusMessage() == null) ? message : exception.getWebStatusMessage();
		RESTAPIConstants.StatusCode statusCode = (exception.getStatusCode() == null) ? ERRORCODE_TO_RESTSTATUS.get(exception.getErrorCode()) : exception.getStatusCode();
		return new InvalidRequestException(
				message,
				webStatusMessage,
				statusCode,
				exception);
	}

	protected ErrorCode getErrorCode(String exceptionName)
	{
		// Null names and unmapped names both end at this default, and the catch keeps any lookup
		// failure from escaping.
		ErrorCode errorCode = ErrorCode.ERROR_DATAACCESS_UNKOWN;
		try
		{
			if(isTranslationAvailable(exceptionName))
				errorCode = EXCEPTION_TO_ERRORCODE.get(exceptionName);
		}
		catch (Exception e) 
		{
			// Do nothing, just return the default
		}
		return errorCode;
	}
	
	@Override
    public String getErrorMessage(Exception originalException, String defaultMessage)
	{
		String message = defaultMessage;
		
		if (!StringUtilities.isNullOrEmpty(defaultMessage))
		{
			// Example: message "timeout" and default "read failed" give "timeout : read failed";
			// if getMessage() returns null the text starts with "null".
			message = (originalException != null) ? originalException.getMessage() + " : " + defaultMessage : defaultMessage;
		}
		else
		{
			// With no default, the exception's message is used alone, and with neither the fixed
			// "Message was null" text.
			message = (originalException != null) ? originalException.getMessage() : "Message was null";
		}
		
		return message;
	}

	protected String getErrorMessage(DataAccessException exception)
	{
		if (exception == null)
        {
			// A null exception gives the literal text "null", not a null reference.
			return "null";
		}

		return getErrorMessage(exception.getErrorCode());
	}
	
	protected String getErrorMessage(BrilabexRuntimeException exception)
    {
        if (exception == null)
        {
            return "null";
        }

		return getErrorMessage(exception.getErrorCode());
	}
	
	protected String getErrorMessage(ErrorCode errorCode)
	{
        if (errorCode == null)
        {
            return "null";
        }

		String message = "Unrecoverable data access error. Please contact the administrator";
		// The format receives the code's errorCode() value as argument 0 and the fallback text as
		// argument 1; if formatting throws, the fallback text is returned unchanged.
		Object[] errorMessageArgs = { errorCode.errorCode(), message };
        try
        {
            message = errorCode.messageFormat().format(errorMessageArgs);
        }
        catch (Exception e)
        {
            // do nothing
        }

		return message;
	}
}
