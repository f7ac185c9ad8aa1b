/*
 * Converts between base-type names and IPrimitiveType values. One method builds a primitive from a
 * type name and its text form, and the other decides whether a primitive holds no value. Both
 * switch on a type-name string: the first on the caller's baseType, the second on the value's
 * friendly base type name. Neither keeps any state, and the private constructor stops the class
 * from being instantiated.
 */
package com.brilabex.common.utils;

import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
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
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.Timespan;

import org.joda.time.DateTime;
import org.json.JSONObject;

public final class IPrimitiveTypeUtils {

	private IPrimitiveTypeUtils(){
	}

	/**
	 * Maps a base-type name to the matching primitive, parsing value as that type needs. Number,
	 * date and JSON parsing errors propagate to the caller as exceptions, and a null baseType
	 * throws a NullPointerException from the switch on strings.
	 */
	public static IPrimitiveType createIPrimitiveTypeFromString(String baseType, String value) throws Exception {

		IPrimitiveType prim = null;

		switch (baseType) {
		case "String":
			prim = new StringPrimitive(value);
			break;
		// Integer.valueOf accepts only an optional sign followed by decimal digits, so "12" works
		// while "12.0" throws NumberFormatException.
		case "Integer":
			prim = new IntegerPrimitive(Integer.valueOf(value));
			break;
		case "Long":
			prim = new LongPrimitive(Long.valueOf(value));
			break;
		case "Number":
			prim = new NumberPrimitive(Double.valueOf(value));
			break;
		case "DateTime":
			prim = new DatetimePrimitive(DateTime.parse(value));
			break;
		case "XML":
			prim = new XMLPrimitive(value);
			break;
		case "Location":
			Location loc = Location.fromString(value);
			prim = new LocationPrimitive(loc);
			break;
		case "InfoTable":
			// value must be JSON object text, because the JSONObject constructor throws when it is
			// not.
			InfoTable table = InfoTable.fromJSON(new JSONObject(value));
			prim = new InfoTablePrimitive(table);
			break;
		case "Image":
			prim = new ImagePrimitive(value);
			break;
		case "Blob":
			prim = new BlobPrimitive(value);
			break;
		case "Boolean":
			// Boolean.valueOf never throws: "TRUE" or "true" gives true, and any other text,
			// including null, gives false.
			prim =  new BooleanPrimitive(Boolean.valueOf(value));
			break;
		case "GUID":
			prim = new GUIDPrimitive(value);
			break;
		case "JSON":
			prim = JSONPrimitive.convertFromObject(value);
			break;
		case "Password":
			prim = new PasswordPrimitive(value);
			break;
		case "Variant":
			prim = VariantPrimitive.convertFromObject(value);
			break;
		case "TagCollection":
			TagCollection tags = TagCollection.fromString(value);
			prim = new TagCollectionPrimitive(tags);
			break;
		case "Timespan":
			// value holds the start and end dates separated by a comma
			String[] dates = value.split(",");
			// With no comma, dates has one element and dates[1] throws, while text after a second
			// comma is ignored. Each half is parsed by the DateTime constructor, which accepts ISO
			// text.
			prim = new TimespanPrimitive(new Timespan(new DateTime(dates[0]), new DateTime(dates[1])));
			break;
		case "Vec2":
			prim = Vec2Primitive.convertFromObject(value);
			break;
		case "Vec3":
			prim = Vec3Primitive.convertFromObject(value);
			break;
		case "Vec4":
			prim = Vec4Primitive.convertFromObject(value);
			break;
		case "ThingCode":
			prim = ThingCodePrimitive.convertFromObject(value);
			break;
		// Unrecognised names fall back to a plain StringPrimitive. A misspelled type therefore
		// does not fail; it simply keeps the text.
		default:
			prim =  new StringPrimitive(value);
			break;
		}

		return prim;
	}

	/**
	 * A null value maps to the name "Nothing", which no case lists, so it reaches the default and
	 * returns TRUE. The same holds for any base type whose friendly name is not listed.
	 */
	public static Boolean isNullOrEmpty(IPrimitiveType<?, ?> value) {

		final String type = value != null ? value.getBaseType().friendlyName() : "Nothing";

		final Boolean isNullOrEmpty;
		switch (type) {
		case "String":
		case "GUID":
		case "Password":
		case "Variant":
		case "Integer":
		case "Long":
		case "Number":
		case "DateTime":
		case "Location":
		case "Boolean":
		case "Timespan":
		case "Vec2":
		case "Vec3":
		case "Vec4":
		case "ThingCode":
		case "Image":
		case "BLOB":
		case "XML":
			// For these types, emptiness is judged only from getStringValue, where null or ""
			// counts as empty.
			isNullOrEmpty = value == null || StringUtilities.isNullOrEmpty(value.getStringValue());
			break;
		case "JSON":
			// Beyond the string form, a JSON value whose getValue reports length zero also counts
			// as empty. The cast depends on the friendly name "JSON" belonging to a JSONPrimitive
			// instance.
			isNullOrEmpty = value == null || StringUtilities.isNullOrEmpty(value.getStringValue()) || ((JSONPrimitive) value).getValue().length() == 0;
			break;
		case "InfoTable":
			// An InfoTable also counts as empty when its table reports isEmpty, even if its string
			// form is not empty.
			isNullOrEmpty = value == null || StringUtilities.isNullOrEmpty(value.getStringValue()) || ((InfoTablePrimitive) value).getValue().isEmpty();
			break;
		case "Tags":
			isNullOrEmpty = value == null || StringUtilities.isNullOrEmpty(value.getStringValue()) || ((TagCollectionPrimitive) value).getValue().getLength() == 0;
			break;
		default:
			isNullOrEmpty = Boolean.TRUE;
			break;
		}

		return isNullOrEmpty;
	}
}
