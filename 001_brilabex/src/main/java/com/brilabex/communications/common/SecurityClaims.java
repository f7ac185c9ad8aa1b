package com.brilabex.communications.common;

import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Security claims (userid, password, appKey) stored as name/value pairs.
 */
@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
public final class SecurityClaims {
	public static final String TO_STRING_MESSAGE = "toString() called on SecurityClaims. No output emitted as this could be a security issue. " +
			"If you want to log information you must explicitly do so at your own risk. It is NOT recommended you do so.";
	
	/**
	 * Create a SecurityClaims from a basic HTTP authorization header and parse the userid and password passed in it.
	 * @param header Value of the HTTP authorization header
	 * @return A SecurityClaims object with any parsed claims
	 */
	public static SecurityClaims fromBasicAuth(String header) {
		SecurityClaims claims = new SecurityClaims();
		// The first six characters are dropped without checking them; they are expected to be the
		// "Basic " scheme prefix. A header shorter than six characters throws
		// StringIndexOutOfBoundsException.
		String encodedCredentials = header.substring(6).trim();
		byte[] decodedBytes = new byte[] {};
		Base64Decoder decoder = new Base64Decoder(encodedCredentials);
		// If decoding fails, the exception is discarded and decodedBytes stays empty, so both
		// claims end up as empty strings.
		try {
			decodedBytes = decoder.processBytes();
		} catch (Exception e) {
		}
		String uid = "";
		String pwd = "";
		// The bytes are turned into text with the platform default charset.
		String decodedCredentials = new String(decodedBytes);
		// Limit 2 splits only at the first colon, so "user:pa:ss" gives userid "user" and password
		// "pa:ss". Input without a colon, including empty input, yields one token, which becomes
		// the userid.
		String[] authTokens = decodedCredentials.split(":", 2);
		if (authTokens.length == 2) {
			uid = authTokens[0];
			pwd = authTokens[1];
		} else if (authTokens.length == 1) {
			uid = authTokens[0];
		}
		
		// Both claims are always added, even when they are empty.
		claims.addClaim("userid", uid);
		claims.addClaim("password", pwd);
		return claims;
	}
	
	/**
	 * Create a SecurityClaims from an application key
	 * @param appkey the application key
	 * @return A SecurityClaims object with application key claim
	 */
	public static SecurityClaims fromAppKey(String appkey) {
		
		SecurityClaims claims = new SecurityClaims();
		claims.addClaim("appKey", appkey);
		return claims;
	}
	
	/**
	 * Create a SecurityClaims from a userid and password
	 * @param uid the userid
	 * @param pwd the password
	 * @return A SecurityClaims object with userid and password claims
	 */
	public static SecurityClaims fromCredentials(String uid, String pwd) {

		SecurityClaims claims = new SecurityClaims();
		claims.addClaim("userid", uid);
		claims.addClaim("password", pwd);
		return claims;

	}
	
	/**
	 * Parse the received HTTP header for security claims (userid, password, appkey)
	 * @param headers HTTP headers
	 * @return A SecurityClaims object with any parsed claims
	 */
	public static SecurityClaims fromHttpHeaders(Map<String, List<String>> headers) {
		SecurityClaims claims = new SecurityClaims();

		// Both headers must be present. Only the first value of each list is used, and an empty
		// list throws.
		if (headers.containsKey("userid") && headers.containsKey("password")) {
			List<String> uidValues = headers.get("userid");
			List<String> pwdValues = headers.get("password");
			String uid = uidValues.get(0);
			String pwd = pwdValues.get(0);

			claims.addClaim("userid", uid);
			claims.addClaim("password", pwd);
		} else if (headers.containsKey("appKey")) {
			// userid and pwd token take precedence over appKey
			// if both are specified then the appKey is ignored
			List<String> values = headers.get("appKey");
			String appkey = values.get(0);
			claims.addClaim("appKey", appkey);
		}
		return claims;
	}

	
	public SecurityClaims() {
	}
	
	public SecurityClaims(HashMap<String,String> claims) {
		if (claims != null) {
			// The caller's map is kept, not copied, so later changes to it show through here. Null
			// leaves the empty map in place.
			_claims = claims;
		}
	}
	
	@BrilabexExtensionApiMethod(since = {7,1})
	public Map<String, String> getClaims() {
		// Returns the live internal map, so changes made through it alter these claims.
		return _claims;
	}
	
	@BrilabexExtensionApiMethod(since = {7,1})
	public boolean hasClaims() {
		return _claims.size() > 0;
	}
	
	@BrilabexExtensionApiMethod(since = {7,1})
	public int count() {
		return _claims.size();
	}
	
	@BrilabexExtensionApiMethod(since = {7,1})
	public void addClaim(String name, String value) {
		_claims.put(name,value);
	}
	
	@Override
	@BrilabexExtensionApiMethod(since = {7,1})
	public String  toString() {
		// The claims are withheld so that logging this object never prints credentials.
		return TO_STRING_MESSAGE;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof SecurityClaims)) {
			return false;
		}
		
		HashMap<String, String> otherClaims = ((SecurityClaims)other)._claims;
		// Equality and hashCode depend only on the contents of the claim map.
		return _claims.equals(otherClaims);
	}

	@Override
	public int hashCode() {
		return _claims.hashCode();
	}

	
	
	private HashMap<String, String> _claims = new HashMap<String,String>();
	
	
	
}
