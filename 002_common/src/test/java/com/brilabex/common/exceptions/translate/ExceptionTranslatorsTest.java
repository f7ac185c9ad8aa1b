/*
 * Checks the Cassandra and Solr exception translators and the lookup that hands them out. Driver
 * exceptions are mapped to error codes, rethrown as checked or unchecked exceptions that keep the
 * original as cause, and turned into REST status codes. Solr error codes, server exceptions and
 * I/O exceptions are mapped in the same way, and a remote Solr error page is reduced to its
 * heading. The last test requires the generic translator and the class-keyed lookup to keep
 * separate instances, and requires an unknown class to fail.
 */
package com.brilabex.common.exceptions.translate;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrException;
import org.junit.jupiter.api.Test;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.BrilabexRuntimeException;
import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.utils.ExceptionUtilities;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.datastax.driver.core.exceptions.ReadTimeoutException;
import com.datastax.driver.core.exceptions.SyntaxError;

class ExceptionTranslatorsTest
{
	/**
	 * One read timeout is reused across the tests, so its identity can be checked against the
	 * cause of the rethrown exception.
	 */
	private final ReadTimeoutException readTimeout = new ReadTimeoutException(ConsistencyLevel.ONE, 0, 1, false);

	@Test
	void cassandraExceptionsTranslateAndRethrow() throws Exception
	{
		ExceptionTranslator t = CassandraExceptionTranslator.getInstance();
		assertEquals(ErrorCode.ERROR_DATAACCESS_TIMEOUT, t.getErrorCode(readTimeout));
		assertEquals(ErrorCode.ERROR_DATAACCESS_COMMUNICATION, t.getErrorCode(new NoHostAvailableException(new HashMap<>())));
		assertEquals(ErrorCode.ERROR_DATAACCESS_SYNTAX, t.getErrorCode(new SyntaxError("bad cql")));
		// An exception the translator does not know is reported as untranslatable, yet
		// getErrorCode still returns the unknown data-access code instead of failing.
		assertFalse(t.isTranslationAvailable(new IllegalStateException()));
		assertEquals(ErrorCode.ERROR_DATAACCESS_UNKOWN, t.getErrorCode(new IllegalStateException()));

		// With isRuntime false, the timeout comes back as a checked DataAccessException that wraps
		// the original. Its timeout code becomes a communication-timeout REST status.
		DataAccessException checked = assertThrows(DataAccessException.class, () -> t.rethrowTranslated(false, readTimeout));
		assertEquals(ErrorCode.ERROR_DATAACCESS_TIMEOUT, checked.getErrorCode());
		assertSame(readTimeout, checked.getCause());
		assertEquals(StatusCode.STATUS_COMM_TIMEOUT, t.toServiceException(checked).getStatusCode());
		// An exception that is already a DataAccessException is rethrown as it is, even when
		// isRuntime is true.
		assertSame(checked, assertThrows(DataAccessException.class, () -> t.rethrowTranslated(true, checked)));

		// With isRuntime true and a message, a syntax error becomes an unchecked exception, and
		// its code maps to an internal-error status.
		BrilabexRuntimeException unchecked = assertThrows(BrilabexRuntimeException.class,
				() -> t.rethrowTranslated(true, "reading", new SyntaxError("bad cql")));
		assertEquals(ErrorCode.ERROR_DATAACCESS_SYNTAX, unchecked.getErrorCode());
		assertEquals(StatusCode.STATUS_INTERNAL_ERROR, t.toServiceException(unchecked).getStatusCode());
	}

	@Test
	void solrExceptionsTranslateAndHtmlErrorsGiveTheirHeading() throws Exception
	{
		ExceptionTranslator t = SolrExceptionTranslator.getInstance();
		Map<SolrException.ErrorCode, ErrorCode> expected = Map.of(
				SolrException.ErrorCode.BAD_REQUEST, ErrorCode.ERROR_DATAACCESS_SYNTAX,
				SolrException.ErrorCode.UNAUTHORIZED, ErrorCode.ERROR_DATAACCESS_PERMISSION_DENIED,
				SolrException.ErrorCode.FORBIDDEN, ErrorCode.ERROR_DATAACCESS_PERMISSION_DENIED,
				SolrException.ErrorCode.NOT_FOUND, ErrorCode.ERROR_DATAACCESS_INVALID_KEY,
				SolrException.ErrorCode.CONFLICT, ErrorCode.ERROR_DATAACCESS_INTEGRITY_VIOLATION,
				SolrException.ErrorCode.UNSUPPORTED_MEDIA_TYPE, ErrorCode.ERROR_DATAACCESS_RESOURCE_FAILURE,
				SolrException.ErrorCode.SERVER_ERROR, ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE,
				SolrException.ErrorCode.SERVICE_UNAVAILABLE, ErrorCode.ERROR_DATAACCESS_COMMUNICATION,
				SolrException.ErrorCode.UNKNOWN, ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE);
		// Each Solr error code is checked against its expected code, and the code's name is used
		// as the failure message. UNKNOWN and SERVER_ERROR share one error code.
		expected.forEach((code, errorCode) -> assertEquals(errorCode, t.getErrorCode(new SolrException(code, "x")), code.name()));
		assertEquals(ErrorCode.ERROR_DATAACCESS_COMMUNICATION, t.getErrorCode(new SolrServerException("down")));
		// A plain IOException is taken as a Solr server configuration problem.
		assertEquals(ErrorCode.ERROR_DATAACCESS_SOLR_SERVER_CONFIG, t.getErrorCode(new IOException("no core")));

		// The remote error body is an HTML page, and the message taken from it is the text of its
		// h1. A default message becomes a prefix, followed by a colon and a space.
		String html = "Server at http://127.0.0.1/solr returned: <html><head><title>Error 500</title></head>"
				+ "<body><h1>Index locked</h1><HR size=\"3\"><p>details</p></body></html>";
		HttpSolrServer.RemoteSolrException remote = new HttpSolrServer.RemoteSolrException(500, html, null);
		assertEquals(ErrorCode.ERROR_DATAACCESS_REMOTE_SOLR_SERVER, t.getErrorCode(remote));
		assertEquals("Index locked", t.getErrorMessage(remote, null));
		assertEquals("Updating: Index locked", t.getErrorMessage(remote, "Updating"));
	}

	@Test
	void translatorsAreLookedUpByClassEachKeepingItsOwnInstance() throws Exception
	{
		// The generic translator is asked for first: the Cassandra one must still be its own.
		ExceptionTranslator generic = ExceptionUtilities.getGenericExceptionTranslator();
		ExceptionTranslator cassandra = ExceptionUtilities.getExceptionTranslator(CassandraExceptionTranslator.class);
		// The generic translator knows neither the Cassandra nor the Solr exceptions. The
		// Cassandra translator fetched by class still translates the timeout and is the very
		// object its getInstance returns.
		assertEquals(ErrorCode.ERROR_DATAACCESS_UNKOWN, generic.getErrorCode(readTimeout));
		assertEquals(ErrorCode.ERROR_DATAACCESS_UNKOWN, generic.getErrorCode(new SolrServerException("down")));
		assertEquals(ErrorCode.ERROR_DATAACCESS_TIMEOUT, cassandra.getErrorCode(readTimeout));
		assertSame(cassandra, CassandraExceptionTranslator.getInstance());

		// Asking for a class that is not a translator fails with an unchecked exception that
		// carries the unknown code.
		BrilabexRuntimeException e = assertThrows(BrilabexRuntimeException.class, () -> ExceptionUtilities.getExceptionTranslator(String.class));
		assertEquals(ErrorCode.ERROR_DATAACCESS_UNKOWN, e.getErrorCode());
	}
}
