/*
 * Registers DataStax Cassandra driver exceptions, keyed by fully qualified class name, in the
 * shared exception-to-error-code map, and resolves a caught exception's code by looking up its
 * exact runtime class name. A single lazily created instance is handed out by getInstance, and
 * constructing it runs the base constructor, which fills both shared maps. Lookup is by exact
 * name, so an exception whose class merely extends a listed one, such as a subclass of
 * DriverException, falls back to ERROR_DATAACCESS_UNKOWN.
 */
package com.brilabex.common.exceptions.translate;

import com.datastax.driver.core.exceptions.AlreadyExistsException;
import com.datastax.driver.core.exceptions.AuthenticationException;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.exceptions.DriverInternalError;
import com.datastax.driver.core.exceptions.InvalidConfigurationInQueryException;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.datastax.driver.core.exceptions.InvalidTypeException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.QueryExecutionException;
import com.datastax.driver.core.exceptions.QueryTimeoutException;
import com.datastax.driver.core.exceptions.QueryValidationException;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.SyntaxError;
import com.datastax.driver.core.exceptions.TraceRetrievalException;
import com.datastax.driver.core.exceptions.TruncateException;
import com.datastax.driver.core.exceptions.UnauthorizedException;
import com.datastax.driver.core.exceptions.UnavailableException;
import com.datastax.driver.core.exceptions.UnsupportedFeatureException;
import com.datastax.driver.core.exceptions.WriteTimeoutException;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;

public class CassandraExceptionTranslator extends BaseExceptionTranslator
{
	/**
	 * Hides the base class's INSTANCE, so this singleton and the generic translator's are held
	 * separately.
	 */
	private static ExceptionTranslator INSTANCE = null;

	@Override
	protected void populateExceptionsToErrorCodesMap()
	{
		// Keys must be getName() strings because getErrorCode looks up e.getClass().getName(); for
		// example a ReadTimeoutException maps to ERROR_DATAACCESS_TIMEOUT and then to
		// STATUS_COMM_TIMEOUT.
		addToExceptionsToErrorCodesMap(AuthenticationException.class.getName(),					ErrorCode.ERROR_DATAACCESS_PERMISSION_DENIED);
		addToExceptionsToErrorCodesMap(AlreadyExistsException.class.getName(), 					ErrorCode.ERROR_DATAACCESS_INTEGRITY_VIOLATION);
		addToExceptionsToErrorCodesMap(DriverInternalError.class.getName(), 					ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE);
		addToExceptionsToErrorCodesMap(DriverException.class.getName(), 						ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE);
		addToExceptionsToErrorCodesMap(InvalidConfigurationInQueryException.class.getName(), 	ErrorCode.ERROR_DATAACCESS_SYNTAX);
		addToExceptionsToErrorCodesMap(InvalidQueryException.class.getName(), 					ErrorCode.ERROR_DATAACCESS_SYNTAX);
		addToExceptionsToErrorCodesMap(InvalidTypeException.class.getName(), 					ErrorCode.ERROR_DATAACCESS_SYNTAX);
		addToExceptionsToErrorCodesMap(NoHostAvailableException.class.getName(), 				ErrorCode.ERROR_DATAACCESS_COMMUNICATION);
		addToExceptionsToErrorCodesMap(QueryExecutionException.class.getName(), 				ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE);
		addToExceptionsToErrorCodesMap(QueryTimeoutException.class.getName(), 					ErrorCode.ERROR_DATAACCESS_TIMEOUT);
		addToExceptionsToErrorCodesMap(QueryValidationException.class.getName(), 				ErrorCode.ERROR_DATAACCESS_SYNTAX);
		addToExceptionsToErrorCodesMap(ReadTimeoutException.class.getName(), 					ErrorCode.ERROR_DATAACCESS_TIMEOUT);
		addToExceptionsToErrorCodesMap(SyntaxError.class.getName(), 							ErrorCode.ERROR_DATAACCESS_SYNTAX);
		addToExceptionsToErrorCodesMap(TraceRetrievalException.class.getName(), 				ErrorCode.ERROR_DATAACCESS_RESOURCE_FAILURE);
		addToExceptionsToErrorCodesMap(TruncateException.class.getName(),       				ErrorCode.ERROR_DATAACCESS_INTEGRITY_VIOLATION);
		addToExceptionsToErrorCodesMap(UnauthorizedException.class.getName(),   				ErrorCode.ERROR_DATAACCESS_PERMISSION_DENIED);
		addToExceptionsToErrorCodesMap(UnavailableException.class.getName(), 					ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE);
		addToExceptionsToErrorCodesMap(UnsupportedFeatureException.class.getName(), 			ErrorCode.ERROR_DATAACCESS_NOT_IMPLEMENTED);
		addToExceptionsToErrorCodesMap(WriteTimeoutException.class.getName(), 					ErrorCode.ERROR_DATAACCESS_TIMEOUT);
	}

	/**
	 * Synchronized so concurrent first calls create only one instance; a failing constructor
	 * leaves INSTANCE null and the next call tries again.
	 */
	public static synchronized ExceptionTranslator getInstance() throws DataAccessException
	{
		if(INSTANCE == null)
		{
			INSTANCE = new CassandraExceptionTranslator();
		}

		return INSTANCE;
	}

	/**
	 * Private, so getInstance is the only way to obtain a translator of this kind.
	 */
	private CassandraExceptionTranslator() throws DataAccessException
	{
		super();
	}

	@Override
	public ErrorCode getErrorCode(Exception e)
	{
		// A null argument throws NullPointerException here rather than reaching the unknown-code
		// default.
		return getErrorCode(e.getClass().getName());
	}
}
