/*
 * Fallback translator that registers only the key "Exception" and reports ERROR_DATAACCESS_UNKOWN
 * for every exception, held as a lazily created singleton in the base class's INSTANCE field.
 */
package com.brilabex.common.exceptions.translate;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;

public class GenericExceptionTranslator extends BaseExceptionTranslator 
{
	@Override
	protected void populateExceptionsToErrorCodesMap() 
	{
		addToExceptionsToErrorCodesMap(EXCEPTION_NAME,	ErrorCode.ERROR_DATAACCESS_UNKOWN);
	}

	private GenericExceptionTranslator() throws DataAccessException 
	{
		super();
	}
	
	public static synchronized ExceptionTranslator getInstance() throws DataAccessException
	{
		if(INSTANCE == null)
			INSTANCE = new GenericExceptionTranslator();

		return INSTANCE;
	}

	@Override
	public ErrorCode getErrorCode(Exception e)
	{
		// Ignores the argument, so even null gives the unknown code.
		return ErrorCode.ERROR_DATAACCESS_UNKOWN;
	}
}
