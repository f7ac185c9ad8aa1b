/*
 * Translates Apache Solr client failures. The shared map gets Solr's HTTP error-code names and a
 * few exception class names, and getErrorCode walks an instanceof chain to choose which key to
 * look up. getErrorMessage is overridden so that an HTML error page inside an exception message is
 * cut down to the text of its h1 heading. Like the other translators it is a lazily created
 * singleton whose construction fills the shared maps through the base constructor.
 */
package com.brilabex.common.exceptions.translate;

import com.brilabex.common.exceptions.DataAccessException;
import com.brilabex.common.exceptions.ErrorCode;
import com.brilabex.common.utils.StringUtilities;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrException;
import org.xml.sax.InputSource;

public class SolrExceptionTranslator extends BaseExceptionTranslator
{
	private static SolrExceptionTranslator INSTANCE = null;
	private static final String HTML_TAG = "<html>";
	/**
	 * Matches uppercase HR tags with attributes, for example <HR size="1" noshade="noshade">,
	 * which are removed before the page is parsed.
	 */
	private static final String HR_TAG_REGEX = "<HR [\\s\\w\\d=\"]*>";
	private static final String H1_XPATH = "/html/body/h1";
	private static final String EMPTY = "";
	
	@Override
	protected void populateExceptionsToErrorCodesMap()
	{
		// Keys here are the enum's toString text, the same form getErrorCode builds from a
		// SolrException's numeric code.
		addToExceptionsToErrorCodesMap(getString(SolrException.ErrorCode.BAD_REQUEST),				ErrorCode.ERROR_DATAACCESS_SYNTAX);
		addToExceptionsToErrorCodesMap(getString(SolrException.ErrorCode.CONFLICT), 				ErrorCode.ERROR_DATAACCESS_INTEGRITY_VIOLATION);
		addToExceptionsToErrorCodesMap(getString(SolrException.ErrorCode.FORBIDDEN), 				ErrorCode.ERROR_DATAACCESS_PERMISSION_DENIED);
		addToExceptionsToErrorCodesMap(getString(SolrException.ErrorCode.NOT_FOUND), 				ErrorCode.ERROR_DATAACCESS_INVALID_KEY);
		addToExceptionsToErrorCodesMap(getString(SolrException.ErrorCode.SERVER_ERROR), 			ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE);
		addToExceptionsToErrorCodesMap(getString(SolrException.ErrorCode.SERVICE_UNAVAILABLE),		ErrorCode.ERROR_DATAACCESS_COMMUNICATION);
		addToExceptionsToErrorCodesMap(getString(SolrException.ErrorCode.UNAUTHORIZED),				ErrorCode.ERROR_DATAACCESS_PERMISSION_DENIED);
		addToExceptionsToErrorCodesMap(getString(SolrException.ErrorCode.UNKNOWN),					ErrorCode.ERROR_DATAACCESS_SERVER_FAILURE);
		addToExceptionsToErrorCodesMap(getString(SolrException.ErrorCode.UNSUPPORTED_MEDIA_TYPE),	ErrorCode.ERROR_DATAACCESS_RESOURCE_FAILURE);
		
		addToExceptionsToErrorCodesMap(SolrServerException.class.getName(),  						ErrorCode.ERROR_DATAACCESS_COMMUNICATION);
		addToExceptionsToErrorCodesMap(HttpSolrServer.RemoteSolrException.class.getName(), 			ErrorCode.ERROR_DATAACCESS_REMOTE_SOLR_SERVER);
		addToExceptionsToErrorCodesMap(IOException.class.getName(), 								ErrorCode.ERROR_DATAACCESS_SOLR_SERVER_CONFIG);
		addToExceptionsToErrorCodesMap(MalformedURLException.class.getName(), 						ErrorCode.ERROR_DATAACCESS_SOLR_SERVER_CONFIG);
	}

	public static synchronized ExceptionTranslator getInstance() throws DataAccessException
	{
		if(INSTANCE == null)
		{
			INSTANCE = new SolrExceptionTranslator();
		}

		return INSTANCE;
	}

	private SolrExceptionTranslator() throws DataAccessException
	{
		super();
	}

	@Override
	public ErrorCode getErrorCode(Exception e)
	{
		String code = EMPTY;

		// Branches are tested in order and the first match wins, so RemoteSolrException is tried
		// before the general SolrException case.
		if(e instanceof HttpSolrServer.RemoteSolrException)
		{
			code = HttpSolrServer.RemoteSolrException.class.getName();
		}
		else if (e instanceof SolrServerException)
		{
			code = SolrServerException.class.getName();
		}
		else if (e instanceof SolrException)
		{
			// The numeric HTTP status is turned back into Solr's enum; for example 404 gives
			// NOT_FOUND, which maps to ERROR_DATAACCESS_INVALID_KEY.
			code = getString(SolrException.ErrorCode.getErrorCode(((SolrException) e).code()));
		}
		else if(e instanceof IOException)
		{
			code = IOException.class.getName();
		}
		else if (e instanceof MalformedURLException)
		{
			code = MalformedURLException.class.getName();
		}
		else
		{
			// Every other exception uses the key "Exception", which ends at
			// ERROR_DATAACCESS_UNKOWN whether or not the generic translator has added its entry to
			// the shared map.
			code = EXCEPTION_NAME;
		}

		return getErrorCode(code);
	}

	private String getString(SolrException.ErrorCode code)
	{
		return (code != null) ? code.toString() : EMPTY;
	}

	private String cleanHtmlText(String text)
	{
		// Text before the first "<html>" is dropped and matching HR tags are removed; the search
		// is case-sensitive, so a message with only "<HTML>" is returned unchanged.
		int beginIndex = text.indexOf(HTML_TAG);

		if(beginIndex < 0)
		{
			//Not HTML, return as is.
			return text;
		}

		text = text.substring(beginIndex, text.length());
		text = text.replaceAll(HR_TAG_REGEX, EMPTY);
		return text;
	}

	//Overridden to handle the case of HTML based errors
	@Override
	public String getErrorMessage(Exception originalException, String defaultMessage)
	{
		String result = EMPTY;

		if(originalException != null)
		{
			//This will clean up the message provided to return just the important parts
			//and also cleans up HTML based errors which REQUIRES HTML parsing.

			result = originalException.getMessage();

			try
			{
				// A null message throws here and is swallowed, so result stays null.
				if(result.indexOf(HTML_TAG) >= 0)
				{
					XPathFactory xpf = XPathFactory.newInstance();
					XPath xPath = xpf.newXPath();

					result = cleanHtmlText(result);

					InputSource inputSource = new InputSource(new StringReader(result));
					// The cleaned text is parsed as XML; if parsing fails, the catch keeps the
					// cleaned HTML as the result.
					result = (String) xPath.evaluate(H1_XPATH, inputSource, XPathConstants.STRING);
				}
			}
			catch(Exception ex)
			{
				//Intentionally left empty
			}
		}
		// Example: default "query failed" and heading "Not Found" give "query failed: Not Found";
		// unlike the base class, the caller's text comes first and the separator is ": ".
		return StringUtilities.isNullOrEmpty(defaultMessage) ? result : (defaultMessage + ": " + result);
	}
}
