package com.brilabex.common.utils;

import java.io.InputStream;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Class for loading resources
 * 
 */
public final class ResourceLoader {
	
    private ResourceLoader() {}
	
    /**
     * Load Resource As Stream
     * @param source Object loading the resource
     * @param path    Path to resource
     * @return InputStream
     * @throws Exception Cannot load resource
     */
    static public InputStream loadResourceAsStream(Object source, String path) throws Exception {
        try {
        	// The path resolves against the package of the source's runtime class unless it starts
        	// with "/". A missing resource returns null rather than throwing, and the caller owns
        	// closing the stream.
        	return source.getClass().getResourceAsStream(path);
        }
        catch(Exception eGet) {
        	// The original exception is dropped; only the path is reported.
        	throw new Exception("Unable to load resource ["+path+"]");
        }
        
    }

    /**
     * Load Resource As String
     * @param source Object loading the resource
     * @param path    Path to resource
     * @return Resource as String
     * @throws Exception Cannot load resource
     */
    static public String loadResourceAsString(Object source, String path) throws Exception {
        try {
        	InputStream is = source.getClass().getResourceAsStream(path);
            // A missing resource arrives here as a null stream. Any read failure is reported with
            // the same message.
            return StreamUtilities.readStreamToString(is);
        }
        catch(Exception eGet) {
            throw new Exception("Unable to load resource ["+path+"]");
        }
    }

    /**
     * Load Resource As JSON
     * @param source Object loading the resource
     * @param path    Path to resource
     * @return JSON version of resource
     * @throws Exception Cannot load resource
     */
    static public JSONObject loadResourceAsJSON(Object source, String path) throws Exception {
        try {
        	InputStream is = source.getClass().getResourceAsStream(path);
            return JSONUtilities.readJSON(StreamUtilities.readStreamToString(is));
        }
        catch(Exception eGet) {
        	throw new Exception("Unable to load resource ["+path+"]");
        }
    }

    /**
     * Load Resource As XML
     * @param source Object loading the resource
     * @param path    Path to resource
     * @return XML version of resource
     * @throws Exception Cannot load resource
     */
    static public Document loadResourceAsXML(Object source, String path) throws Exception {
        // Not wrapped, so parse failures come from XMLUtilities directly rather than as "Unable to
        // load resource".
        return XMLUtilities.getDocument(ResourceLoader.loadResourceAsStream(source, path));
    }

}
