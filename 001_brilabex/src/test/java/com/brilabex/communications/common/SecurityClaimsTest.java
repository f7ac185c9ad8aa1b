/*
 * Builds SecurityClaims from a Basic header, from maps of HTTP headers and from an app key, and
 * compares them with claims made from credentials.
 */
package com.brilabex.communications.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SecurityClaimsTest {
	@Test
	void claimsFromBasicHeader() {
		// The decoded text ann:pa:ss splits at its first colon only, so the password keeps its own
		// colon.
		String header = "Basic " + Base64.getEncoder().encodeToString("ann:pa:ss".getBytes(StandardCharsets.UTF_8));
		SecurityClaims claims = SecurityClaims.fromBasicAuth(header);
		assertEquals("ann", claims.getClaims().get("userid"));
		assertEquals("pa:ss", claims.getClaims().get("password"));
		assertEquals(SecurityClaims.fromCredentials("ann", "pa:ss"), claims);

		// Invalid Base64 gives empty user and password claims, not an exception.
		SecurityClaims broken = SecurityClaims.fromBasicAuth("Basic %%not*base64");
		assertEquals("", broken.getClaims().get("userid"));
		assertEquals("", broken.getClaims().get("password"));
	}

	@Test
	void claimsFromHeadersAndAppKey() {
		Map<String, List<String>> headers = new HashMap<>();
		headers.put("appKey", List.of("k1"));
		assertEquals(SecurityClaims.fromAppKey("k1"), SecurityClaims.fromHttpHeaders(headers));
		headers.put("userid", List.of("ann"));
		headers.put("password", List.of("pw"));
		// appKey is still in the map, yet the result equals plain credential claims, so user and
		// password win over the key.
		SecurityClaims claims = SecurityClaims.fromHttpHeaders(headers);
		assertEquals(SecurityClaims.fromCredentials("ann", "pw"), claims);
		assertEquals(SecurityClaims.TO_STRING_MESSAGE, claims.toString());
	}
}
