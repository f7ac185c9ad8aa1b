/*
 * Static helpers that copy aspects, name and description, and category between entities and either
 * DOM elements or JSON objects, with each write paired with a matching read. SerializationOptions
 * are passed through to aspect serialization, and MINIMIZE drops the description from JSON.
 * Separate helpers build an already-failed CompletableFuture and convert universal options to and
 * from a semicolon-joined string of their serialized flag names.
 */
package com.brilabex.common.utils;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.ICategorizedObject;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.INamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * This class contains all serialization helper utilities
 */
public final class SerializationUtilities
{
    /**
     * Together with DEFAULT_UNIT this gives a default timeout of 30 seconds for callers.
     */
    public static final long DEFAULT_TIMEOUT = 30;
    public static final TimeUnit DEFAULT_UNIT = TimeUnit.SECONDS;

    private SerializationUtilities()
    {
    }

    public static final void writeAspectsToXML(Element element, IAspectContainer aspectContainer, SerializationOptions options)
            throws Exception
    {
        ArgumentValidator.validateNotNullOrEmpty(element, "Argument [element] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(aspectContainer, "Argument [aspectContainer] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        AspectCollection aspectCollection = aspectContainer.getAspects();
        // A container with no aspect collection adds no attributes.
        if (null != aspectCollection)
        {
            for (Map.Entry<String, IPrimitiveType> entry : aspectCollection.entrySet())
            {
                String aspectName = entry.getKey();
                // Each aspect becomes its own attribute, named by qualifying the aspect name with
                // the "aspect" prefix.
                String attributeName = Aspects.createQualifiedName("aspect", aspectName);
                String attributeValue;
                IPrimitiveType<?, ?> primitiveType = entry.getValue();
                BaseTypes baseType = primitiveType.getBaseType();
                // The listed types are written as their plain string value. Every other type is
                // written as the string form of its JSON value, or as an empty string when toJSON
                // returns null.
                switch (baseType)
                {
                    case DATETIME:
                    case LOCATION:
                    case THINGCODE:
                    case VEC2:
                    case VEC3:
                    case VEC4:
                    case XML:
                        attributeValue = primitiveType.getStringValue();
                        break;

                    default:
                    {
                        Object jsonObject = primitiveType.toJSON(options);
                        attributeValue = jsonObject != null ? jsonObject.toString() : "";
                        break;
                    }
                }
                // setAttribute replaces any existing attribute of the same name.
                element.setAttribute(attributeName, attributeValue);
            }
        }
    }

    public static final void writeAspectsToJSON(JSONObject jsonObject, IAspectContainer aspectContainer, SerializationOptions options) throws Exception
    {
        ArgumentValidator.validateNotNull(jsonObject, "Argument [jsonObject] can not be null.");
        ArgumentValidator.validateNotNull(aspectContainer, "Argument [aspectContainer] can not be null.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        AspectCollection aspectCollection = aspectContainer.getAspects();
        // The "aspects" key is added only when the container has a collection, and it replaces any
        // earlier value under that key.
        if (null != aspectCollection)
        {
            JSONObject jsonAspects = aspectCollection.toJSON(options);
            jsonObject.put("aspects", jsonAspects);
        }
    }

    public static void readAspectsFromXML(Element element, IAspectContainer entity, SerializationOptions options) throws Exception
    {
        // Without an explicit base type, aspects are read as STRING.
        readAspectsFromXML(element, entity, BaseTypes.STRING, options);
    }

    public static void readAspectsFromXML(Element element, IAspectContainer entity, BaseTypes baseType, SerializationOptions options) throws Exception
    {
        // The parsed collection replaces the entity's aspects rather than merging with them.
        AspectCollection aspects = AspectCollection.fromXML(element, baseType, options);
        entity.setAspects(aspects);
    }

    public static void readAspectsFromJSON(JSONObject jsonObject, IAspectContainer entity, SerializationOptions options) throws Exception
    {
        readAspectsFromJSON(jsonObject, entity, BaseTypes.STRING, options);
    }

    public static void readAspectsFromJSON(JSONObject jsonObject, IAspectContainer entity, BaseTypes baseType, SerializationOptions options) throws Exception
    {
        // The aspects are reset first, so input without an "aspects" object leaves an empty
        // collection instead of the previous aspects.
        entity.setAspects(new AspectCollection());

        JSONObject jsonAspects = jsonObject.optJSONObject("aspects");
        if (jsonAspects != null)
        {
            entity.setAspects(AspectCollection.fromJSON(jsonAspects, baseType, options));
        }
    }

    public static void writeNameToXML(Element element, INamedObject entity)
    {
        element.setAttribute("name", entity.getName());
        element.setAttribute("description", entity.getDescription());
    }

    public static void readNameFromXML(Element element, INamedObject entity)
    {
        // Under the DOM API a missing attribute reads as an empty string, so a missing name is set
        // as "" and trim does not fail.
        String sValue = element.getAttribute("name").trim();
        entity.setName(sValue);
        sValue = element.getAttribute("description");
        if (sValue != null)
        {
            entity.setDescription(sValue);
        }
    }

    public static void writeCategoryToXML(Element element, ICategorizedObject entity)
    {
        element.setAttribute("category", entity.getCategory());
    }

    public static void readCategoryFromXML(Element element, ICategorizedObject entity)
    {
        // Unlike the JSON read, the category from XML is stored without trimming.
        String sValue = element.getAttribute("category");
        if (sValue != null)
        {
            entity.setCategory(sValue);
        }
    }

    public static void writeNameToJSON(JSONObject jsonObject, INamedObject entity) throws Exception
    {
        // An empty option set is not minimized, so this overload always writes the description.
        SerializationOptions options = new SerializationOptions();
        writeNameToJSON(jsonObject, entity, options);
    }

    public static void writeNameToJSON(JSONObject jsonObject, INamedObject entity, SerializationOptions options) throws Exception
    {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        jsonObject.put("name", entity.getName());
        // MINIMIZE drops the description and keeps only the name.
        if (!options.isMinimized())
        {
            jsonObject.put("description", entity.getDescription());
        }
    }

    public static void readNameFromJSON(JSONObject jsonObject, INamedObject entity) throws Exception
    {
        // optString yields "" for a missing key, so a missing name becomes "" and a missing
        // description becomes "".
        entity.setName(jsonObject.optString("name").trim());
        entity.setDescription(jsonObject.optString("description", ""));
    }

    public static void writeCategoryToJSON(JSONObject jsonObject, ICategorizedObject entity) throws Exception
    {
        jsonObject.put("category", entity.getCategory());
    }

    public static void readCategoryFromJSON(JSONObject jsonObject, ICategorizedObject entity) throws Exception
    {
        // A missing category becomes ""; otherwise the value is trimmed before it is stored.
        entity.setCategory(jsonObject.optString("category", "").trim());
    }

    /**
     * The future is already failed, so join or get on it throws with e as the cause, with no task
     * running.
     */
    public static <T> CompletableFuture<T> createExceptionalFuture(Exception e)
    {
        CompletableFuture<T> future = new CompletableFuture<T>();
        future.completeExceptionally(e);
        return future;
    }

    public static String getSerializedUniversalOptions(SerializationOptions options)
    {
        StringBuilder universal = new StringBuilder();

        // Only UniversalOption members are collected. Set iteration order is unspecified, so flags
        // may appear in any order.
        for (SerializationOptions.UniversalOption uOption : options.getUniversalOptions())
        {
            universal.append(uOption.getSerializedFlagName()).append(";");
        }

        // This drops the trailing ";" so {PASSWORD} gives "password". With no universal options
        // the result is "".
        if (universal.length() > 0)
        {
            universal.setLength(universal.length() - 1);
        }

        return universal.toString();
    }

    public static Set<SerializationOptions.UniversalOption> getDeserializedUniversalOptions(String options)
    {
        Set<SerializationOptions.UniversalOption> universalOptions = new HashSet<>();
        // Splitting on ";" and putting the tokens in a set removes duplicates. For example
        // "password;;password" gives the tokens "password" and "".
        Set<String> universalTokens = new HashSet<>(Arrays.asList(options.split(";")));

        for (String token : universalTokens)
        {
            // Empty tokens from "" or ";;" are skipped, and names unknown to fromSerializedName
            // return null and are dropped, so "password;x" yields only PASSWORD.
            if (StringUtilities.isNonEmpty(token))
            {
                SerializationOptions.UniversalOption option = SerializationOptions.UniversalOption.fromSerializedName(token);
                if (option != null)
                {
                    universalOptions.add(option);
                }
            }
        }

        return universalOptions;
    }
}
