package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@BrilabexExtensionApiClass(since = { 6, 6 },  canInstantiate =  true)
/**
 * Resolves every xml entity to an empty input source, so no entity is ever
 * loaded from a file or the network.
 */
public final class GenericEntityResolver implements EntityResolver {

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public InputSource resolveEntity(String publicID, String systemID) throws IOException, SAXException {
		// A new reader is made on each call, since a reader can be read only once. Every entity
		// becomes empty, whatever its IDs.
		return new InputSource(new StringReader(""));
	}
}
