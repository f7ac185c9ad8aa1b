/*
 * Extends a field definition with a property's category, source name and type, and local-only and
 * logged flags, and carries them through XML, JSON, a table row, a diff and a clone. The static
 * readers parse the base field first, rebuild it as a PropertyDefinition through copyOf, then read
 * the extra values on top. The writers call the base writer and add the same attribute and key
 * names that the readers look for. copyOf is the one place that moves base field state across, so
 * fromXML, fromJSON and clone all rely on it.
 */
package com.brilabex.metadata;

import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Metadata for one property: a field definition plus category, the source it came from, and
 * whether it is local only and logged.
 */
@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
public class PropertyDefinition extends FieldDefinition implements ICategorizedObject, ICharacteristic
{
    private String _category = "";
    // These defaults hold until a reader or setter changes them; fromJSON falls back to the same
    // empty source name, Unknown source type and false flags when a key is missing.
    private String _sourceName = "";
    private BrilabexRelationshipTypes _sourceType = BrilabexRelationshipTypes.Unknown;
    private boolean _isLocalOnly = false;
    private boolean _isLogged = false;

    public PropertyDefinition()
    {
        super();
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public PropertyDefinition(String name, String description, BaseTypes baseType)
    {
        super(name, description, baseType);
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public String getCategory()
    {
        return _category;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public void setCategory(String category)
    {
        _category = category;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public String getSourceName()
    {
        return _sourceName;
    }

    public void setSourceName(String value)
    {
        _sourceName = value;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public BrilabexRelationshipTypes getSourceType()
    {
        return _sourceType;
    }

    public void setSourceType(BrilabexRelationshipTypes value)
    {
        _sourceType = value;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public boolean isLocalOnly()
    {
        return _isLocalOnly;
    }

    public void setLocalOnly(boolean value)
    {
        _isLocalOnly = value;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public boolean isLogged()
    {
        return _isLogged;
    }

    public void setLogged(boolean value)
    {
        _isLogged = value;
    }

    // Serialization: the field definition forms plus category, source, isLocalOnly and isLogged.
    public static PropertyDefinition fromXML(Element element, SerializationOptions options) throws Exception
    {
        // The base reader yields a plain FieldDefinition, so its name, description, type, ordinal,
        // aspects and local data shape are copied into a new PropertyDefinition before the extra
        // attributes are read.
        PropertyDefinition property = copyOf(FieldDefinition.fromXML(element, options));
        SerializationUtilities.readCategoryFromXML(element, property);
        // getAttribute gives an empty string for an absent attribute, so a missing sourceName
        // stays "" rather than null.
        property.setSourceName(element.getAttribute("sourceName"));
        String sourceType = element.getAttribute("sourceType");
        // sourceType is parsed only when present; valueOf needs the exact constant name and throws
        // IllegalArgumentException for any other text, which fromXML passes on to its caller.
        if (StringUtilities.isNonEmpty(sourceType))
            property.setSourceType(BrilabexRelationshipTypes.valueOf(sourceType));
        // parseBoolean is true only for "true" in any case, so an absent or different value gives
        // false.
        property.setLocalOnly(Boolean.parseBoolean(element.getAttribute("isLocalOnly")));
        property.setLogged(Boolean.parseBoolean(element.getAttribute("isLogged")));
        return property;
    }

    @Override
    public Element toXML(Document doc, String name, SerializationOptions options) throws Exception
    {
        Element element = super.toXML(doc, name, options);
        SerializationUtilities.writeCategoryToXML(element, this);
        element.setAttribute("sourceName", this.getSourceName());
        // The constant name written here is what fromXML turns back with valueOf; a null source
        // type set through setSourceType would throw at this call.
        element.setAttribute("sourceType", this.getSourceType().name());
        element.setAttribute("isLocalOnly", Boolean.toString(this.isLocalOnly()));
        element.setAttribute("isLogged", Boolean.toString(this.isLogged()));
        return element;
    }

    public static PropertyDefinition fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
    {
        PropertyDefinition property = copyOf(FieldDefinition.fromJSON(jsonObject, options));
        SerializationUtilities.readCategoryFromJSON(jsonObject, property);
        property.setSourceName(jsonObject.optString("sourceName", ""));
        // A missing sourceType falls back to Unknown's name, but a present name that matches no
        // constant makes valueOf throw.
        property.setSourceType(BrilabexRelationshipTypes.valueOf(jsonObject.optString("sourceType", BrilabexRelationshipTypes.Unknown.name())));
        property.setLocalOnly(jsonObject.optBoolean("isLocalOnly", false));
        property.setLogged(jsonObject.optBoolean("isLogged", false));
        return property;
    }

    @Override
    public JSONObject toJSON(SerializationOptions options) throws Exception
    {
        JSONObject jsonObject = super.toJSON(options);
        SerializationUtilities.writeCategoryToJSON(jsonObject, this);
        jsonObject.put("sourceName", this.getSourceName());
        jsonObject.put("sourceType", this.getSourceType().name());
        jsonObject.put("isLocalOnly", this.isLocalOnly());
        jsonObject.put("isLogged", this.isLogged());
        return jsonObject;
    }

    private static PropertyDefinition copyOf(FieldDefinition field)
    {
        // Only the base field state is copied here; category, source and flags are left at their
        // defaults for each caller to set afterwards.
        PropertyDefinition property = new PropertyDefinition(field.getName(), field.getDescription(), field.getBaseType());
        property.setOrdinal(field.getOrdinal());
        // The base field's _aspects is handed to setAspects as it stands.
        property.setAspects(field._aspects);
        property.setLocalDataShape(field.getLocalDataShape());
        return property;
    }

    // Columns match the keys toValueCollection can put, so one property definition fills one row.
    public static InfoTable createInfoTable()
    {
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("name", BaseTypes.STRING));
        it.addField(new FieldDefinition("description", BaseTypes.STRING));
        it.addField(new FieldDefinition("baseType", BaseTypes.STRING));
        it.addField(new FieldDefinition("dataShape", BaseTypes.DATASHAPENAME));
        it.addField(new FieldDefinition("isPrimaryKey", BaseTypes.BOOLEAN));
        it.addField(new FieldDefinition("ordinal", BaseTypes.INTEGER));
        it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
        it.addField(new FieldDefinition("sourceType", BaseTypes.STRING));
        it.addField(new FieldDefinition("category", BaseTypes.STRING));
        it.addField(new FieldDefinition("isLocalOnly", BaseTypes.BOOLEAN));
        it.addField(new FieldDefinition("isLogged", BaseTypes.BOOLEAN));
        return it;
    }

    @Override
    public ValueCollection toValueCollection()
    {
        ValueCollection values = super.toValueCollection();
        // aspects is put in table form to match the INFOTABLE column that createInfoTable
        // declares.
        values.put("aspects", new InfoTablePrimitive(this.getAspects().toInfoTable()));
        values.put("sourceName", new StringPrimitive(this.getSourceName()));
        // The source type goes in by constant name, the same text that toXML and toJSON write.
        values.put("sourceType", new StringPrimitive(this.getSourceType().name()));
        values.put("category", new StringPrimitive(this.getCategory()));
        values.put("isLocalOnly", new BooleanPrimitive(this.isLocalOnly()));
        values.put("isLogged", new BooleanPrimitive(this.isLogged()));
        return values;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        // Source name and source type are not compared, as for services and events.
        DifferenceCollection difference = super.getDifferences(other);
        // The extra checks run only when the other side is also a property definition; otherwise
        // just the base field differences come back.
        if (other instanceof PropertyDefinition)
        {
            PropertyDefinition otherProperty = (PropertyDefinition) other;
            difference.checkStringDifference(this.getCategory(), otherProperty.getCategory(), "category", this, true);
            // The flags are compared as plain values, each difference recorded under its attribute
            // name against this definition.
            difference.checkDifference(this.isLocalOnly(), otherProperty.isLocalOnly(), "isLocalOnly", this);
            difference.checkDifference(this.isLogged(), otherProperty.isLogged(), "isLogged", this);
        }
        return difference;
    }

    @Override
    public PropertyDefinition clone()
    {
        // copyOf rebuilds the base clone as a new PropertyDefinition, whatever type that clone
        // has, and the five extra values are then copied from this object, so the clone matches on
        // every value that toXML writes.
        PropertyDefinition property = copyOf(super.clone());
        property.setCategory(_category);
        property.setSourceName(_sourceName);
        property.setSourceType(_sourceType);
        property.setLocalOnly(_isLocalOnly);
        property.setLogged(_isLogged);
        return property;
    }
}
