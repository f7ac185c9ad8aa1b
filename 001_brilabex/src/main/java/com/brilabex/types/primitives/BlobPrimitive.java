/*
 * Wraps a byte array as a primitive value. The value is carried as Base64 text in string, JSON and
 * XML form, and as a length-prefixed byte run in binary streams. convertFromObject picks a
 * constructor by the runtime type of its input, and the String constructor turns decode failures
 * into empty content. equals compares the bytes. hashCode caches a CRC32 in _hash, which only
 * setValue resets.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class BlobPrimitive implements IPrimitiveType<BlobPrimitive, byte[]>, Cloneable {
    // Shared zero-length array used as the default content and as the fallback when decoding or
    // writing fails to find bytes; having no elements, it cannot be altered through sharing.
    private static final byte[] EMPTY_CONTENT = new byte[0];
    // Blobs up to this length are read with one allocation; longer ones are read in pieces of this
    // size.
    private static final int READ_CHUNK_SIZE = 8192;
    private byte[] _content = EMPTY_CONTENT;
    // Cached CRC32 of _content, where 0 means not yet computed, so content whose CRC32 is 0 is
    // hashed again on every call.
    private int _hash = 0;

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BlobPrimitive() {
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BlobPrimitive(String encodedData) {
        try {
            // Any exception from decoding is swallowed and leaves the blob empty rather than
            // failing construction.
            this._content = new Base64Decoder(encodedData).processBytes();
        } catch (Exception e) {
            this._content = EMPTY_CONTENT;
        }

    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BlobPrimitive(byte[] bytes) {
        // The array is kept by reference, not copied, so later writes by the caller change this
        // blob; null is accepted and kept.
        this._content = bytes;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BlobPrimitive(ByteArrayInputStream byteStream) {
        // For a ByteArrayInputStream, available() is the exact count of unread bytes, so the array
        // fits what is left and one read fills it.
        this._content = new byte[byteStream.available()];

        try {
            byteStream.read(this._content);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BaseTypes getBaseType() {
        return BaseTypes.BLOB;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public byte[] getValue() {
        return this._content;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setValue(byte[] value) {
        this._content = value;
        // Clears the cached hash so the next hashCode call recomputes it from the new bytes.
        this._hash = 0;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public Object getSerializedValue() {
        return this.getStringValue();
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compareTo(Object value) {
        // Returns -1 for every argument, including an equal blob or this one.
        return -1;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public int compare(BlobPrimitive v1, BlobPrimitive v2) {
        // Orders by length alone; for example, a 3-byte blob sorts before a 5-byte one whatever
        // the bytes, and blobs of equal length compare as 0.
        return Integer.compare(v1.getValue().length, v2.getValue().length);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static BlobPrimitive convertFromObject(Object data) throws Exception {
        return convertFromObject(data, new SerializationOptions());
    }

    public static BlobPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
        // Byte arrays are wrapped without copying, strings are decoded as Base64, and XML
        // documents are read from the root element's text; anything else, null included, goes to
        // generateConversionException.
        if (data instanceof byte[]) {
            return new BlobPrimitive((byte[])data);
        } else if (data instanceof String) {
            return new BlobPrimitive((String)data);
        } else if (data instanceof Document) {
            return convertFromXML(((Document)data).getDocumentElement(), options);
        } else {
            BaseTypes.generateConversionException(data, BaseTypes.BLOB);
            return null;
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getStringValue() {
        // Null content yields null rather than an empty string.
        return this._content != null ? (new Base64Encoder(this._content)).processString() : null;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public BlobPrimitive clone() {
        // Copies the bytes so clone and original never share an array; null content stays null.
        return new BlobPrimitive(this._content != null ? Arrays.copyOf(this._content, this._content.length) : null);
    }

    public static BlobPrimitive convertFromXML(Element content, SerializationOptions options) {
        return new BlobPrimitive(XMLUtilities.getNodeValue(content));
    }

    public static BlobPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
        // The format is a 4-byte length followed by that many bytes, matching writeToStream.
        int byteCount = dis.readInt();
        if (byteCount < 0) {
            throw new IOException("Invalid blob length: " + byteCount);
        }
        if (byteCount <= READ_CHUNK_SIZE) {
            byte[] content = new byte[byteCount];
            dis.readFully(content);
            return new BlobPrimitive(content);
        }
        // Memory grows only as bytes are actually read, not by the declared length up front.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte[] chunk = new byte[READ_CHUNK_SIZE];
        int remaining = byteCount;
        while (remaining > 0) {
            // Shrinks the final piece to fit; for example, 20000 bytes are read as 8192, 8192 and
            // then 3616, leaving remaining at 0.
            if (remaining < chunk.length) {
                chunk = new byte[remaining];
            }
            dis.readFully(chunk);
            buffer.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }
        return new BlobPrimitive(buffer.toByteArray());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof BlobPrimitive) {
            BlobPrimitive that = (BlobPrimitive)obj;
            // Arrays.equals compares element by element and counts two null arrays as equal.
            return Arrays.equals(this._content, that._content);
        } else {
            return false;
        }
    }

    public int hashCode() {
        if (this._content == null) {
            return 0;
        } else {
            // Computed once and then reused; the cast keeps the low 32 bits of the CRC32 value.
            if (this._hash == 0) {
                CRC32 hasher = new CRC32();
                hasher.update(this._content);
                this._hash = (int)hasher.getValue();
            }

            return this._hash;
        }
    }

    public final Object toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        return this.getStringValue();
    }

    public final Node toXML(Element element, SerializationOptions options) {
        ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        return element.getOwnerDocument().createTextNode(this.getStringValue());
    }

    public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        // Null content is written as empty content. The length is written first because
        // readFromStream reads it before the bytes.
        byte[] value = this._content != null ? this._content : EMPTY_CONTENT;
        dos.writeInt(value.length);
        dos.write(value);
    }

    public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        generator.writeString(this.getStringValue());
    }

}
