/*
 * Wraps a W3C DOM Document as an XML primitive and converts it to and from DOM nodes, strings,
 * JSON strings and UTF-8 stream records. String and parse-based entry points swallow parse
 * failures and leave the document null, so most methods handle a null document. A lazily computed
 * hash is cached in a second field that setValue clears. There is no ordering: both comparison
 * methods return a constant.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;

import java.io.StringReader;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
public final class XMLPrimitive implements IPrimitiveType<XMLPrimitive, Document>, Cloneable
{
	// Null when parsing or document creation failed in a constructor, or when null was passed in.
	// Otherwise it is shared with the caller, since it is stored without copying.
	private Document _xmldoc;
	// Cache for hashCode; 0 means not yet computed. Only setValue resets it, so edits made
	// directly to the Document returned by getValue leave a stale value here.
	private int _hash = 0;
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public XMLPrimitive()
	{
		try
		{
    		// Any failure creating an empty document is swallowed and leaves _xmldoc null rather
    		// than propagating.
    		_xmldoc = XMLUtilities.createDocument();
		}
		catch (Exception eParse)
		{
			_xmldoc = null;
		}
	}

	@BrilabexExtensionApiMethod(since = {6,6})
	public XMLPrimitive(String xmlString)
	{
		try
		{
    		// Malformed XML does not throw from the constructor; the instance simply holds a null
    		// document.
    		_xmldoc = XMLUtilities.getDocument(new StringReader(xmlString));
		}
		catch (Exception eParse)
		{
			_xmldoc = null;
		}
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
	public XMLPrimitive(Document doc)
	{
		_xmldoc = doc;
	}

    @BrilabexExtensionApiMethod(since = {6,6})
	@Override
	public BaseTypes getBaseType()
	{
		return BaseTypes.XML;
	}

    @BrilabexExtensionApiMethod(since = {6,6})
	@Override
	public Document getValue()
	{
		return _xmldoc;
	}
	
    @BrilabexExtensionApiMethod(since = {6,6})
	@Override
	public void setValue(Document doc)
	{
		_xmldoc = doc;
		// The cached hash belongs to the old document, so it is cleared for recomputation.
		_hash = 0;
	}
	
	@BrilabexExtensionApiMethod(since = {6,6})
    @Override
    public Object getSerializedValue()
    {
        // The serialized value is the document's text; a null document yields an empty string.
        return getStringValue();
    }
    
    @BrilabexExtensionApiMethod(since = {6,6})
    @Override
    public int compareTo(Object value)
    {
        // Always -1 whatever the argument, including for this instance itself, so XML values carry
        // no order.
        return -1;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
	@Override
	public int compare(XMLPrimitive v1, XMLPrimitive v2)
	{
        // Returns -1 for every pair, independent of v1 and v2.
        return -1;
	}

    @Deprecated
    @BrilabexExtensionApiMethod(since = {6,6})
    public static XMLPrimitive convertFromObject(Object data) throws Exception
    {
        return XMLPrimitive.convertFromObject(data, new SerializationOptions());
    }

    public static XMLPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception
    {
        // Document is tested before Node because every Document is also a Node. A Document is
        // wrapped as is, while any other node is deep-imported into a fresh document and becomes
        // its root.
        if (data instanceof Document)
        {
            return new XMLPrimitive((Document) data);
        }
        else if (data instanceof Node)
        {
            Document doc = XMLUtilities.createDocument();
            doc.appendChild(doc.importNode((Node) data, true));
            return new XMLPrimitive(doc);
        }
        else if (data instanceof String)
        {
            // Strings are parsed by the String constructor, so bad XML yields a wrapper with a
            // null document rather than an exception.
            return new XMLPrimitive((String) data);
        }

        // Unsupported input types are reported here; null comes back only if this call does not
        // throw.
        BaseTypes.generateConversionException(data, BaseTypes.XML);

        return null;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
	@Override
	public XMLPrimitive clone()
	{
		XMLPrimitive copy = null;
		if(_xmldoc != null)
		{
			try
			{
				// A deep clone is tried first. If the DOM implementation throws, the document is
				// serialized and reparsed instead.
				copy = new XMLPrimitive((Document)_xmldoc.cloneNode(true));
			}
			catch (DOMException e)
			{
				// fall back to re-parsing the serialized document
				copy = new XMLPrimitive(XMLUtilities.outputXMLDoc(_xmldoc));
			}
		}
		else
		{
			// A null document clones to a new wrapper holding a fresh empty document, not null.
			copy = new XMLPrimitive();
		}
		
		return copy;
	}
	
	public static XMLPrimitive convertFromXML(Element content, SerializationOptions options)
	{

		// Wraps the first child element of content as the root of a new document. content must
		// have at least one child element, or get(0) throws IndexOutOfBoundsException.
		final Document doc = XMLUtilities.createDocument();
		final List<Element> nodes = XMLUtilities.getChildElements(content);
		final Element docElement = (Element) doc.importNode(nodes.get(0), true);
		doc.appendChild(docElement);

		return new XMLPrimitive(doc);
	}

	@BrilabexExtensionApiMethod(since = {6,6})
    @Override
    public String getStringValue()
    {
		// An empty string rather than null marks a missing document, so writeToStream and hashCode
		// can use it directly.
		return _xmldoc != null ? XMLUtilities.outputXMLDoc(_xmldoc) : "";
    }

    public static XMLPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception
    {
        // Reads one UTF-8 string and builds a document from it, the counterpart of writeToStream.
        return new XMLPrimitive(XMLUtilities.createDocument(dis.readUTF8()));
    }

    @Override
	public boolean equals(Object obj)
	{
    	
        if (this == obj)
        {
            return true;
        }
        else if (obj instanceof XMLPrimitive)
        {
        	XMLPrimitive that = (XMLPrimitive)obj;
            // Documents are compared structurally with isEqualNode; two null documents are equal.
            return ((this._xmldoc == null) && (that._xmldoc == null)) || ((this._xmldoc != null) && (this._xmldoc.isEqualNode(that._xmldoc)));
        }
        
        return false;
	}

	@Override
	public int hashCode()
	{
		if(_xmldoc == null)
		{
			return 0;
		}
		else
		{
			// Computed once from the serialized text and reused. For example, a text whose
			// String.hashCode is 5 gives 8054021 ^ 5 = 8054016. If the XOR happens to be 0, the
			// hash is recomputed on every call.
			if(_hash == 0)
			{
				int hash = 8054021;
				hash ^= getStringValue().hashCode();
				_hash = hash;
			}
			return _hash;
		}
	}

	@Override
	public final Object toJSON(SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// The JSON form is the document's outer XML string.
		return XMLUtilities.outerXML(_xmldoc);
	}

	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		Node node = null;
		
		if(_xmldoc != null)
		{
			final Element documentElement = _xmldoc.getDocumentElement();
			if(null != documentElement)
			{
				// The root element is deep-imported into the target element's document and
				// returned unattached. The result is null when there is no document or no root
				// element.
				node = element.getOwnerDocument().importNode(documentElement, true);
			}
		}
		
		return node;
	}

	@Override
	public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// A null document is written as an empty string, which readFromStream will then try to
		// parse.
		dos.writeUTF8(getStringValue());
	}

	@Override
	public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception 
	{
		ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		Document value = getValue();
		// Writes the document's outer XML as a single JSON string value.
		generator.writeString(XMLUtilities.outerXML(value));
	}
}
