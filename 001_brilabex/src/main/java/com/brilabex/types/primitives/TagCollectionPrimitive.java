/*
 * Holds a tag collection that getValue creates lazily on first use. This uses double-checked
 * locking on a volatile field. getStringValue, equals, hashCode and clone read the field directly,
 * so they still see the unset (null) state. The text form from toString and fromString is used for
 * the serialized value, XML and the stream. JSON uses the collection's own toJSON, and the Jackson
 * output is an array of vocabulary/term objects.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class TagCollectionPrimitive implements IPrimitiveType<TagCollectionPrimitive, TagCollection>, Cloneable {
	// Volatile so that a collection built inside getValue's synchronized block is fully visible to
	// threads that read it without taking the lock.
	private volatile TagCollection _tagCollection;
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	public TagCollectionPrimitive() {
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public TagCollectionPrimitive(TagCollection tagCollection) {
		_tagCollection = tagCollection;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public TagCollection getValue() {
		// The first check skips the lock once a collection exists. Only the creation of the first
		// instance is serialized.
		if(_tagCollection == null) {
			synchronized(this) {
				// Checked again under the lock, because another thread may have created the
				// collection while this one waited. Without this, two threads could each install a
				// different collection.
				if(_tagCollection == null) {
					_tagCollection = new TagCollection();
				}
			}
		}
		return _tagCollection;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public BaseTypes getBaseType(){ 
		return BaseTypes.TAGS; 
	}
	
	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setValue(TagCollection value) {
		_tagCollection = value;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public Object getSerializedValue() {
		// Goes through getStringValue rather than getValue, so an unset instance serializes as
		// null instead of creating an empty collection.
		return getStringValue();
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public int compareTo(Object value) {
		// The argument must be a raw TagCollection. A TagCollectionPrimitive here throws
		// ClassCastException.
		return (getValue().compareTo((TagCollection)value));
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public int compare(TagCollectionPrimitive v1, TagCollectionPrimitive v2) {
		return(v1.getValue().compareTo(v2.getValue()));
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public static TagCollectionPrimitive convertFromObject(Object data) throws Exception {
		return convertFromObject(data, new SerializationOptions());
	}
	
	public static TagCollectionPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
		// Accepts a TagCollection as is, a String or a JSONArray parsed by TagCollection, or a DOM
		// Document via its root element. Any other type goes to generateConversionException. The
		// null return is reached only if that call returns instead of throwing.
		if (data instanceof TagCollection) {
			return new TagCollectionPrimitive((TagCollection)data);
		} else if (data instanceof String) {
			return new TagCollectionPrimitive(TagCollection.fromString((String) data));
		} else if (data instanceof JSONArray) {
			TagCollection tagCollection = TagCollection.fromJSON((JSONArray) data);
			return new TagCollectionPrimitive(tagCollection);
		} else if(data instanceof Document) {
			return convertFromXML(((Document)data).getDocumentElement(), options);
		} else {
			BaseTypes.generateConversionException(data, BaseTypes.TAGS);
			return null;
		}
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public TagCollectionPrimitive clone() {
		// Deep-copies through TagCollection.clone and keeps an unset value unset rather than
		// forcing creation.
		return new TagCollectionPrimitive(_tagCollection != null ? _tagCollection.clone() : null);
	}

	public static TagCollectionPrimitive convertFromXML(Element content, SerializationOptions options) throws Exception {
		return new TagCollectionPrimitive(TagCollection.fromString(XMLUtilities.getNodeValue(content)));
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getStringValue() {
		return _tagCollection != null ? _tagCollection.toString() : null;
	}

	public static TagCollectionPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {		
		return new TagCollectionPrimitive(TagCollection.fromString(dis.readUTF8()));
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof TagCollectionPrimitive) {
			TagCollectionPrimitive that = (TagCollectionPrimitive) obj;
			// Reads the fields directly. Two unset instances are equal, but an unset one and one
			// holding an empty collection are not: null, non-null gives false on both sides of the
			// or.
			return (_tagCollection == null && that._tagCollection == null) || 
				   (_tagCollection != null && _tagCollection.equals(that._tagCollection));
		}
		return false;
	}

	public int hashCode() {
		if (_tagCollection == null) {
			return 0;
		} else {
			return _tagCollection.hashCode();
		}
	}
	
	@Override
	public final Object toJSON(SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		try {
			// getValue creates the collection if unset, so an unset instance produces the JSON of
			// a new empty collection. Any conversion failure is swallowed and replaced by the
			// object JSONUtilities.createJSON builds.
			return getValue().toJSON();
		} catch(Exception eJSONConversion) {
			return JSONUtilities.createJSON();
		}
	}
	
	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// When unset, getStringValue gives null and that null is passed to createTextNode. The
		// node is not attached to the element.
		return element.getOwnerDocument().createTextNode(getStringValue());
	}
	
	@Override
	public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// An unset collection writes the empty text, which readFromStream reads back as an empty
		// collection.
		String value = getStringValue();
		dos.writeUTF8(value != null ? value : "");
	}

	@Override
	public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		generator.writeStartArray();
		// getValue creates the collection if unset, so an unset instance writes an empty array. A
		// single tag with vocabulary V and term T writes
		// [{"vocabulary":"V","vocabularyTerm":"T"}].
		for (TagLink tag : getValue()) {
			generator.writeStartObject();
			generator.writeFieldName("vocabulary");
			generator.writeString(tag.getVocabulary());
			generator.writeFieldName("vocabularyTerm");
			generator.writeString(tag.getVocabularyTerm());
			generator.writeEndObject();
		}
		generator.writeEndArray();
	}
}
