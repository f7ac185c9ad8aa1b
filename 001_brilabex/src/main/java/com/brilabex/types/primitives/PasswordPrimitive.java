/*
 * Holds a password as plain text in memory and lets SerializationOptions choose its outgoing form.
 * It can be stripped to an empty string, written as plain text for universal-password options, or
 * else encrypted with the key from SecurityKeys. getValue(options) picks the form for every
 * writer, and convertedPasswordPrimitive picks the matching decoding for every reader. A value
 * written and read with the same options therefore comes back as the original text. When the
 * options request password migration, input is decrypted through SecureShared instead.
 */
package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.security.encryption.SecureBytes;
import com.brilabex.security.encryption.SecureShared;
import com.brilabex.security.encryption.SecurityKeys;
import com.brilabex.types.BaseTypes;

import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class PasswordPrimitive implements IPrimitiveType<PasswordPrimitive, String>, Cloneable
{
	// Starts as "", which encrypts to "" and so serializes as an empty password.
	private String _value = "";

	@BrilabexExtensionApiMethod(since = {6, 6})
	public PasswordPrimitive()
	{
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public PasswordPrimitive(String value)
	{
		setValue(value);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public BaseTypes getBaseType() { return BaseTypes.PASSWORD; }

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getValue() { return _value; }

	// Stripping takes priority over universal mode, so options with both flags yield "". Every
	// writer routes through here, which is also where null options are rejected.
	private final String getValue(SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		String value;

		if(options.mustStripSecrets())
		{
			value = "";
		}
		else if(options.isUniversalPassword())
		{
			value = getStringValue();
		}
		else
		{
			value = getEncryptedValue();
		}

		return value;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getStringValue() { return _value; }

	@BrilabexExtensionApiMethod(since = {6, 6})
	public void setValue(String value) { _value = value; }

	// Always the encrypted form, whatever options a caller later serializes with.
	@BrilabexExtensionApiMethod(since = {6, 6})
	public Object getSerializedValue() throws Exception { return getEncryptedValue(); }

	@BrilabexExtensionApiMethod(since = {6, 6})
	public String getEncryptedValue() throws Exception
	{
		String encryptedValue = "";

		// Null or empty values skip encryption and the key lookup, giving "".
		if(!StringUtilities.isNullOrEmpty(_value))
		{
			encryptedValue = SecureBytes.encode(_value, StandardCharsets.UTF_8, SecurityKeys.getEncryptionKey());
		}

		return encryptedValue;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public static String getDecryptedValue(String encryptedValue) throws Exception
	{
		String decryptedValue = "";

		// Likewise, "" in gives "" out, so a stripped value reads back as an empty password rather
		// than failing decryption.
		if(!StringUtilities.isNullOrEmpty(encryptedValue))
		{
			decryptedValue = SecureBytes.decode(encryptedValue, StandardCharsets.UTF_8, SecurityKeys.getEncryptionKey());
		}

		return decryptedValue;
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public int compareTo(Object value)
	{
		// Compares plain text; the argument must be a String and this value non-null.
		return getValue().compareTo((String) value);
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public int compare(PasswordPrimitive v1, PasswordPrimitive v2)
	{
		return v1.getValue().compareTo(v2.getValue());
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public static PasswordPrimitive convertFromObject(Object data) throws Exception
	{
		return convertFromObject(data, new SerializationOptions());
	}

	public static PasswordPrimitive convertFromObject(Object data, SerializationOptions options) throws Exception
	{
		// Non-String, non-Document objects are read through their toString form; a null data falls
		// to the toString call and throws NullPointerException.
		if(data instanceof String) return convertedPasswordPrimitive((String) data, options);
		else if(data instanceof Document) return convertFromXML(((Document) data).getDocumentElement(), options);
		else return convertedPasswordPrimitive(data.toString(), options);
	}

	private static PasswordPrimitive convertedPasswordPrimitive(String data, SerializationOptions options) throws Exception
	{
		// Null options, and options with neither flag, fall through to decryption with the current
		// key, so the input must be text produced by getEncryptedValue.
		if (null != options && options.needsPasswordMigration())
		{
			String oldDecryptedValue = SecureShared.decrypt(data);
			return new PasswordPrimitive(oldDecryptedValue);
		}
		else if (null != options && options.isUniversalPassword())
		{
			return new PasswordPrimitive(data);
		}
		else
		{
			return new PasswordPrimitive(getDecryptedValue(data));
		}
	}

	public static PasswordPrimitive convertFromXML(Element data, SerializationOptions options) throws Exception
	{
		try
		{
			return convertedPasswordPrimitive(XMLUtilities.getNodeValue(data), options);
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	@BrilabexExtensionApiMethod(since = {6, 6})
	public PasswordPrimitive clone()
	{
		return new PasswordPrimitive(_value);
	}

	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof PasswordPrimitive))
		{
			return false;
		}

		PasswordPrimitive that = (PasswordPrimitive)obj;

		return StringUtilities.areEquivalent(_value, that._value);
	}

	public int hashCode()
	{
		// A null value hashes to 0 without touching encryption.
		if(_value == null) return 0;

		try {
			// hashCode cannot declare checked exceptions, so encryption failures are wrapped in
			// RuntimeException.
			return getEncryptedValue().hashCode();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static PasswordPrimitive readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception
	{
		try
		{
			// The stream carries one UTF-8 string, as written by writeToStream with the same
			// options.
			String data = dis.readUTF8();
			return convertedPasswordPrimitive(data, options);
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	// Serialization
	@Override
	public final Object toJSON(SerializationOptions options) throws Exception
	{
		// Null options are rejected inside getValue(options).
		return getValue(options);
	}

	@Override
	public final Node toXML(Element element, SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(element, "Argument [element] can not be null.");

		String value = getValue(options);

		// A CDATA section keeps characters such as < and & in the encrypted or plain text literal
		// instead of escaping them.
		return element.getOwnerDocument().createCDATASection(value);
	}

	@Override
	public final void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");

		String value = getValue(options);

		// Writes "", plain text or ciphertext depending on the options, so the reader must use
		// matching options.
		dos.writeUTF8(value);
	}

	@Override
	public final void writeToGenerator(JsonGenerator generator, SerializationOptions options) throws Exception
	{
		ArgumentValidator.validateNotNull(generator, "Argument [generator] can not be null.");

		String value = getValue(options);

		generator.writeString(value);
	}
}
