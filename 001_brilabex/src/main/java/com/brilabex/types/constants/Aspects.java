package com.brilabex.types.constants;

import com.brilabex.types.BaseTypes;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Known aspect names with their base types, and the XML attribute names aspects are written under.
 */
public final class Aspects {
	// Separates the "aspect" prefix from the aspect name in an XML attribute, e.g. "aspect.isPrimaryKey".
	private static final String QUALIFIER = ".";

	// Aspects whose value has the type of the field they belong to.
	private static final String DEFAULT_VALUE = "defaultValue";

	public static final Map<String, BaseTypes> ALL_ASPECTS;

	static {
		Map<String, BaseTypes> aspects = new HashMap<>();
		for (String name : new String[] { "isPrivate", "isRequired", "isEntityDataShape", "isPrimaryKey", "isStreamEntry",
				"isNullable", "isDeleted", "isDataTableEntry", "isQueryParameter", "isContentCrawlerEntry", "isRemote",
				"isAsync", "isAdmin", "isEditable", "isMultiRow" }) {
			aspects.put(name, BaseTypes.BOOLEAN);
		}
		for (String name : new String[] { "dataShape", "auditCategoryKey", "auditMessageKey" }) {
			aspects.put(name, BaseTypes.STRING);
		}
		ALL_ASPECTS = Collections.unmodifiableMap(aspects);
	}

	private Aspects() {
	}

	public static boolean isTypeSpecific(String aspectName) {
		return DEFAULT_VALUE.equals(aspectName);
	}

	// Unknown aspects are read as strings.
	public static BaseTypes getAspectType(String aspectName) {
		return ALL_ASPECTS.getOrDefault(aspectName, BaseTypes.STRING);
	}

	public static String createQualifiedName(String prefix, String name) {
		return prefix + QUALIFIER + name;
	}

	// Inverse of createQualifiedName: {prefix, name}, or just {name} when there is no separator.
	public static String[] splitQualifiedName(String qualifiedName) {
		return qualifiedName.split(Pattern.quote(QUALIFIER), 2);
	}
}
