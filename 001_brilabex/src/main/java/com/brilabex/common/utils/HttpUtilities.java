/*
 * Sends single HTTP requests with the Apache HttpClient and turns each response into a String,
 * byte array, JSONObject or DOM Document. Every request method first builds its own client through
 * createHttpClient from the credential, timeout, proxy and SSL arguments. It then copies the
 * caller's JSON headers onto the request and, in most methods, executes with a fresh
 * HttpClientContext that holds an empty cookie store and a preemptive Basic-auth cache. Afterwards
 * it may tag the result with the cookies the exchange set and with the request headers, and in
 * finally blocks it closes the response, resets the request and closes the client. Nothing is kept
 * between calls except the logger and the constant keys. Private helpers load JKS key and trust
 * stores into an SSLContext, and public helpers format headers and cookies and check the
 * Content-Type of media downloads.
 */
package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.ContentTypeException;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Holder of static helpers only; the private constructor below keeps the class itself from being
 * instantiated, and every method builds and disposes of its own HTTP objects, so calls do not
 * share connection state.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class HttpUtilities {
	// Receives the deprecation warning, empty-header notices, stream-close failures,
	// header-formatting failures and the info-level messages when resetting a request fails.
	private static final Logger _logger = LoggerFactory.getLogger(HttpUtilities.class);
    // Key of the nested object that addResponseStatus adds to JSON results when includeRespStatus
    // is true.
    public static final String RESPONSE_STATUS = "responseStatus";
    // Key inside the response-status object for the status line's reason phrase, for example "OK".
    public static final String REASON_PHRASE = "reasonPhrase";
    // Key inside the response-status object for the numeric status code, for example 200.
    public static final String STATUS_CODE = "statusCode";
    // Key inside the response-status object for the status line's protocol version object.
    public static final String PROTOCOL_VERSION = "protocolVersion";
    // JSON key or root-element attribute name under which the cookie string from cookiesToString
    // is stored when withCookies is true.
    public static final String COOKIES_PROPERTY = "_cookies";
    // JSON key or root-element attribute name under which the request headers are echoed back into
    // JSON and XML results.
    public static final String HEADERS = "headers";
    // Header name added after the caller's headers by the XML and JSON methods; addHeader appends,
    // so a caller-supplied Accept is sent as well, not replaced.
    public static final String ACCEPT_HEADER = "Accept";
    
    // Keeps the class from being instantiated from outside, since every member is static.
    private HttpUtilities()
    {
    	// Do not instantiate this class
    }
       
    // NOTE: Basic authentication is sent preemptively to the URL's host on every request.
    public static void enablePremptiveAuthentication(HttpClientContext context, String rawURL) throws MalformedURLException {
    	  // Throws MalformedURLException before the context is touched if rawURL cannot be parsed;
    	  // getPort() is -1 when the URL names no explicit port, and that value goes into the
    	  // HttpHost as it stands.
    	  URL url = new URL(rawURL);
    	  HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

    	  // The cache key is the scheme, host and port of the request URL, so only requests to
    	  // that target get the Basic header up front; the credentials themselves come from the
    	  // provider set in createHttpClient, and without one there is nothing to send.
    	  AuthCache authCache = new BasicAuthCache();
    	  BasicScheme basicAuth = new BasicScheme();
    	  authCache.put(targetHost, basicAuth);

    	  // Replaces any auth cache already on the context, so call this after createClientContext
    	  // and before execute.
    	  context.setAuthCache(authCache);    	  
    }
    
    // Each request method gets its own context with a new empty cookie store, so the cookies read
    // back after execute are only those set during that one exchange, and nothing carries over to
    // the next call.
    public static HttpClientContext createClientContext() {
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(new BasicCookieStore());
        return context;
    }
    
    // Kept for callers that pass the password as a String: it logs a warning on every call,
    // converts the password with StringUtilities.stringToByteArray and delegates to the full
    // overload with a null SSLContext.
    @Deprecated
    @BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = {8, 4})
        public static CloseableHttpClient createHttpClient(String username, String password, Boolean ignoreSSLErrors, 
    		Double timeout, Boolean useNTLM, String workstation, String domain,
    		Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) {
    	
    	_logger.warn("Service \"createHttpClient(String username, String password, Boolean ignoreSSLErrors, "
        		+ "Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, "
        		+ "String proxyHost, Integer proxyPort, String proxyScheme)\" has been deprecated, "
        		+ "please use Service \"createHttpClient(String username, byte[] password, Boolean ignoreSSLErrors, "
        		+ "Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, "
        		+ "String proxyHost, Integer proxyPort, String proxyScheme)\" instead");
        	// A null SSLContext means the full overload builds one only when ignoreSSLErrors is
        	// true.
        	return createHttpClient(username, StringUtilities.stringToByteArray(password), ignoreSSLErrors, timeout, 
    			useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme,null); 
    	}
    
    // Builds a new, unshared client per call; the caller owns it and must close it, as every
    // request method here does in its finally block. Null arguments get defaults: 60 seconds for
    // the timeout, false for ignoreSSLErrors and useProxy, and "http" for proxyScheme.
    public static CloseableHttpClient createHttpClient(String username, byte[] password, Boolean ignoreSSLErrors, 
    		Double timeout, Boolean useNTLM, String workstation, String domain,
    		Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme, SSLContext sslContext) {
        try {
        	if(timeout == null)
        	{
        		timeout = 60d;
        	}
        	
        	if(ignoreSSLErrors == null)
        	{
        		ignoreSSLErrors = false;
        	}
        	
        	if(proxyScheme == null)
        	{
        		proxyScheme = "http";
        	}
        	
        	
        	// Converts seconds to milliseconds after truncating with intValue: 2.7 becomes 2000 ms
        	// and 0.5 becomes 0, which HttpClient reads as no timeout at all. The product is an
        	// int, so timeouts must stay at or below 2,147,483 seconds to fit.
        	int httpTimeout = timeout.intValue() * 1000;
        	
        	HttpClientBuilder clientBuilder = HttpClientBuilder.create();
        	
            // The same value is used for the connection timeout and for the socket (inactivity)
            // timeout; there is no separate read timeout argument.
            RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
                .setConnectTimeout(httpTimeout)
                .setSocketTimeout(httpTimeout);
            
            if(useProxy == null)
        	{
        		useProxy = false;
        	}
        	
            // The proxy applies only when all three conditions hold. For example, useProxy true
            // with host "proxy" and a null port still connects directly, without any error or log.
            if(useProxy && StringUtilities.isNonEmpty(proxyHost) && proxyPort != null) {            
            	HttpHost proxy = new HttpHost(proxyHost, proxyPort, proxyScheme);
            	requestConfigBuilder.setProxy(proxy);
            }
            
            // Setting this as the default config makes every request this client executes use the
            // timeouts and proxy chosen above.
            RequestConfig requestConfig = requestConfigBuilder.build();
            clientBuilder.setDefaultRequestConfig(requestConfig);       
            
            // A caller-supplied SSLContext wins. Only when none is given and errors are to be
            // ignored is one built without key or trust store files, which makes
            // createSslContextBuilder add TrustSelfSignedStrategy.
            if(sslContext == null && ignoreSSLErrors) {
            	sslContext = createSslContext(null, null, null, null, ignoreSSLErrors);
            }

            // When no SSLContext exists, the builder keeps its own default SSL socket factory.
            if (sslContext != null)
        	{
        		// The hostname verifier depends on ignoreSSLErrors as written:
        		// DefaultHostnameVerifier when it is true, null otherwise, leaving the null case
        		// to SSLConnectionSocketFactory.
        		SSLConnectionSocketFactory sslConnectionFactory = new SSLConnectionSocketFactory(sslContext, ignoreSSLErrors ? new DefaultHostnameVerifier() : null);
        		clientBuilder.setSSLSocketFactory(sslConnectionFactory);
        	}
            
            // Credentials are registered only when both username and password are non-null;
            // otherwise the client has no provider and cannot answer an authentication challenge.
            if (username != null && password != null) {
            	CredentialsProvider provider = new BasicCredentialsProvider();
        		// useNTLM is unboxed only after the null check, so null means plain username and
        		// password credentials.
        		if (useNTLM != null && useNTLM) {
        			if(workstation == null)
        			{
        				// NTCredentials gets empty strings rather than nulls for a missing
        				// workstation or domain.
        				workstation = "";
        			}
        			
        			if(domain == null)
        			{
        				domain = "";
        			}
        			
        			// AuthScope.ANY offers these credentials to every host, port and realm that
        			// challenges this client, proxies included; the byte password is turned back
        			// into a String with StringUtilities.byteArrayToString.
        			provider.setCredentials(AuthScope.ANY, new NTCredentials(username, StringUtilities.byteArrayToString(password), workstation, domain));
        		} else {
        			provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, StringUtilities.byteArrayToString(password)));
        		}
        		
        		clientBuilder.setDefaultCredentialsProvider(provider);
            }
            
            // The client is not closed here; the request methods close it after use.
            return clientBuilder.build();
        } catch (Exception e) {
            // Any checked or unchecked failure while building the client reaches callers as a
            // RuntimeException with the original as its cause.
            throw new RuntimeException(e);
        }
    }
    
    // Overload without an SSLContext: it passes null, so a custom context is created only when
    // ignoreSSLErrors is true.
    @BrilabexExtensionApiMethod(since = { 8, 4 })
    public static CloseableHttpClient createHttpClient(String username, byte[] password, Boolean ignoreSSLErrors, 
    		Double timeout, Boolean useNTLM, String workstation, String domain,
    		Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) {
    	return createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme, null);
    }
    
    // Returns null when neither store path is non-blank and ignoreSSLErrors is not true;
    // createHttpClient then keeps the default SSL setup. Exceptions from loading a store or
    // building the context propagate unchanged.
    public static SSLContext createSslContext(String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword, Boolean ignoreSSLErrors) throws Exception {
    	// Note the argument order of the private builder: ignoreSSLErrors comes first there, and
    	// last here.
    	SSLContextBuilder sslBuilder = createSslContextBuilder(ignoreSSLErrors, keyStorePath, keyStorePassword, trustStorePath, trustStorePassword);
    	return sslBuilder != null ? sslBuilder.build() : null;
    }
    
    // Returns null, without creating a builder, when there is no key store, no trust store and
    // ignoreSSLErrors is null or false. Otherwise it returns a builder that has key material, if
    // any, and trust material loaded.
    private static SSLContextBuilder createSslContextBuilder(Boolean ignoreSSLErrors, String keyStorePath, String keyStorePassword, String trustStorePath, String trustStorePassword) throws Exception {
    	SSLContextBuilder sslBuilder = null;
    	
    	// A blank or null path yields a null store. A non-blank path must name a readable JKS
    	// file, otherwise an exception propagates.
    	KeyStore keystore = getKeyStore(keyStorePath, keyStorePassword);
    	KeyStore truststore = getKeyStore(trustStorePath, trustStorePassword);    	
    	
        // For example, a trust store path alone with ignoreSSLErrors null still creates a builder,
        // because the store is non-null.
        if(keystore != null || truststore != null || (ignoreSSLErrors != null && ignoreSSLErrors))
        {
        	sslBuilder = new SSLContextBuilder();
        
	        if(keystore != null)
	        {
	        	// The same keyStorePassword that opened the store also unlocks its private keys,
	        	// so it must be non-null whenever a key store path is given.
	        	sslBuilder.loadKeyMaterial(keystore, keyStorePassword.toCharArray());
	        }
        	
        	// A null truststore makes the JVM's default trust store apply. With ignoreSSLErrors
        	// true, TrustSelfSignedStrategy also accepts single-certificate, self-signed chains.
        	sslBuilder.loadTrustMaterial(truststore, (ignoreSSLErrors != null && ignoreSSLErrors) ? new TrustSelfSignedStrategy() : null);	
        }
        
        return sslBuilder;
    }
    
 	// Turns a path and password into a loaded JKS store. A blank path gives null, and a null
 	// password is passed on as a null char array, which makes KeyStore.load skip its integrity
 	// check.
 	private static KeyStore getKeyStore(String keyStorePath, String keyStorePassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {

 		KeyStore keystore = null;
	
 		if(!StringUtilities.isBlank(keyStorePath)) {
			File keyStoreFile = new File(keyStorePath);
			keystore = HttpUtilities.loadKeyStore(keyStoreFile, keyStorePassword != null ? keyStorePassword.toCharArray() : null);
 		}
 		
 		return keystore;
 	}
 	
 	// Always uses the "JKS" store type, so files in other formats fail in keystore.load. The
 	// stream is closed in finally even when load throws, and the load exception still reaches the
 	// caller.
 	private static KeyStore loadKeyStore(File keystoreFile, char[] keystorePwd) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException
	{
		// getKeyStore always passes a file, so this null branch only matters for other callers.
		if(keystoreFile == null) {
			return null;
		}
 		
		KeyStore keystore = KeyStore.getInstance("JKS");
		InputStream is = null;
	    try {
	        is = new FileInputStream(keystoreFile);
	        keystore.load(is, keystorePwd);
	    } finally {
	    	HttpUtilities.closeQuietly(is);
	    }
	    
	    return keystore;
	} 	   
 	
 	// A close failure is logged and not rethrown, so it cannot hide an exception from
 	// keystore.load or discard an already loaded store.
 	private static void closeQuietly(InputStream closeable)
	{
		try {
			if (null != closeable) 
			{
				closeable.close();
			}
		} catch (IOException ioe) {
		    _logger.error("ERROR Closing InputStream - {}", ioe.getMessage());
		}
	}
 	
    // Logs an error only for a non-null headers object that has no keys; a null object is silent.
    // In both cases the caller goes on using the headers as given.
    private static void logErrorIfHeaderIsMalformed(JSONObject headers) {
    	if (null != headers && headers.length() == 0) {
		    _logger.error("Error constructing headers JSONObject");
    	}
    }
    
    // Sends a GET and returns only the cookies set during that exchange, as "name=value" pairs
    // joined by "; ", for example "sid=42; lang=en". The response body is never read, and an empty
    // string means no cookies were set.
    public static String GetCookies(String url, String username, byte[] password, JSONObject headers, Boolean ignoreSSLErrors,
    	Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
        
    	HttpGet get = new HttpGet(url);
    	// Uses the overload without an SSLContext, so a custom context exists only when
    	// ignoreSSLErrors is true.
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        String result = new String();       
        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	// Each key of the headers object becomes one request header with the value's
	        	// toString(). For example, {"X-Count": 3} sends "X-Count: 3". The order follows
	        	// headers.keys().
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                get.addHeader(headerName,headerValue);
	            }
        	}
        	
        	// The context already holds an empty cookie store, and the next step swaps in another
        	// empty one. Either way the store is empty before execute, so only cookies from this
        	// exchange are collected.
        	HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
    		context.setCookieStore(new BasicCookieStore());
    		
            // HTTP error statuses do not throw; the cookies from a 401 or 500 response are still
            // returned. Connection or timeout failures throw and skip straight to the outer
            // finally.
            CloseableHttpResponse response = client.execute(get, context);
            
            try {
            	// Cookies are read while the response is still open; close runs even if formatting
            	// throws.
            	result = cookiesToString(context.getCookieStore().getCookies());
            } finally {
                response.close();
            }
        } finally {  
            try {
            	// reset aborts the request and releases its connection. A failure there is only
            	// logged at info level, so it does not replace the original exception or the
            	// result.
            	get.reset();
            } catch (Exception eRelease) {
                _logger.info("GetCookies ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
            }
            
            // An IOException from close is not caught here and reaches the caller.
            client.close();
        }

        return result;
    }

    // Sends a DELETE and returns nothing: the status code and body are ignored, so only a
    // connection-level exception signals failure. withCookies takes no part in the code below.
    public static void Delete(String url, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
        
    	HttpDelete delete = new HttpDelete(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);

        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
        		Iterator<String> iHeaders = headers.keys();
        		while(iHeaders.hasNext()) {
        			String headerName = iHeaders.next();
        			String headerValue = headers.get(headerName).toString();
        			delete.addHeader(headerName,headerValue);
                }
        	}
        	
        	HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
        	// the response body is not used, so close it right away
        	CloseableHttpResponse response = client.execute(delete, context);
        	// The response is closed without being read; closing it before the finally block
        	// releases its connection before the request is reset.
        	response.close(); 
        } finally {
            try {
            	delete.reset();
            } catch (Exception eRelease) {
                _logger.info("Delete ERROR, exception caught resetting HttpDelete: {}", eRelease.getMessage());
            }
            client.close();
        }
    }

    // Sends a GET that asks for XML and returns the parsed DOM Document. A 204 response yields a
    // new document from XMLUtilities.createDocument. The root element then gets the request
    // headers and, when asked, the cookies as attributes.
    public static Document LoadXML(String url, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
        
    	HttpGet get = new HttpGet(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        Document doc = null;

        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
        		Iterator<String> iHeaders = headers.keys();
        		while(iHeaders.hasNext()) {
        			String headerName = iHeaders.next();
        			String headerValue = headers.get(headerName).toString();
        			get.addHeader(headerName,headerValue);
        		}
        	}
        	// Added after the caller's headers, so a caller's own Accept header is sent alongside
        	// this one.
        	get.addHeader(HttpUtilities.ACCEPT_HEADER,"text/xml");
        	
        	HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
        	CloseableHttpResponse response = client.execute(get, context);

        	try {
        		// Any status other than 204, errors included, goes to the parser, so an HTML error
        		// page makes parse throw instead of returning a document.
        		if(response.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode()){                		
            		doc = XMLUtilities.createDocument();                		
            	} else {
            		DocumentBuilder dBuilder = XMLUtilities.createDocumentBuilder();
            		// External DTDs and entities referenced by the response are resolved through
            		// GenericEntityResolver instead of the builder's default lookup.
            		dBuilder.setEntityResolver(new GenericEntityResolver());
            		doc = dBuilder.parse(response.getEntity().getContent());
            	}
            	
            	// withCookies is unboxed here, so it must be non-null whenever this point is
            	// reached.
            	if(withCookies) {
            		String cookieResult = cookiesToString(context.getCookieStore().getCookies());
    	            doc.getDocumentElement().setAttribute(HttpUtilities.COOKIES_PROPERTY,cookieResult);
            	}
            
            	// Set on every call: headersToString returns "" for null headers, so the attribute
            	// exists even when no headers were sent.
            	doc.getDocumentElement().setAttribute(HttpUtilities.HEADERS, headersToString(headers));
        	} finally {
            	response.close();
        	}
        } finally {
            try {
            	get.reset();
            } catch (Exception eRelease) {
                _logger.info("LoadXML ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
            }
            client.close();
        }
        return doc;
    }

    // Sends a GET and returns the body as text, optionally wrapped with cookies and headers
    // separated by ';'. For example, cookies "a=1; b=2", body "OK", headers {"X":"y"} and
    // appendHeader true give "a=1; b=2;OK;X=y". Callers that split the result on ';' must allow
    // for the "; " inside the cookie part.
    public static String LoadText(String url, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme, boolean appendHeader
    	) throws Exception {
        
    	HttpGet get = new HttpGet(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        String result = "";

        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
        		Iterator<String> iHeaders = headers.keys();
        		while(iHeaders.hasNext()) {
        			String headerName = iHeaders.next();
        			String headerValue = headers.get(headerName).toString();
        			get.addHeader(headerName,headerValue);
        		}
        	}	
        	
        	HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
        	CloseableHttpResponse response = client.execute(get, context);
            try {
            	// A response without an entity leaves result as the empty string, though cookies
            	// and headers may still be added.
            	if(response.getEntity() != null) {
            		result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
            	}
            	
            	// withCookies must be non-null here, since it is unboxed.
            	if(withCookies) {
            		String cookieResult = cookiesToString(context.getCookieStore().getCookies());
	            	result = cookieResult + ";" + result;
            	}
            	
            	// The header suffix needs both non-null headers and appendHeader true, unlike
            	// PostText and PutText, which append whenever headers are present.
            	if(headers != null && appendHeader)
            	{
            		result = result + ";" + headersToString(headers);
            	}
            } finally {
                response.close();
            }
        } finally {
            try {
            	get.reset();
            } catch (Exception eRelease) {
                _logger.info("LoadText ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
            }
            client.close();
        }
        return result;
    }
    
    // Sends a GET and returns the raw body bytes, or an empty array when the response has no
    // entity. It executes without a context, so no Basic header is sent up front and no cookies
    // are collected; registered credentials are sent only after a challenge.
    public static byte[] LoadBinary(String url, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    		) throws Exception {

    	HttpGet get = new HttpGet(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        byte [] result = new byte[0];

        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
        		Iterator<String> iHeaders = headers.keys();
        		while(iHeaders.hasNext()) {
        			String headerName = iHeaders.next();
        			String headerValue = headers.get(headerName).toString();
        			get.addHeader(headerName,headerValue);
        		}
        	}
        	
        	// With no context, the client uses its own default context for this request.
        	CloseableHttpResponse response = client.execute(get);
            try {
            	if(response.getEntity() != null) {
            		result = StreamUtilities.readStreamToByteArray(response.getEntity().getContent());
            	}
            } finally {
                response.close();
            }
        } finally {
            try {
            	get.reset();
            } catch (Exception eRelease) {
                _logger.info("LoadBinary ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
            }
            client.close();
        }
        
        return result;
    }
	
    // Short form: it forwards the URL, credentials, headers, ignoreSSLErrors, withCookies and
    // timeout, with null for all NTLM and proxy options. Through the next overload, no response
    // status is added. The content argument is not passed on.
    public static JSONObject LoadJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout
    	) throws Exception {
    		return LoadJSON(url, username, password, headers, ignoreSSLErrors, withCookies, timeout, null, null, null, null, null, null, null);
    }

    public static JSONObject LoadJSON(String url, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
    		// Fixes includeRespStatus to false, so results from this overload never have a
    		// responseStatus entry.
    		return LoadJSON(url, username, password, headers, ignoreSSLErrors, withCookies, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme, false);
    }
    
    // Sends a GET for JSON and returns the parsed object. A 204 response yields an empty object.
    // The result then gets "headers", optionally "_cookies" and, if includeRespStatus is true,
    // "responseStatus".
    public static JSONObject LoadJSON(String url, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme,
    		Boolean includeRespStatus
    	) throws Exception {
    	
        
    	HttpGet get = new HttpGet(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
     
        JSONObject json = null;

        try {
	    	if(headers != null) {
	    		logErrorIfHeaderIsMalformed(headers);
	    		Iterator<String> iHeaders = headers.keys();
	    		while(iHeaders.hasNext()) {
	    			String headerName = iHeaders.next();
	    			String headerValue = headers.get(headerName).toString();
	    			get.addHeader(headerName,headerValue);
	            }
	    	}
        	get.addHeader(HttpUtilities.ACCEPT_HEADER,"application/json");
        	
        	HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
        	CloseableHttpResponse response = client.execute(get, context);
            try {
            	// Any non-204 status, 404 or 500 included, has its body read and parsed, so an
            	// error page that is not JSON surfaces as an exception from
            	// JSONUtilities.readJSON.
            	if(response.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode()) {                		
            		json = JSONUtilities.createJSON();                		
            	} else {
            		String result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
            		json = JSONUtilities.readJSON(result);
            	}
            	
            	if(withCookies) {
            		String cookieResult = cookiesToString(context.getCookieStore().getCookies());
            		// put overwrites: a response field named "_cookies" is replaced by the cookie
            		// string.
            		json.put(HttpUtilities.COOKIES_PROPERTY,cookieResult);
            	}
            	
            	// The caller's headers object itself is nested under "headers", replacing any
            	// response field of that name; with null headers the value is an empty string,
            	// unlike the XML methods, which store the headersToString text.
            	if(headers != null) {
            		json.put(HttpUtilities.HEADERS,headers);
            	} else {
            		json.put(HttpUtilities.HEADERS, "");
            	}
            	
            	// Added last, so "responseStatus" overwrites any response field of the same name.
            	addResponseStatus(includeRespStatus, json, response);
            } finally {
                response.close();
            }
        } finally {
            try {
            	get.reset();
            } catch (Exception eRelease) {
                _logger.info("LoadJSON ERROR, exception caught resetting HttpGet: {}", eRelease.getMessage());
            }
            client.close();
        }

        return json;
    }
    
    // Sends a POST with an optional text body and returns the response text, with the cookie
    // string in front and the header string after, each joined by '^'. For example:
    // "sid=9^hello^X=y". A null or empty contentType becomes "text/plain".
    public static String PostText(String url, String content, String contentType, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
        
    	HttpPost post = new HttpPost(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        if(StringUtilities.isNullOrEmpty(contentType)) {
        	contentType = "text/plain"; // $NON-NLS$
        }
        
        String result = new String();

        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                post.addHeader(headerName,headerValue);
	            }
        	}

            // post the content as a string entity if it is present
            if(content != null) {
            	// The charset from RESTAPIConstants.getUTF8Charset() is both used to encode the
            	// string and added to the Content-Type, for example "text/plain" with that charset
            	// parameter.
            	post.setEntity(new StringEntity(content, ContentType.create(contentType, RESTAPIConstants.getUTF8Charset())));
            }
            
        	HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
    		CloseableHttpResponse response = client.execute(post, context);
            try {
                // A response without an entity leaves result as the empty string.
                if(response.getEntity() != null) {
                	result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
                }
                
                if(withCookies) {
                	String cookieResult = cookiesToString(context.getCookieStore().getCookies());
	                // Uses '^' as the separator, while LoadText and PutText use ';'; callers must
	                // split according to the method they called.
	                result = cookieResult + "^" + result;
                }
                // No flag is needed here: the header suffix is appended whenever headers is
                // non-null.
                if(headers != null)
            	{
            		result = result + "^" + headersToString(headers);
            	}
            } finally {
                response.close();
            }
        } finally {
            try {
            	post.reset();
            } catch (Exception eRelease) {
                _logger.info("PostText ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
            }
            client.close();
        }

        return result;
    }
    
    // Sends a POST with a byte body and returns the raw response bytes, or an empty array when
    // there is no entity. Like LoadBinary, it runs without a context, so there is no preemptive
    // Basic header and no cookie capture.
    public static byte[] PostImage(String url, byte[] content, String mimeType, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {	
    	
        byte [] result = new byte[0];
    	
        HttpPost post = new HttpPost(url);
        CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        
        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                post.addHeader(headerName,headerValue);
	            }
        	}
        	
        	if(content != null) {
        		// Blank or null mimeType sends the bytes with no Content-Type of their own; only a
        		// Content-Type in the caller's headers then labels the body.
        		if(StringUtilities.isNonEmpty(mimeType))
        		{
        			// The charset from RESTAPIConstants is attached to whatever mimeType is given,
        			// binary types included.
        			post.setEntity(new ByteArrayEntity(content, ContentType.create(mimeType, RESTAPIConstants.getUTF8Charset())));
        		} else {
            		post.setEntity(new ByteArrayEntity(content));
        		}
        	}
        	
        	CloseableHttpResponse response = client.execute(post);
            try {
                if(response.getEntity() != null) {
                	result = StreamUtilities.readStreamToByteArray(response.getEntity().getContent());
                }
            } finally {
                response.close();
            }
        } finally {
            try {
            	post.reset();
            } catch (Exception eRelease) {
                _logger.info("PostImage ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
            }
            client.close();
        }

        return result;
    }
    
    // Posts a prebuilt entity, for example a multipart body built by the caller, and returns the
    // JSON response. An empty object from JSONUtilities.createJSON is returned when the response
    // has no entity. It runs without a context and without an Accept header.
    public static JSONObject PostMultipart(String url, HttpEntity httpEntity, String username, byte[] password, JSONObject headers, Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation, String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme) throws Exception {
		
    	JSONObject result = JSONUtilities.createJSON();
		HttpPost post = new HttpPost(url);
		CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);	
		
		try {
			if(headers != null) {
				logErrorIfHeaderIsMalformed(headers);
				Iterator<String> iHeaders = headers.keys();
				while(iHeaders.hasNext()) {
					String headerName = iHeaders.next();
					String headerValue = headers.get(headerName).toString();
					post.addHeader(headerName,headerValue);
				}
			}
			
			// The entity is used as given, including its own content type and boundary; a null
			// entity sends a POST without a body.
			post.setEntity(httpEntity);
			
			// try-with-resources closes the response before the outer finally resets the request
			// and closes the client.
			try(CloseableHttpResponse response = client.execute(post);) {
				if(response.getEntity() != null) {
					String stringResult = StringUtilities.readFromStream(response.getEntity().getContent(), true);
					result = JSONUtilities.readJSON(stringResult);
				}
			}
		} finally {
            try {
            	post.reset();
            } catch (Exception eRelease) {
                _logger.info("PostFile ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
            }
            client.close();
        }

        return result;
	}
	
    // Posts raw bytes with no Content-Type of their own and returns the raw response bytes, or an
    // empty array without an entity. It runs without a context, so there is no preemptive Basic
    // header and no cookie capture.
    public static byte[] PostBinary(String url, byte[] content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {

        byte [] result = new byte[0];
    	
        HttpPost post = new HttpPost(url);
        CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        
        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                post.addHeader(headerName,headerValue);
	            }
        	}

        	if(content != null) {
        		post.setEntity(new ByteArrayEntity(content));
        	}
        	
        	CloseableHttpResponse response = client.execute(post);
            try {
                if(response.getEntity() != null) {
                	result = StreamUtilities.readStreamToByteArray(response.getEntity().getContent());
                }
            } finally {
                response.close();
            }
        } finally {
            try {
            	post.reset();
            } catch (Exception eRelease) {
                _logger.info("PostBinary ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
            }
            client.close();
        }

        return result;
    }    	

    // Short form: it delegates with null for all NTLM and proxy options and, through the next
    // overload, without a response status.
    public static JSONObject PostJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout
    	) throws Exception {
    		return PostJSON(url, content, username, password, headers, ignoreSSLErrors, withCookies, timeout, null, null, null, null, null, null, null);
    }
    
    public static JSONObject PostJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
    		// Fixes includeRespStatus to false.
    		return PostJSON(url, content, username, password, headers, ignoreSSLErrors, withCookies, timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme, false);
    }
    
    // Sends a POST with an optional JSON body and returns the parsed JSON response. A 204 response
    // yields an empty object. The result then gets "headers", optionally "_cookies" and, if
    // includeRespStatus is true, "responseStatus".
    public static JSONObject PostJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme,
    		Boolean includeRespStatus
    	) throws Exception {
        
        JSONObject json = null;
        HttpPost post = new HttpPost(url);
        CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        
        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                post.addHeader(headerName,headerValue);
	            }
        	}
            post.addHeader(HttpUtilities.ACCEPT_HEADER,"application/json");
            
            // post the content as a string entity if it is present
            if(content != null) {
            	// The body is the text from JSONUtilities.writeJSON, sent as application/json with
            	// the charset from RESTAPIConstants; a null content sends the POST with no body.
            	post.setEntity(new StringEntity(JSONUtilities.writeJSON(content), ContentType.create("application/json", RESTAPIConstants.getUTF8Charset())));
            }
            
        	HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
    		CloseableHttpResponse response = client.execute(post, context);
            try {
            	// As in LoadJSON, only 204 skips parsing; every other status must carry a JSON
            	// body.
            	if(response.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode()) {
            		json = JSONUtilities.createJSON();                		
            	} else {
            		String result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
            		json = JSONUtilities.readJSON(result);
            	}
            	
            	if(withCookies) {
                	String cookieResult = cookiesToString(context.getCookieStore().getCookies());
	            	json.put(HttpUtilities.COOKIES_PROPERTY, cookieResult);
                }
                
                // The caller's headers object is nested under "headers", or an empty string when
                // headers is null, replacing any response field of that name.
                if(headers != null) {
                	json.put(HttpUtilities.HEADERS,headers);
            	} else {
            		json.put(HttpUtilities.HEADERS,"");
            	}
                
            	addResponseStatus(includeRespStatus, json, response);
            } finally {
                response.close();
            }
        } finally {
            try {
            	post.reset();
            } catch (Exception eRelease) {
                _logger.info("PostJSON ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
            }
            client.close();
        }

        return json;
    }

    // Does nothing when includeRespStatus is null or false. Otherwise it adds, for example,
    // {"protocolVersion": the status line's ProtocolVersion object, "statusCode": 200,
    // "reasonPhrase": "OK"} under "responseStatus", overwriting a response field of that name.
    private static void addResponseStatus(Boolean includeRespStatus,
			JSONObject json, CloseableHttpResponse response) throws JSONException {
		if(includeRespStatus != null && includeRespStatus)
		{
			JSONObject status = JSONUtilities.createJSON();
			StatusLine statusLine = response.getStatusLine();
			// The ProtocolVersion object is stored as it is, not converted to a string first.
			status.put(PROTOCOL_VERSION, statusLine.getProtocolVersion());
			status.put(STATUS_CODE, statusLine.getStatusCode());
			status.put(REASON_PHRASE, statusLine.getReasonPhrase());
			json.put(RESPONSE_STATUS, status);
		}
	}
    
    // Sends a POST with an optional XML body and returns the parsed XML response. A 204 response
    // yields a new document from XMLUtilities.createDocument. The root element then gets the
    // request headers and, when asked, the cookies as attributes.
    public static Document PostXML(String url, Document content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {

    	Document doc = null;

    	HttpPost post = new HttpPost(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        
        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                post.addHeader(headerName,headerValue);
	            }
        	}
            post.addHeader(HttpUtilities.ACCEPT_HEADER,"text/xml");
            
            // post the content as a string entity if it is present
            if(content != null) {
            	// The document is serialized with XMLUtilities.outputXMLDoc and sent as text/xml
            	// with the charset from RESTAPIConstants.
            	post.setEntity(new StringEntity(XMLUtilities.outputXMLDoc(content), ContentType.create( "text/xml", RESTAPIConstants.getUTF8Charset())));
            }
            
        	HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
    		CloseableHttpResponse response = client.execute(post, context);
            try {
            	// Any status other than 204 is parsed, so an error response must still be XML or
            	// parse throws.
            	if(response.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode()){                		
            		doc = XMLUtilities.createDocument();                		
            	} else {
            		DocumentBuilder dBuilder = XMLUtilities.createDocumentBuilder();
            		// External DTDs and entities referenced by the response are resolved through
            		// GenericEntityResolver.
            		dBuilder.setEntityResolver(new GenericEntityResolver());
            		doc = dBuilder.parse(response.getEntity().getContent());
            	}
            	
            	// withCookies must be non-null here, since it is unboxed.
            	if(withCookies) {
            		String cookieResult = cookiesToString(context.getCookieStore().getCookies());
	                doc.getDocumentElement().setAttribute(HttpUtilities.COOKIES_PROPERTY, cookieResult);
            	}
                
            	// headersToString gives "" for null headers, so this attribute is always set.
            	doc.getDocumentElement().setAttribute(HttpUtilities.HEADERS, headersToString(headers));
            } finally {
                response.close();
            }
        } finally {
            try {
            	post.reset();
            } catch (Exception eRelease) {
                _logger.info("PostXML ERROR, exception caught resetting HttpPost: {}", eRelease.getMessage());
            }
            client.close();
        }

        return doc;
    }
    
    // Short form: it delegates with null for all NTLM and proxy options.
    public static JSONObject PutJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout
    	) throws Exception {
    	return PutJSON(url, content, username, password, headers, ignoreSSLErrors, withCookies, timeout, null, null, null, null, null, null, null);
    }

    // Sends a PUT with an optional JSON body and returns the parsed JSON response, handled like
    // PostJSON. No overload here takes includeRespStatus, so PUT results never get a
    // "responseStatus" entry.
    public static JSONObject PutJSON(String url, JSONObject content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
        
        JSONObject json = null;
    	HttpPut put = new HttpPut(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        
        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                put.addHeader(headerName,headerValue);
	            }
        	}
            put.addHeader(HttpUtilities.ACCEPT_HEADER,"application/json");
            
            if(content != null) {
                // The body is the text from JSONUtilities.writeJSON, sent as application/json with
                // the charset from RESTAPIConstants.
                put.setEntity(new StringEntity(JSONUtilities.writeJSON(content), ContentType.create("application/json", RESTAPIConstants.getUTF8Charset())));
            }
            
            HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
    		CloseableHttpResponse response = client.execute(put, context);
            try {
            	// A 204 response gives an empty object; any other status must carry a JSON body or
            	// readJSON throws.
            	if(response.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode()) {                		
            		json = JSONUtilities.createJSON();                		
            	} else {
            		String result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
            		json = JSONUtilities.readJSON(result);
            	}
            	
            	if(withCookies) {
                	String cookieResult = cookiesToString(context.getCookieStore().getCookies());
	            	json.put(HttpUtilities.COOKIES_PROPERTY, cookieResult);
                }
                
                // The caller's headers object is nested under "headers", or an empty string when
                // headers is null.
                if(headers != null) {
                	json.put(HttpUtilities.HEADERS,headers);
            	} else {
            		json.put(HttpUtilities.HEADERS,"");
            	}
                
            } finally {
                response.close();
            }
        } finally {
            try {
            	put.reset();
            } catch (Exception eRelease) {
                _logger.info("PutJSON ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
            }
            client.close();
        }

        return json;
    }
    
    // Sends a PUT with a raw byte body that has no Content-Type of its own and returns the raw
    // response bytes, or an empty array without an entity. It runs without a context, so there is
    // no preemptive Basic header and no cookie capture.
    public static byte[] PutBinary(String url, byte[] content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
        
        byte [] result = new byte[0];
    	HttpPut put = new HttpPut(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        
        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                put.addHeader(headerName,headerValue);
	            }
        	}

        	if(content != null) {
        		put.setEntity(new ByteArrayEntity(content));
        	}
        	
        	CloseableHttpResponse response = client.execute(put);
            try {
                if(response.getEntity() != null) {
                	result = StreamUtilities.readStreamToByteArray(response.getEntity().getContent());
                }
            } finally {
                response.close();
            }
        } finally {
            try {
            	put.reset();
            } catch (Exception eRelease) {
                _logger.info("PutBinary ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
            }
            client.close();
        }

        return result;
    }

    // Sends a PUT with an optional text body and returns the response text, with the cookie string
    // in front and the header string after, each joined by ';'. For example: "a=1;done;X=y". A
    // null or empty contentType becomes "text/plain".
    public static String PutText(String url, String content, String contentType, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
        
        String result = "";
    	HttpPut put = new HttpPut(url);
    	CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        // Defaulting happens after the client is built but before the try, so client creation
        // errors surface first.
        if(StringUtilities.isNullOrEmpty(contentType)) {
        	contentType = "text/plain"; // $NON-NLS$
        }

        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                put.addHeader(headerName,headerValue);
	            }
        	}
        	
            if(content != null) {
                // The content type gets the charset from RESTAPIConstants.getUTF8Charset(), which
                // also encodes the string.
                put.setEntity(new StringEntity(content, ContentType.create(contentType, RESTAPIConstants.getUTF8Charset())));
            }
            
            HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
    		CloseableHttpResponse response = client.execute(put, context);
            try {
                // A response without an entity leaves result as the empty string.
                if(response.getEntity() != null) {
                	result = StringUtilities.readFromStream(response.getEntity().getContent(), true);
                }
                
                if(withCookies) {
                	String cookieResult = cookiesToString(context.getCookieStore().getCookies());
	                result = cookieResult + ";" + result;
                }

                // The header suffix is added whenever headers is non-null; there is no
                // appendHeader flag here.
                if(headers != null) {
                	result = result + ";" + headersToString(headers);
              	}
                
            } finally {
                response.close();
            }
        } finally {
            try {
            	put.reset();
            } catch (Exception eRelease) {
                _logger.info("PutText ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
            }
            client.close();
        }

        return result;
    }
    
    // Sends a PUT with an optional XML body and returns the parsed XML response, handled like
    // PostXML. A 204 response gives a new document, and the root element gets the request headers
    // and, when asked, the cookies as attributes.
    public static Document PutXML(String url, Document content, String username, byte[] password, JSONObject headers,
    		Boolean ignoreSSLErrors, Boolean withCookies, Double timeout, Boolean useNTLM, String workstation,
    		String domain, Boolean useProxy, String proxyHost, Integer proxyPort, String proxyScheme
    	) throws Exception {
        
    	Document doc = null;	
        HttpPut put = new HttpPut(url);
        CloseableHttpClient client = createHttpClient(username, password, ignoreSSLErrors,  timeout, useNTLM, workstation, domain, useProxy, proxyHost, proxyPort, proxyScheme);
        
        try {
        	if(headers != null) {
        		logErrorIfHeaderIsMalformed(headers);
	        	Iterator<String> iHeaders = headers.keys();
	            while(iHeaders.hasNext()) {
	            	String headerName = iHeaders.next();
	            	String headerValue = headers.get(headerName).toString();
	                put.addHeader(headerName,headerValue);
	            }
        	}
            put.addHeader(HttpUtilities.ACCEPT_HEADER,"text/xml");
            
            if(content != null) {
            	// The document is serialized with XMLUtilities.outputXMLDoc and sent as text/xml
            	// with the charset from RESTAPIConstants.
            	put.setEntity(new StringEntity(XMLUtilities.outputXMLDoc(content), ContentType.create("text/xml", RESTAPIConstants.getUTF8Charset())));
            }
            
            HttpClientContext context = createClientContext();
    		enablePremptiveAuthentication(context, url);
        	
    		CloseableHttpResponse response = client.execute(put, context);
            try {
            	// Any non-204 status is parsed as XML; a body that is not XML makes parse throw.
            	if(response.getStatusLine().getStatusCode() == RESTAPIConstants.StatusCode.STATUS_NO_CONTENT.httpCode()){                		
            		doc = XMLUtilities.createDocument();                		
            	} else {
            		DocumentBuilder dBuilder = XMLUtilities.createDocumentBuilder();
            		dBuilder.setEntityResolver(new GenericEntityResolver());
            		doc = dBuilder.parse(response.getEntity().getContent());
            	}
            	
            	if(withCookies) {
            		String cookieResult = cookiesToString(context.getCookieStore().getCookies());
	                doc.getDocumentElement().setAttribute(HttpUtilities.COOKIES_PROPERTY,cookieResult);
            	}
            	
            	// Always set: null headers produce an empty attribute value.
            	doc.getDocumentElement().setAttribute(HttpUtilities.HEADERS, headersToString(headers));
            } finally {
                response.close();
            }
        } finally {
            try {
            	put.reset();
            } catch (Exception eRelease) {
                _logger.info("PutXML ERROR, exception caught resetting HttpPut: {}", eRelease.getMessage());
            }
            client.close();
        }

        return doc;
    }
    
	// Joins the headers as "name=value" pairs separated by ':'. For example, {"A":"1","B":2} gives
	// "A=1:B=2", in the order returned by headers.keys(). Null or empty headers give "". Any
	// exception is logged and yields "", discarding the pairs already built.
	public static String headersToString(final JSONObject headers) {
		StringBuilder headerString = new StringBuilder();
		boolean isFirst = true;
		try {
			if(null != headers)
			{
				logErrorIfHeaderIsMalformed(headers);
				Iterator<String> iHeaders = headers.keys();
				while(iHeaders.hasNext()) {
					// The separator goes before every pair except the first, so there is never a
					// leading or trailing ':'.
					if(isFirst)	{isFirst = false;} else {headerString.append(":");}
					String headerName = iHeaders.next();
					headerString.append(headerName);
					headerString.append('=');
					// Values go through toString(), so numbers, booleans and nested objects appear
					// in their text form; none of the text is escaped, and an '=' or ':' inside it
					// stays in the output.
					headerString.append(headers.get(headerName).toString());
				}
			}
			} catch (Exception ex) {
			_logger.error("ERROR converting headers to string - {}", ex.getMessage());
			return "";
		}
		return headerString.toString();
	}
	
	// Joins cookies as "name=value" pairs separated by "; ". For example, cookies sid=42 and
	// lang=en give "sid=42; lang=en". A null or empty list gives "". Only names and values are
	// kept; domain, path and expiry are dropped.
	public static String cookiesToString(final List<Cookie> cookies) {
		final StringBuilder cookieResult = new StringBuilder();
		if (CollectionUtilities.isNonEmpty(cookies)) {
			boolean isFirst = true;
			for (final Cookie cookie : cookies) {
				if(isFirst)	{isFirst = false;} else {cookieResult.append("; ");}
				cookieResult.append(cookie.getName());
				cookieResult.append('=');
				cookieResult.append(cookie.getValue());
			}
		}
		return cookieResult.toString();
	}

	// Checks every Content-Type header in the response. It throws ContentTypeException with
	// STATUS_FORBIDDEN as soon as one media type fails RESTAPIConstants.isMediaEntityType, and
	// also throws when no Content-Type header exists at all. It returns normally only when each
	// such header passes or has a null value.
	public static void validateContentTypeForMediaEntity(HttpResponse response) throws Exception{
		
		boolean contentTypeHeaderPresent = false;
		
		Header[] headers = response.getAllHeaders();
		for (Header header : headers) {
			// Compared case-insensitively, so "content-type" and "CONTENT-TYPE" are also found.
			if ("Content-Type".equalsIgnoreCase(header.getName())) { // header names are case-insensitive
				contentTypeHeaderPresent = true;
				String value = header.getValue();
				// A header with a null value counts as present but is not checked, so it alone
				// lets the method return normally.
				if (value != null) {
					// Only the part before the first ';' is checked, with no trimming. For
					// example, "image/png; charset=x" is checked as "image/png", while "image/png
					// ;x" is checked as "image/png " with the trailing space.
					if (!RESTAPIConstants.isMediaEntityType(value.split(";")[0])) {
						RESTAPIConstants.StatusCode code = RESTAPIConstants.StatusCode.STATUS_FORBIDDEN;
						String errorMessage = "Unable to download file of type " + value + ". " + "Please contact Administrator regarding allowed content type settings.";
						// The full header value, parameters included, is quoted in the message;
						// the exception gets both the plain message and its padded copy.
						throw new ContentTypeException(errorMessage, padMessage(errorMessage), code);
					}
				}
			}
		}
		
		// Reached only after the loop has found no Content-Type header at all.
		if (!contentTypeHeaderPresent) {
			String errorMessage = "Response does not contain a valid content type for media entities";
			throw new ContentTypeException(errorMessage, padMessage(errorMessage), RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
		}
	}
	
	// For example, a 20-character message gets 492 spaces appended; a message already 512
	// characters or longer is returned unchanged.
	private static String padMessage(String originalMessage) {
		// Right-pads the message with spaces to at least 512 characters
		return String.format("%1$-512s", originalMessage);
	}
}
