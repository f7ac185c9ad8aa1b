/*
 * Holds binary content as a byte array and exposes it as a primitive of the IMAGE base type. It
 * converts between raw bytes, Base64 text, XML text nodes, JSON strings and a length-prefixed
 * binary stream. Base64 text is the string form used by getStringValue, getSerializedValue,
 * toJSON, toXML and writeToGenerator, while the stream form carries the raw bytes. Equality
 * compares array contents, and hashCode caches a CRC32 of the content in _hash, which setValue
 * resets. getMimeType names the content type from its leading bytes.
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
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class ImagePrimitive implements IPrimitiveType<ImagePrimitive, byte[]>, Cloneable {
   // A shared zero-length array, used as the default and as the fallback for failed decoding or
   // null content on write; having no elements, it cannot be changed through any reference.
   private static final byte[] EMPTY_CONTENT = new byte[0];
   // May become null through setValue or the byte-array constructor; getStringValue, clone,
   // hashCode and writeToStream each handle null, while getMimeType and compare need it non-null.
   private byte[] _content = EMPTY_CONTENT;
   // Cached CRC32 of the content; 0 means not yet computed
   private int _hash = 0;

   @BrilabexExtensionApiMethod(since = {6, 6})
   public ImagePrimitive() {
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public ImagePrimitive(String encodedImage) {
      try {
         // Any exception from decoding is caught and leaves empty content, so malformed Base64
         // produces an empty image rather than an error.
         this._content = (new Base64Decoder(encodedImage)).processBytes();
      } catch (Exception e) {
         this._content = EMPTY_CONTENT;
      }

   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public String getMimeType() {
      // Content of four bytes or fewer skips every check and gets image/unknown, even though some
      // signatures below test only two or three bytes.
      if (this._content.length > 4) {
         // Each check compares the first two to four bytes with the signature of the type it
         // returns, and the first match wins; the three zip checks differ only in bytes 2 and 3.
         if (this._content[0] == -1 && this._content[1] == -40 && this._content[2] == -1) {
            return "image/jpeg";
         }

         if (this._content[0] == 71 && this._content[1] == 73 && this._content[2] == 70) {
            return "image/gif";
         }

         if (this._content[0] == -119 && this._content[1] == 80 && this._content[2] == 78) {
            return "image/png";
         }

         if (this._content[0] == 66 && this._content[1] == 77) {
            return "image/bmp";
         }

         // Bytes 1 to 3 each accept either of two values.
         if (this._content[0] == 60 && (this._content[1] == 115 || this._content[1] == 83) && (this._content[2] == 118 || this._content[2] == 86) && (this._content[3] == 103 || this._content[3] == 71)) {
            return "image/svg+xml";
         }

         if (this._content[0] == 37 && this._content[1] == 80 && this._content[2] == 68 && this._content[3] == 70) {
            return "application/pdf";
         }

         if (this._content[0] == 80 && this._content[1] == 75 && this._content[2] == 3 && this._content[3] == 4) {
            return "application/zip";
         }

         if (this._content[0] == 80 && this._content[1] == 75 && this._content[2] == 5 && this._content[3] == 6) {
            return "application/zip";
         }

         if (this._content[0] == 80 && this._content[1] == 75 && this._content[2] == 7 && this._content[3] == 8) {
            return "application/zip";
         }
      }

      return "image/unknown";
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public ImagePrimitive(byte[] bytes) {
      // Keeps the caller's array itself rather than a copy, so later changes to that array show
      // through getValue and equals.
      this._content = bytes;
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public ImagePrimitive(ByteArrayInputStream byteStream) {
      // For a ByteArrayInputStream, available() is the count of bytes not yet read, so the array
      // holds exactly what remains of the stream from its current position.
      this._content = new byte[byteStream.available()];

      try {
         byteStream.read(this._content);
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public BaseTypes getBaseType() {
      return BaseTypes.IMAGE;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public byte[] getValue() {
      return this._content;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public void setValue(byte[] value) {
      this._content = value;
      // Resets the cached CRC so that hashCode recomputes it for the new content; changes made
      // inside the array returned by getValue do not reset it.
      this._hash = 0;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public Object getSerializedValue() {
      return this.getStringValue();
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public int compareTo(Object value) {
      // Returns -1 whatever the argument is.
      return -1;
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public int compare(ImagePrimitive v1, ImagePrimitive v2) {
      // Orders by byte length only: 10 bytes against 20 gives a negative result whatever the
      // contents are, and equal lengths compare as 0.
      return Integer.compare(v1.getValue().length, v2.getValue().length);
   }

   @BrilabexExtensionApiMethod(since = {6, 6})
   public static ImagePrimitive convertFromObject(Object data) throws Exception {
      return convertFromObject(data, new SerializationOptions());
   }

   public static ImagePrimitive convertFromObject(Object data, SerializationOptions options) throws Exception {
      // Raw bytes are kept as is, a String is read as Base64 text, and an Element's text is
      // Base64-decoded through convertFromXML; other types go to generateConversionException, and
      // null is returned if that call returns.
      if (data instanceof byte[]) {
         return new ImagePrimitive((byte[])data);
      } else if (data instanceof String) {
         return new ImagePrimitive((String)data);
      } else if (data instanceof Element) {
         return convertFromXML((Element)data, options);
      } else {
         BaseTypes.generateConversionException(data, BaseTypes.IMAGE);
         return null;
      }
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public ImagePrimitive clone() {
      // Copies the bytes so that the clone and the original do not share an array; null content
      // stays null.
      return new ImagePrimitive(this._content != null ? Arrays.copyOf(this._content, this._content.length) : null);
   }

   public static ImagePrimitive convertFromXML(Element content, SerializationOptions options) {
      return new ImagePrimitive(XMLUtilities.getNodeValue(content));
   }

   @Override
   @BrilabexExtensionApiMethod(since = {6, 6})
   public String getStringValue() {
      // Null content gives a null string, not an empty one.
      return this._content != null ? (new Base64Encoder(this._content)).processString() : null;
   }

   public static ImagePrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
      // Expected layout is a 4-byte length followed by that many raw bytes, as written by
      // writeToStream.
      int byteCount = dis.readInt();
      if (byteCount < 0) {
         throw new IOException("Invalid image length: " + byteCount);
      }

      // Grow the buffer as data actually arrives rather than trusting the declared length up front
      byte[] content = new byte[Math.min(byteCount, 65536)];
      int offset = 0;
      // For a declared 200000 bytes, the buffer starts at 65536, doubles to 131072 when full and
      // is then capped at 200000; chunks of 65536, 65536, 65536 and 3392 fill it and end with
      // offset 200000. A length of 0 skips the loop and yields an empty array.
      while (offset < byteCount) {
         if (offset == content.length) {
            // The long multiplication keeps the doubling from overflowing int before it is capped
            // at byteCount.
            content = Arrays.copyOf(content, (int)Math.min(byteCount, content.length * 2L));
         }

         // Each chunk is at most 65536 bytes and never larger than the free space left, so the
         // total read never passes the declared length.
         byte[] chunk = new byte[Math.min(content.length - offset, 65536)];
         dis.readFully(chunk);
         System.arraycopy(chunk, 0, content, offset, chunk.length);
         offset += chunk.length;
      }

      return new ImagePrimitive(content);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj instanceof ImagePrimitive) {
         ImagePrimitive that = (ImagePrimitive)obj;
         // Equal when both arrays are null or when both hold the same bytes in the same order.
         return Arrays.equals(this._content, that._content);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      if (this._content == null) {
         // Null content hashes to 0, which fits equals treating two null contents as equal.
         return 0;
      } else {
         // Content whose CRC is exactly 0 cannot be told apart from "not computed", so it is
         // rehashed on every call, with the same result each time.
         if (this._hash == 0) {
            CRC32 hasher = new CRC32();
            hasher.update(this._content);
            // The CRC arrives as a long and is narrowed to int; equal contents give equal CRCs,
            // which keeps hashCode consistent with equals.
            this._hash = (int)hasher.getValue();
         }

         return this._hash;
      }
   }

   @Override
   public final Object toJSON(SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      return this.getStringValue();
   }

   @Override
   public final Node toXML(Element element, SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      // The Base64 text node is created in the element's document but not attached; convertFromXML
      // reads this text back.
      return element.getOwnerDocument().createTextNode(this.getStringValue());
   }

   @Override
   public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      byte[] value = this._content != null ? this._content : EMPTY_CONTENT;
      // Writes a 4-byte length prefix and then the raw bytes, which is the layout readFromStream
      // expects. Null content is written as empty content.
      dos.writeInt(value.length);
      dos.write(value);
   }

   @Override
   public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception {
      ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");
      ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
      generator.writeString(this.getStringValue());
   }
}
