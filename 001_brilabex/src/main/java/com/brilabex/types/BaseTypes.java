package com.brilabex.types;

import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.GUIDPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.ImagePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.LocationPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.PasswordPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;
import com.brilabex.types.primitives.ThingCodePrimitive;
import com.brilabex.types.primitives.TimespanPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;
import com.brilabex.types.primitives.Vec2Primitive;
import com.brilabex.types.primitives.Vec3Primitive;
import com.brilabex.types.primitives.Vec4Primitive;
import com.brilabex.types.primitives.XMLPrimitive;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * <p>
 * BaseTypes is the enumeration of all base types
 * </p>
 * 
 * <p>
 * Serialized size = 1 byte
 * </p>
 * 
 * 
 */

@BrilabexExtensionApiClass(since = {6,6})
public enum BaseTypes {
	
	// Codes are written to streams as one signed byte and looked up by fromCode, so each must stay
	// unique and unchanged once values have been serialized. Codes 19 and 103 have no constant.
	NOTHING((byte)-1, "Nothing"),
	STRING((byte)0, "String"),
	NUMBER((byte)1, "Number"),
	BOOLEAN((byte)2, "Boolean"),
	DATETIME((byte)3, "DateTime"),
	TIMESPAN((byte)4, "Timespan"),
	INFOTABLE((byte)5, "InfoTable"),
	LOCATION((byte)6, "Location"),
	XML((byte)7, "XML"),
	JSON((byte)8, "JSON"),
	QUERY((byte)9, "Query"),
	IMAGE((byte)10, "Image"),
	HYPERLINK((byte)11, "Hyperlink"),
	IMAGELINK((byte)12, "ImageLink"),
	PASSWORD((byte)13, "Password"),
	HTML((byte)14, "HTML"),
	TEXT((byte)15, "Text"),
	TAGS((byte)16, "Tags"),
	SCHEDULE((byte) 17, "Schedule"),
	VARIANT((byte)18, "Variant"),
	GUID((byte)20, "GUID"),
	BLOB((byte)21, "BLOB"),
	INTEGER((byte)22, "Integer"),
	LONG((byte)23, "Long"),
	
	PROPERTYNAME((byte)50, "PropertyName"),
	SERVICENAME((byte)51, "ServiceName"),
	EVENTNAME((byte)52, "EventName"),
	
	THINGNAME((byte)100, "ThingName"),
	THINGSHAPENAME((byte)101, "ThingShapeName"),
	THINGTEMPLATENAME((byte)102, "ThingTemplateName"),
	DATASHAPENAME((byte)104, "DataShapeName"),
	MASHUPNAME((byte)105, "MashupName"),
	MENUNAME((byte)106, "MenuName"),
	BASETYPENAME((byte)107, "BaseTypeName"),
	USERNAME((byte)108, "UserName"),
	GROUPNAME((byte)109, "GroupName"),
	CATEGORYNAME((byte)110, "CategoryName"),
	STATEDEFINITIONNAME((byte)111, "StateDefinitionName"),
	STYLEDEFINITIONNAME((byte)112, "StyleDefinitionName"),
	MODELTAGVOCABULARYNAME((byte)113, "ModelTagVocabularyName"),
	DATATAGVOCABULARYNAME((byte)114, "DataTagVocabularyName"),
	NETWORKNAME((byte)115, "NetworkName"),
	MEDIAENTITYNAME((byte)116, "MediaEntityName"),
	APPLICATIONKEYNAME((byte)117, "ApplicationKeyName"),
	LOCALIZATIONTABLENAME((byte)118, "LocalizationTableName"),
	ORGANIZATIONNAME((byte)119, "OrganizationName"),
	DASHBOARDNAME((byte)120, "DashboardName"),
	PERSISTENCEPROVIDERPACKAGENAME((byte)121, "PersistenceProviderPackageName"),
	PERSISTENCEPROVIDERNAME((byte)122, "PersistenceProviderName"),
	PROJECTNAME((byte)123, "ProjectName"),
	VEC2((byte)124, "Vec2"),
	VEC3((byte)125, "Vec3"),
	VEC4((byte)126, "Vec4"),
	THINGCODE((byte)127, "ThingCode"),
	NOTIFICATIONCONTENTNAME((byte)-128, "NotificationContentName"),
	NOTIFICATIONDEFINITIONNAME((byte)-127, "NotificationDefinitionName"),
	STYLETHEMENAME((byte)-126, "StyleThemeName");
	
	// One byte on the wire; see the note on the constants about keeping codes unique.
	private byte _code;
	private String _friendlyName;
	
	private static final String CONVERSION_EXCEPTION = "Unable To Convert From ";
	
	
	private BaseTypes(final byte code, final String friendlyName) {
		this._code = code;
		_friendlyName = friendlyName;
	}
	
	/**
	 * Gets the code for this BaseType (Wire size for baseType enum)
	 * @return Code Value
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public byte code() {
		return this._code;
	}
	 
	/**
	 * Gets the friendly name for this BaseType 
	 * @return friendly name
	 */
	 @BrilabexExtensionApiMethod(since = {6,6})
	 public String friendlyName() {
		 return _friendlyName;
	 }
	
	 /**
	  * Converts a code to a BaseType 
	  * @param code
	  * @return BaseType
	  */
	 @BrilabexExtensionApiMethod(since = {6,6})
	 public static BaseTypes fromCode(final byte code) {

		 // Returns the first constant with this code, which is only well defined while codes are
		 // unique. Unknown codes return null rather than throwing.
		 for (final BaseTypes type : BaseTypes.values()) {

			 if (type.code() == code) {

				 return type;
			 }
		 }
		 return null;
	 }
	 
	 /**
	  * Converts a friendly name to a BaseType 
	  * @param friendlyName
	  * @return BaseType
	  */
	 @BrilabexExtensionApiMethod(since = {6,6})
	 public static BaseTypes fromFriendlyName(final String friendlyName) {

		 for (final BaseTypes type : BaseTypes.values()) {

			 // The match ignores case, so "datetime" finds DATETIME. A null name matches nothing
			 // and returns null.
			 if (type.friendlyName().equalsIgnoreCase(friendlyName)) {

				 return type;
			 }
		 }
		 return null;
	 }
	 
	 /**
	  * Returns an ArrayList containing the name of all available base types
	  * @return
	  */
	 @BrilabexExtensionApiMethod(since = {6,6})
	 public static ArrayList<String> GetBaseTypeList() {
	
		 // Holds enum names such as "DATETIME", not friendly names such as "DateTime", in
		 // declaration order. A new list is built on each call, so callers may modify it.
		 ArrayList<String> alBaseTypes = new ArrayList<String>();
	
		 for(final BaseTypes baseType : BaseTypes.values()) {
			 alBaseTypes.add(baseType.name()); 
		 }
		 
		 return alBaseTypes;
	 }
	 
	 /**
	  * Returns an ArrayList containing the name of base types that can be used in style property definitions
	  * @return
	  */
	 public static ArrayList<String> GetPropertyDefinitionBaseTypeList() {
		 // A new mutable list is built on each call. It holds enum names, not friendly names.
		 ArrayList<String> alBaseTypes = 
				 new ArrayList<String>(Arrays.asList(
						 STRING.name(),
						 PASSWORD.name(),
						 NUMBER.name(),
						 INTEGER.name(),
						 LONG.name(),
						 BOOLEAN.name(),
						 DATETIME.name(),
						 INFOTABLE.name(),
						 LOCATION.name(),
						 IMAGE.name(),
						 XML.name(),
						 JSON.name(),
						 QUERY.name(),
						 THINGNAME.name(),
						 USERNAME.name(),
						 GROUPNAME.name(),
						 HYPERLINK.name(),
						 IMAGELINK.name(),
						 MASHUPNAME.name(),
						 MENUNAME.name(),
						 DASHBOARDNAME.name(),
						 HTML.name(),
						 TEXT.name(),
						 GUID.name(),
						 BLOB.name(),
						 VEC2.name(),
						 VEC3.name(),
						 VEC4.name(),
						 THINGCODE.name(),
						 NOTIFICATIONCONTENTNAME.name(),
						 NOTIFICATIONDEFINITIONNAME.name(),
						 STYLETHEMENAME.name()
						 ));
		 return alBaseTypes;
	 }
	 
	 /**
	  * Returns an ArrayList containing the name of base types that can be used in data shape definitions
	  * @return
	  */
	 public static ArrayList<String> GetFieldDefinitionBaseTypeList() {
		 ArrayList<String> alBaseTypes = 
				 new ArrayList<String>(Arrays.asList(
						 STRING.name(),
						 PASSWORD.name(),
						 NUMBER.name(),
						 INTEGER.name(),
						 LONG.name(),
						 BOOLEAN.name(),
						 DATETIME.name(),
						 INFOTABLE.name(),
						 LOCATION.name(),
						 IMAGE.name(),
						 XML.name(),
						 JSON.name(),
						 QUERY.name(),
						 THINGNAME.name(),
						 USERNAME.name(),
						 GROUPNAME.name(),
						 THINGSHAPENAME.name(),
						 DATASHAPENAME.name(),
						 THINGTEMPLATENAME.name(),
						 HYPERLINK.name(),
						 IMAGELINK.name(),
						 MASHUPNAME.name(),
						 MENUNAME.name(),
						 DASHBOARDNAME.name(),
						 HTML.name(),
						 BASETYPENAME.name(),
						 TEXT.name(),
						 GUID.name(),
						 BLOB.name(),
						 SCHEDULE.name(),
						 TAGS.name(),
						 VEC2.name(),
						 VEC3.name(),
						 VEC4.name(),
						 THINGCODE.name(),
						 NOTIFICATIONCONTENTNAME.name(),
						 NOTIFICATIONDEFINITIONNAME.name(),
						 STYLETHEMENAME.name()
						 ));
		 return alBaseTypes;
	 }
	 
	 /**
	  * Returns an ArrayList containing the name of base types that can be used in service parameter definitions
	  * @return
	  */
	 public static ArrayList<String> GetParameterDefinitionBaseTypeList() {
		 ArrayList<String> alBaseTypes = 
				 new ArrayList<String>(Arrays.asList(
						 STRING.name(),
						 NUMBER.name(),
						 INTEGER.name(),
						 LONG.name(),
						 BOOLEAN.name(),
						 DATETIME.name(),
						 INFOTABLE.name(),
						 LOCATION.name(),
						 IMAGE.name(),
						 XML.name(),
						 JSON.name(),
						 QUERY.name(),
						 THINGNAME.name(),
						 USERNAME.name(),
						 GROUPNAME.name(),
						 PERSISTENCEPROVIDERNAME.name(),
						 THINGSHAPENAME.name(),
						 DATASHAPENAME.name(),
						 THINGTEMPLATENAME.name(),
						 HYPERLINK.name(),
						 IMAGELINK.name(),
						 MASHUPNAME.name(),
						 MENUNAME.name(),
						 DASHBOARDNAME.name(),
						 HTML.name(),
						 BASETYPENAME.name(),
						 TEXT.name(),
						 GUID.name(),
						 BLOB.name(),
						 TAGS.name(),
						 VEC2.name(),
						 VEC3.name(),
						 VEC4.name(),
						 THINGCODE.name(),
						 NOTIFICATIONCONTENTNAME.name(),
						 NOTIFICATIONDEFINITIONNAME.name(),
						 STYLETHEMENAME.name()
						 ));
		 return alBaseTypes;
	 }

	 /**
	  * Returns an ArrayList containing the name of base types that can be used to define service result type
	  * @return
	  */
	 public static ArrayList<String> GetResultTypeBaseTypeList() {
		 ArrayList<String> alBaseTypes = 
				 new ArrayList<String>(Arrays.asList(
						 STRING.name(),
						 NUMBER.name(),
						 INTEGER.name(),
						 LONG.name(),
						 BOOLEAN.name(),
						 DATETIME.name(),
						 INFOTABLE.name(),
						 LOCATION.name(),
						 IMAGE.name(),
						 XML.name(),
						 JSON.name(),
						 QUERY.name(),
						 THINGNAME.name(),
						 USERNAME.name(),
						 GROUPNAME.name(),
						 THINGSHAPENAME.name(),
						 DATASHAPENAME.name(),
						 THINGTEMPLATENAME.name(),
						 HYPERLINK.name(),
						 IMAGELINK.name(),
						 MASHUPNAME.name(),
						 MENUNAME.name(),
						 DASHBOARDNAME.name(),
						 HTML.name(),
						 BASETYPENAME.name(),
						 TEXT.name(),
						 GUID.name(),
						 BLOB.name(),
						 TAGS.name(),
						 NOTHING.name(),
						 VEC2.name(),
						 VEC3.name(),
						 VEC4.name(),
						 THINGCODE.name(),
						 NOTIFICATIONCONTENTNAME.name(),
						 NOTIFICATIONDEFINITIONNAME.name(),
						 STYLETHEMENAME.name()
						 ));
		 return alBaseTypes;
	 }
	 
	 /**
	  * Returns the capitalized enum name of the supplied baseType
	  * @return
	  */
	 public static String getCapitalizedName(BaseTypes baseType) {
	        return StringUtilities.toCapitalized(baseType.name());
	    }
	 
	 /**
	  * Determines if baseType is a Linktype - IMAGELINK or HYPERLINK
	  * @param type
	  * @return boolean
	  */
	 @BrilabexExtensionApiMethod(since = {6,6})
	public static boolean isLinkType(BaseTypes type) {
		return (type == BaseTypes.HYPERLINK || type == BaseTypes.IMAGELINK);
	}
	 
	 /**
	  * loosely translates the JDBC type its closest BaseType equivalent
	  * @param  jdbcType
	  * @return BaseType
	  */
	 @BrilabexExtensionApiMethod(since = {6,6})
	public static BaseTypes JDBCTypeToBaseType(int jdbcType) {
		  /*
		   * Standard JDBC Types (from java.sql.Types)
		   * ------------------
		   * Bit			-7
		   * TinyInt		-6
		   * SmallInt		5
		   * Integer		4
		   * BigInt		-5
		   * Float			6
		   * Real			7
		   * Double			8
		   * Numeric		2
		   * Decimal		3
		   * Char			1
		   * Varchar		12
		   * LongVarChar	-1
		   * Date			91
		   * Time			92
		   * Timestamp		93
		   * Binary			-2
		   * VarBinary		-3
		   * LongVarBinary	-4
		   * Null			0
		   * Other			1111
		   */
		  switch (jdbcType){
		   	case Types.BOOLEAN:
		   	case Types.BIT:
		   		return BaseTypes.BOOLEAN;
		   	case Types.DATE:
		   	case Types.TIME:
		   	case Types.TIMESTAMP:
		   		return BaseTypes.DATETIME;
		   	
		   	case Types.DECIMAL:
		   	case Types.DOUBLE:
		   	case Types.FLOAT:
		   	case Types.NUMERIC:
		   	case Types.REAL:
		   		return BaseTypes.NUMBER;
		   	case Types.INTEGER:
		   	case Types.SMALLINT:
		   	case Types.TINYINT:
		   		return BaseTypes.INTEGER;
		   	// BIGINT needs 64 bits, so it maps to LONG. The smaller integer kinds above fit in
		   	// INTEGER.
		   	case Types.BIGINT:
		   		return BaseTypes.LONG;
		   	case Types.CHAR:
		   	case Types.LONGVARCHAR:
		   	case Types.VARCHAR:
		   	// Every unlisted JDBC type, including BINARY, NULL and OTHER, falls back to STRING.
		   	default:
	   		 	return BaseTypes.STRING;
		  }
	}
	
	public static String getSQLTypeName(BaseTypes baseType) {
		switch (baseType) {
		case NUMBER:
			return "double";
		case INTEGER:
			return "int";
		case LONG:
			return "bigint";
		case BOOLEAN:
			return "boolean";
		case DATETIME:
			return "timestamp";
		case IMAGE:
		case BLOB:
		case INFOTABLE:
		case VARIANT:
			return "blob";
		case QUERY:
		case JSON:
		case XML:
			return "text";
		// TIMESPAN, GUID, PASSWORD, TAGS, the link types and the name types all map to varchar.
		default:
			return "varchar";
		}

	}

	/**
	 * Return a default value in a primitive given the base type
	 *
	 * @param coreTypeID	BaseTypes id
	 * @return IPrimitiveType reference
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static IPrimitiveType GetDefault(BaseTypes coreTypeID)
	{
		// The switch on a null type throws a NullPointerException rather than reaching the
		// default.
		switch(coreTypeID)
		{
			case STRING:
			{
				return new StringPrimitive();
			}
			case NUMBER:
			{
				return new NumberPrimitive(0.0);
			}
			case INTEGER:
			{
				return new IntegerPrimitive(0);
			}
			case LONG:
			{
				return new LongPrimitive(0L);
			}
			case BOOLEAN:
			{
				return new BooleanPrimitive(false);
			}
			case DATETIME:
			{
				return new DatetimePrimitive();
			}
			case IMAGE:
			{
				return new ImagePrimitive();
			}
			case BLOB:
			{
				return new BlobPrimitive();
			}
			case INFOTABLE:
			{
				return new InfoTablePrimitive();
			}
			case VARIANT:
			{
				return new VariantPrimitive();
			}
			// QUERY and JSON share JSONPrimitive here, just as they do in conversion and stream
			// reading, so a QUERY default has a JSON base type.
			case QUERY:
			case JSON:
			{
				return new JSONPrimitive();
			}
			case TAGS:
			{
				return new TagCollectionPrimitive();
			}
			case TIMESPAN:
			{
				return new TimespanPrimitive();
			}
			case LOCATION:
			{
				return new LocationPrimitive();
			}
			case XML:
			{
				return new XMLPrimitive();
			}
			case PASSWORD:
			{
				return new PasswordPrimitive();
			}
			case GUID:
			{
				// GUID takes its default from a factory method rather than an empty constructor
				// like the other cases.
				return GUIDPrimitive.getNewGUID();
			}
			case VEC2:
			{
				return new Vec2Primitive();
			}
			case VEC3:
			{
				return new Vec3Primitive();
			}
			case VEC4:
			{
				return new Vec4Primitive();
			}
			case THINGCODE:
			{
				return new ThingCodePrimitive();
			}
			case HYPERLINK:
			case IMAGELINK:
			case HTML:
			case TEXT:
			case NOTIFICATIONCONTENTNAME:
			case NOTIFICATIONDEFINITIONNAME:
			case PERSISTENCEPROVIDERNAME:
			// Every unlisted type, including NOTHING, SCHEDULE and the entity-name types, defaults
			// to an empty StringPrimitive. A null argument makes the switch throw a
			// NullPointerException.
			default:
			{
				return new StringPrimitive();
			}
		}
	}
	
	/**
	 * Get a name for the given base type in an alert.
	 *
	 * @param coreTypeID	BaseTypes id
	 * @return String of the name
	 */
	public static String GetAlertTypeName(BaseTypes coreTypeID)
	{
		switch(coreTypeID)
		{
			case NUMBER:
			case INTEGER:
			case LONG:
			case BOOLEAN:
			case DATETIME:
			case INFOTABLE:
			case LOCATION:
			case VEC2:
			case VEC3:
			case VEC4:
			case THINGCODE:
			{
				return coreTypeID.friendlyName();
			}
			case STRING:
			case TEXT:
			case JSON:
			case QUERY:
			case XML:
			case IMAGE:
			case HTML:
			case PASSWORD:
			case THINGNAME:
			case USERNAME:
			case GUID:
				// The labels above take the same path as the default; any type not listed first is
				// reported as String.
				default:
			{
				return STRING.friendlyName();
			}
		}
	}
	
	/**
	 * Get a name for the given base type in a value stream/
	 *
	 * @param coreTypeID	BaseTypes id
	 * @return String of the name
	 */
	public static String GetValueStreamTypeName(BaseTypes coreTypeID)
	{
		switch(coreTypeID)
		{
			case NUMBER:
			case INTEGER:
			case LONG:
			case BOOLEAN:
			case DATETIME:
			// IMAGE keeps its own name in a value stream but is reported as String in alerts by
			// GetAlertTypeName, so the two mappings must not be merged.
			case IMAGE:
			case INFOTABLE:
			case LOCATION:
			case VEC2:
			case VEC3:
			case VEC4:
			case THINGCODE:
			{
				return coreTypeID.friendlyName();
			}
			case STRING:
			case TEXT:
			case JSON:
			case QUERY:
			case XML:
			case HTML:
			case PASSWORD:
			case THINGNAME:
			case USERNAME:
			case GUID:
                default:
			{
				return STRING.friendlyName();
			}
		}
	}
	
	/**
	 * Tests the value of a primitive and attempts to determine if that value would be determined to be TRUE
	 * @param value	IPrimitive to test
	 * @return	boolean indicating if the value would be considered true
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean isTrue(IPrimitiveType value) {

		// Any exception is reported as false. That includes a null value, a primitive whose class
		// does not match its base type, and a null inner value.
		try {
			switch(value.getBaseType()) {
			case NUMBER:
				// NaN is false even though NaN != 0 holds, so it is excluded explicitly. For
				// example, 0.0 and NaN give false, and -0.5 gives true.
				return !((NumberPrimitive)value).getValue().isNaN() && (((NumberPrimitive)value).getValue().doubleValue() != 0);
			case INTEGER:
				return ((IntegerPrimitive)value).getValue().intValue() != 0;
			case LONG:
				return ((LongPrimitive)value).getValue().longValue() != 0;
			case BOOLEAN:
				return ((BooleanPrimitive)value).getValue();
			case DATETIME:
				// Exactly the epoch instant (0 ms) counts as false; every other date is true.
				return ((DatetimePrimitive)value).getValue().getMillis() != 0;
			case IMAGE:
				return ((ImagePrimitive)value).getValue().length > 0;
			case INFOTABLE:
				return ((InfoTablePrimitive)value).getValue().getRowCount() > 0;
			case VARIANT:
				return ((VariantPrimitive)value).getValue() != null;
			case QUERY:
			case JSON:
				return ((JSONPrimitive)value).getValue().length() > 0;
			case XML:
				return ((XMLPrimitive)value).getValue().getDocumentElement() != null;
			case TAGS:
				return ((TagCollectionPrimitive)value).getValue().size() > 0;
			case TIMESPAN:
				// A timespan is always false, whatever its length.
				return false;
			case LOCATION:
				return !((LocationPrimitive)value).getValue().isDefaultValue();
			case BLOB:
				return ((BlobPrimitive)value).getValue().length > 0;
			case PASSWORD:
				return ((PasswordPrimitive)value).getValue() != null && ((PasswordPrimitive)value).getValue().length() > 0;
			case GUID:
				return ((GUIDPrimitive)value).getValue() != null && ((GUIDPrimitive)value).getValue().length() > 0;
			case VEC2:
				return !((Vec2Primitive)value).getValue().isDefaultValue();
			case VEC3:
				return !((Vec3Primitive)value).getValue().isDefaultValue();
			case VEC4:
				return !((Vec4Primitive)value).getValue().isDefaultValue();
			case THINGCODE:
				return !((ThingCodePrimitive)value).getValue().isDefaultValue();
			case STRING:
			case HTML:
			case TEXT:
			case HYPERLINK:
			case IMAGELINK:
			// The default casts to StringPrimitive, so any type reaching it whose primitive is a
			// different class ends in the catch and yields false.
			default:
				return ((StringPrimitive)value).getValue() != null && ((StringPrimitive)value).getValue().length() > 0;
			}
		}
		catch (Exception eParse) {
			return false;
		}
	}

	/**
	 * Generic method to convert an base object to class that can represent the same value in the system. Intended to convert local
	 * objects to a system object that might be stored in metadata, transferred in an infotable, etc.
	 * 
	 * @param data Local object to be converted.
	 * @param coreTypeID Base type to use as the conversion target.
	 * @return Type safe representation of the data
	 * @throws Exception If unable to properly convert or coreTypeID is not a valid type.
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static Object ConvertToObject(Object data, BaseTypes coreTypeID) throws Exception {

		// short-circuit non-data
		if (data == null) {
			return null;
		}
		// Returns the unwrapped value, not the primitive, so a successful conversion to a null
		// value and null input both return null.
		final IPrimitiveType value = ConvertToPrimitive(data, coreTypeID);
		if (value != null) {
			return value.getValue();
		}
		return null;
	}

	/**
	 * Determines if a baseType is treated as a String.
	 *
	 * @param baseType
	 * @return
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean isStringBaseType(BaseTypes baseType) {
		switch (baseType) {
		case NUMBER:
		case INTEGER:
		case LONG:
		case BOOLEAN:
		case DATETIME:
		case IMAGE:
		case BLOB:
		case INFOTABLE:
		case VARIANT:
		case QUERY:
		case JSON:
		case XML:
		case TAGS:
		case TIMESPAN:
		case LOCATION:
		case PASSWORD:
		case GUID:
		case VEC3:
		case VEC2:
		case VEC4:
		case THINGCODE:
			return false;
		case STRING:
		case TEXT:
		case HTML:
		case HYPERLINK:
		case IMAGELINK:
		// The default makes every unlisted type string-like, including NOTHING, SCHEDULE and all
		// the entity-name types. areCompatible depends on this.
		default:
			return true;
		}
	}


	/**
	 * Determines if a baseType is treated as a Numeric Data Type.
	 *
	 * @param baseType
	 * @return
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean isNumericBaseType(BaseTypes baseType) {
		switch (baseType) {
			case NUMBER:
			case INTEGER:
			case LONG:
			// BOOLEAN counts as numeric here even though it is not numeric in getSQLTypeName or
			// JDBCTypeToBaseType.
			case BOOLEAN:
				return true;

			case STRING:
			case TEXT:
			case HTML:
			case HYPERLINK:
			case IMAGELINK:
			default:
				return false;
		}
	}
	/**
	 * Derives a boolean value for whether a and b might reasonably represent the same data.<br>
	 * Tests to see if the two types might be the same or represent an equivalent string type.
	 * 
	 * @param t1 Basetype to test
	 * @param t2 Basetype to test
	 * @return boolean
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean areCompatible(BaseTypes t1, BaseTypes t2) {

		// Same -> compatible
		if (t1 == t2) {
			return true;
		}
		// Every type that isStringBaseType maps to true is compatible with every other one. For
		// example, THINGNAME with STRING gives true, and so do NOTHING with TEXT and SCHEDULE with
		// USERNAME.
		if (isStringBaseType(t1) && isStringBaseType(t2)) {
			return true;
		}
		return false;
	}

	/**
	 * Takes an object and converts it into the Base Type passed in.<br/>
	 * If it is impossible to stuff the value into the proposed base type without loss, the conversion will fail.<br/>
	 * If the object passed is an IPrimitiveType of the requested base type, will return this object.<br/>
	 * 
	 * @param data Object to convert into a primitive
	 * @param coreTypeID Base type to convert to
	 * @return IPrimitiveType
	 * @throws Exception If unable to convert or coreTypeID is not a valid BaseType
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static IPrimitiveType ConvertToPrimitive(Object data, BaseTypes coreTypeID) throws Exception {
		// Each call builds a fresh SerializationOptions with its default settings.
		return ConvertToPrimitive(data,coreTypeID,new SerializationOptions());
    }
	/**
	 * Takes an object and converts it into the Base Type passed in.<br/>
	 * If it is impossible to stuff the value into the proposed base type without loss, the conversion will fail.<br/>
	 * If the object passed is an IPrimitiveType of the requested base type, will return this object.<br/>
	 * 
	 * @param data Object to convert into a primitive
	 * @param coreTypeID Base type to convert to
	 * @param options reading options (for example, to enforce certain max lengths)
	 * @return IPrimitiveType
	 * @throws Exception If unable to convert or coreTypeID is not a valid BaseType
	 */
	public static IPrimitiveType ConvertToPrimitive(Object data, BaseTypes coreTypeID, SerializationOptions options) throws Exception {

		// short-circuit non-data
		if (data == null) {
			// Null data returns null before the target type or options are looked at, so a null
			// target type is not detected on this path.
			return null;
		}
		// The unwrapping below goes at most two levels deep: a primitive whose value is itself a
		// primitive is opened once more, and anything nested deeper reaches the converters still
		// wrapped.
		if (data instanceof IPrimitiveType) {

			// short-circuit same data type
			if (((IPrimitiveType)data).getBaseType() == coreTypeID) {
				// The caller gets back the very instance passed in, not a copy, so changes to the
				// result also change the input.
				return (IPrimitiveType)data;
			}

			// Strip out any double-encapsulated primitives
			data = ((IPrimitiveType)data).getValue();
			if (data instanceof IPrimitiveType) {
				if (((IPrimitiveType)data).getBaseType() == coreTypeID) {
					return (IPrimitiveType)data;
				}
				data = ((IPrimitiveType)data).getValue();
			}
		}

		// Having dealt with any previous primitive instance, try to create a primitive of the proper type
		try {
			switch(coreTypeID) {
			case STRING:
				return StringPrimitive.convertFromObject(data, options);
			case NUMBER:
				return NumberPrimitive.convertFromObject(data, options);
			case INTEGER:
				return IntegerPrimitive.convertFromObject(data, options);
			case LONG:
				return LongPrimitive.convertFromObject(data, options);
			case BOOLEAN:
				return BooleanPrimitive.convertFromObject(data, options);
			case DATETIME:
				return DatetimePrimitive.convertFromObject(data, options);
			case IMAGE:
				return ImagePrimitive.convertFromObject(data, options);
			case BLOB:
				return BlobPrimitive.convertFromObject(data, options);
			case INFOTABLE:
				return InfoTablePrimitive.convertFromObject(data, options);
			case VARIANT:
				return VariantPrimitive.convertFromObject(data, options);
			case TAGS:
				return TagCollectionPrimitive.convertFromObject(data, options);
			case QUERY:
			case JSON:
				return JSONPrimitive.convertFromObject(data, options);
			case TIMESPAN:
				return TimespanPrimitive.convertFromObject(data, options);
			case LOCATION:
				return LocationPrimitive.convertFromObject(data, options);
			case PASSWORD:
				return PasswordPrimitive.convertFromObject(data, options);
			case GUID:
				return GUIDPrimitive.convertFromObject(data, options);
			case XML:
				return XMLPrimitive.convertFromObject(data, options);
			case VEC2:
				return Vec2Primitive.convertFromObject(data, options);
			case VEC3:
				return Vec3Primitive.convertFromObject(data, options);
			case VEC4:
				return Vec4Primitive.convertFromObject(data, options);
			case THINGCODE:
				return ThingCodePrimitive.convertFromObject(data, options);
			case HYPERLINK:
			case IMAGELINK:
			case HTML:
			case TEXT:
			// Unlisted types, including NOTHING, SCHEDULE and all the entity-name types, are
			// converted as plain strings.
			default:
				return StringPrimitive.convertFromObject(data, options);
			}
		}
		catch (final Exception eParse) {
			// generateConversionException always throws, so a failed conversion never reaches the
			// return below; the caller gets the conversion message and the original cause is
			// dropped.
			generateConversionException(data, coreTypeID);
		}
		return null;
	}

	/**
	 * Takes an enhanced datastream and returns a primitive of the specified type.<br>
	 * This method will consume the first byte to get the base type of what to produce, all following bytes will represent the primitive's value as it would be serialized
	 * 
	 * @param dis EnhancedDataInputStream
	 * @return IPrimitiveType as indicated by the value of the first byte
	 * @throws Exception
	 */
	@Deprecated
	public static IPrimitiveType ReadPrimitiveFromStream(EnhancedDataInputStream dis) throws Exception {
		return ReadPrimitiveFromStream(dis,new SerializationOptions());
	}
	/**
	 * Takes an enhanced datastream and returns a primitive of the specified type.<br>
	 * This method will consume the first byte to get the base type of what to produce, all following bytes will represent the primitive's value as it would be serialized
	 * 
	 * @param dis EnhancedDataInputStream
	 * @return IPrimitiveType as indicated by the value of the first byte
	 * @throws Exception
	 */
	public static IPrimitiveType ReadPrimitiveFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {

		try {

			// The first byte is the type code written by WritePrimitiveToStream; the remaining
			// bytes are read by the matching primitive and must follow its own layout.
			final byte baseTypeCode = dis.readByte();
			// Codes with no constant (19 or 103, for example) come back as null, and switching on
			// null throws a NullPointerException that the catch below turns into the "Unable to
			// read" exception.
			final BaseTypes baseType = BaseTypes.fromCode(baseTypeCode);

			switch(baseType) {

			case STRING:
				return StringPrimitive.readFromStream(dis, options);
			case NUMBER:
				return NumberPrimitive.readFromStream(dis, options);
			case INTEGER:
				return IntegerPrimitive.readFromStream(dis, options);
			case LONG:
				return LongPrimitive.readFromStream(dis, options);
			case BOOLEAN:
				return BooleanPrimitive.readFromStream(dis, options);
			case DATETIME:
				return DatetimePrimitive.readFromStream(dis, options);
			case IMAGE:
				return ImagePrimitive.readFromStream(dis, options);
			case BLOB:
				return BlobPrimitive.readFromStream(dis, options);
			case INFOTABLE:
				return InfoTablePrimitive.readFromStream(dis, options);
			case VARIANT:
				return VariantPrimitive.readFromStream(dis, options);
			case TAGS:
				return TagCollectionPrimitive.readFromStream(dis, options);
			case QUERY:
			case JSON:
				return JSONPrimitive.readFromStream(dis, options);
			case TIMESPAN:
				return TimespanPrimitive.readFromStream(dis, options);
			case LOCATION:
				return LocationPrimitive.readFromStream(dis, options);
			case PASSWORD:
				return PasswordPrimitive.readFromStream(dis, options);
			case GUID:
				return GUIDPrimitive.readFromStream(dis, options);
			case XML:
				return XMLPrimitive.readFromStream(dis, options);
			case VEC2:
				return Vec2Primitive.readFromStream(dis, options);
			case VEC3:
				return Vec3Primitive.readFromStream(dis, options);
			case VEC4:
				return Vec4Primitive.readFromStream(dis, options);
			case THINGCODE:
				return ThingCodePrimitive.readFromStream(dis, options);
			// NOTHING consumes only the type byte and yields null, so a caller cannot tell a
			// NOTHING value from a missing one by the return value alone.
			case NOTHING:
				return null;
			case HYPERLINK:
			case IMAGELINK:
			case HTML:
			case TEXT:
			default:
				return StringPrimitive.readFromStream(dis, options);
			}
		} catch (final Exception eParse) {
			// Any failure, including an unknown type code, is rethrown as a plain Exception
			// carrying only the original message, so callers see the same exception type for
			// truncated input and for unknown codes.
			throw new Exception("Unable to read primitive value from stream : " + eParse.getMessage());
		}
	}
	
	/**
	 * Takes a primitive and outputs it to a stream as a byte, defining what that primitive should be converted to as well as its value.
	 * The write operation is delegated to the primitive passed.
	 * @param dos EnhancedDataOutputStream
	 * @param value IPrimitiveType
	 * @throws Exception if dos, value or options are null
	 */
	public static final void WritePrimitiveToStream(EnhancedDataOutputStream dos, IPrimitiveType<?, ?> value, SerializationOptions options) throws Exception {
		// Validate arguments
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(value, "Argument [value] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// The type code must come before the value because ReadPrimitiveFromStream picks the
		// reader from that first byte; reordering these two writes breaks every reader.
		dos.writeByte(value.getBaseType().code());
		value.writeToStream(dos, options);
	}

	/**
	 * Entry point for converting the values in an an XML object to a primitive
	 * 
	 * @param data	Element to use for conversion
	 * @param coreTypeID	BaseType for what will become the primitive value
	 * @return IPrimitive
	 * @throws Exception if cannot be converted
	 */
	public static IPrimitiveType ConvertXMLToPrimitive(Element data, BaseTypes coreTypeID, SerializationOptions options) throws Exception {
		try
		{
			switch(coreTypeID)
			{
				case STRING:
				{
					return StringPrimitive.convertFromXML(data, options);
				}
				case NUMBER:
				{
					return NumberPrimitive.convertFromXML(data, options);
				}
				case INTEGER:
				{
					return IntegerPrimitive.convertFromXML(data, options);
				}
				case LONG:
				{
					return LongPrimitive.convertFromXML(data, options);
				}
				case BOOLEAN:
				{
					return BooleanPrimitive.convertFromXML(data, options);
				}
				case DATETIME:
				{
					return DatetimePrimitive.convertFromXML(data, options);
				}
				case IMAGE:
				{
					return ImagePrimitive.convertFromXML(data, options);
				}
				case BLOB:
				{
					return BlobPrimitive.convertFromXML(data, options);
				}
				case INFOTABLE:
				{
					return InfoTablePrimitive.convertFromXML(data, options);
				}
				case VARIANT:
				{
					return VariantPrimitive.convertFromXML(data, options);
				}
				case TAGS:
				{
					return TagCollectionPrimitive.convertFromXML(data, options);
				}
				case QUERY:
				case JSON:
				{
					return JSONPrimitive.convertFromXML(data, options);
				}
				case TIMESPAN:
				{
					return TimespanPrimitive.convertFromXML(data, options);
				}
				case LOCATION:
				{
					return LocationPrimitive.convertFromXML(data, options);
				}
				case PASSWORD:
				{
					return PasswordPrimitive.convertFromXML(data, options);
				}
				case GUID:
				{
					return GUIDPrimitive.convertFromXML(data, options);
				}
				case XML:
				{
					return XMLPrimitive.convertFromXML(data, options);
				}
				case VEC2:
				{
					return Vec2Primitive.convertFromXML(data, options);
				}
				case VEC3:
				{
					return Vec3Primitive.convertFromXML(data, options);
				}
				case VEC4:
				{
					return Vec4Primitive.convertFromXML(data, options);
				}
				case THINGCODE:
				{
					return ThingCodePrimitive.convertFromXML(data, options);
				}
				case HYPERLINK:
				case IMAGELINK:
				case HTML:
				case TEXT:
				default:
				{
					return StringPrimitive.convertFromXML(data, options);
				}
			}
		}
		catch (final Exception eParse) {
			// generateConversionException always throws, so the return below is never reached from
			// this catch.
			generateConversionException(data, coreTypeID);
		}
		return null;
	}
	
	/**
	 * Takes a byte array and returns a primitive of the specified type.<br>
	 * This method will consume the first byte to get the base type of what to produce, all following bytes will represent the primitive's value as it would be serialized
	 * 
	 * @param bytes serialized primitive
	 * @return IPrimitiveType as indicated by the value of the first byte
	 * @throws Exception
	 */
	@Deprecated
	public static IPrimitiveType ReadPrimitiveFromByteArray(byte[] bytes) throws Exception {
		return ReadPrimitiveFromByteArray(bytes,new SerializationOptions());
	}
	/**
	 * Takes a byte array and returns a primitive of the specified type.<br>
	 * This method will consume the first byte to get the base type of what to produce, all following bytes will represent the primitive's value as it would be serialized
	 * 
	 * @param bytes serialized primitive
	 * @return IPrimitiveType as indicated by the value of the first byte
	 * @throws Exception
	 */
	public static IPrimitiveType ReadPrimitiveFromByteArray(byte[] bytes, SerializationOptions options) throws Exception {
		try {
			// Only the first serialized primitive is read; any trailing bytes in the array are
			// ignored.
			try (EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(bytes))){
				return ReadPrimitiveFromStream(dis,options);
			}
		} catch (final Exception eParse) {
			throw new Exception("Unable to read primitive value from stream : " + eParse.getMessage());
		}
		
	}
	
	/**
	 * Takes a primitive and converts it in to a byte array, defining what that primitive should be converted to as well as its value.
	 * The write operation is delegated to the primitive passed.
	 * @param value IPrimitiveType
	 * @throws Exception if value or options are null
	 */
	public static final byte[] WritePrimitiveToByteArray(IPrimitiveType<?, ?> value, SerializationOptions options) throws Exception {

		// Validate arguments
		ArgumentValidator.validateNotNull(value, "Argument [value] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// Produces the same layout as WritePrimitiveToStream, a type byte followed by the value,
		// so ReadPrimitiveFromByteArray can read it back.
		final FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
		final EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		dos.writeByte(value.getBaseType().code());
		value.writeToStream(dos, options);
		return bos.toByteArray();
	}
	
	
	/**
	 * Builds and throws an exception describing a failed conversion
	 *
	 * @param data Data to build an exception for
	 * @param baseType BaseTypes target
	 * @throws Exception always thrown
	 */
	public static void generateConversionException(Object data, BaseTypes baseType) throws Exception {
		// Produces, for example, "Unable To Convert From java.lang.String to NUMBER", using the
		// enum name rather than the friendly name. Null data throws a NullPointerException here
		// instead.
		StringBuilder sbMessage = new StringBuilder(CONVERSION_EXCEPTION);
		sbMessage.append(data.getClass().getName());
		sbMessage.append(" to ");
		sbMessage.append(baseType.name());
		throw new Exception(sbMessage.toString());
	}
	
	/**
	 * Returns whether a {@link BaseTypes} supports text-based search a.k.a. can be used as text-search queries.
	 * @param baseType the {@link BaseTypes} to test
	 * @return true iff the given base type can be the target of text-based queries.
	 */
	@BrilabexExtensionApiMethod(since = {6,6})
	public static boolean supportsFullTextSearch(final BaseTypes baseType) {
		switch (baseType) {
		case IMAGE:
		case BLOB:
		case PASSWORD:
			return false;
		// Every type not listed, including NOTHING and the structured types, reports true.
		default:
			return true;
		}
	}
}
