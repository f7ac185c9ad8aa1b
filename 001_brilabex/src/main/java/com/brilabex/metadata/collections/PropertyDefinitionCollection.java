/*
 * Holds property definitions keyed by their names and turns them into other forms. Three builders
 * produce DataShapeDefinitions: a plain copy, and VTQ and VTQA shapes in which each property
 * becomes an Infotable field with its own nested shape. fromXML/toXML and fromJSON/toJSON move the
 * collection to and from XML elements and JSON objects, and each writer emits exactly the tag or
 * key that its reader looks for. getDifferences adds per-entry differences to the inherited
 * comparison when both sides are property collections.
 */
package com.brilabex.metadata.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.NamedObjectCollection;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * This class provides a collection that can hold PropertyDefinitions and retrieve, remove, or iterate over them by
 * name.
 */
@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class PropertyDefinitionCollection extends NamedObjectCollection<PropertyDefinition> {

    /**
     * constructs the dataShape from a collection of property definitions;
     *
     * @return a data shape with copies of the property definitions, ordinals assigned by sorted name
     */
    @BrilabexExtensionApiMethod(since = {6, 6})
    public DataShapeDefinition toDataShape() {
        DataShapeDefinition ds = new DataShapeDefinition();
        ArrayList<String> fieldNames = new ArrayList<>();
        for (FieldDefinition field : this.values()) {
            fieldNames.add(field.getName());
            ds.addFieldDefinition(field.clone());
        }
        // String natural order is case-sensitive, so upper-case names sort before lower-case ones:
        // names "speed", "Alpha", "mode" become "Alpha", "mode", "speed".
        Collections.sort(fieldNames);
        int ordinal = 0;
        // Each sorted name's position becomes its ordinal, so in the example above Alpha gets 0,
        // mode 1 and speed 2. The lookup goes through ds, so it sets the ordinal on the clone the
        // shape holds and relies on ds having a field under every collected name.
        for (ordinal = 0; ordinal < fieldNames.size(); ordinal++) {
            ds.getFieldDefinition(fieldNames.get(ordinal)).setOrdinal(ordinal);
        }
        return ds;
    }

    /**
     * For use in conversion of a DataTag to VTQ format.
     *
     * @return A dataShapeDefinition in which each field is an Infotable holding "time", "quality" and "value".
     */
    public DataShapeDefinition toVTQDataShape(){
        DataShapeDefinition ds = new DataShapeDefinition();
        ArrayList<String> fieldNames = new ArrayList<>();
        for(FieldDefinition field : this.values()){
            fieldNames.add(field.getName());
            // The outer field keeps the property's name and description but not its base type or
            // aspects; its type is replaced by INFOTABLE.
            FieldDefinition fieldDefinition = new FieldDefinition(field.getName(), field.getDescription());
            fieldDefinition.setBaseType(BaseTypes.INFOTABLE);
            DataShapeDefinition vtqShape = new DataShapeDefinition();
            //Time
            FieldDefinition timeField = new FieldDefinition("time", "", BaseTypes.DATETIME);
            vtqShape.addFieldDefinition(timeField);
            //Quality
            FieldDefinition qualityField = new FieldDefinition("quality", "", BaseTypes.STRING);
            vtqShape.addFieldDefinition(qualityField);
            //Value
            FieldDefinition valueField = new FieldDefinition("value", "", field.getBaseType());
            // Only an Infotable property that carries a dataShape aspect gets that single aspect
            // copied onto the value column, so the nested Infotable still names its shape; no
            // other aspect of the property is carried over.
            if (field.getBaseType() == BaseTypes.INFOTABLE && field.getAspects().containsKey("dataShape")) {
                AspectCollection dsAspect = new AspectCollection();
                dsAspect.put("dataShape", field.getAspects().getAspect("dataShape"));
                valueField.setAspects(dsAspect);
            }
            vtqShape.addFieldDefinition(valueField);

            // Attaching the three-column shape as the outer field's local shape is what makes each
            // property an Infotable of time, quality and value.
            fieldDefinition.setLocalDataShape(vtqShape);
            ds.addFieldDefinition(fieldDefinition);
        }
        Collections.sort(fieldNames);
        int ordinal = 0;
        for (ordinal = 0; ordinal < fieldNames.size(); ordinal++) {
            ds.getFieldDefinition(fieldNames.get(ordinal)).setOrdinal(ordinal);
        }
        return ds;
    }

    /**
     * For use in conversion of a DataTag to VTQA format.
     * @return A dataShapeDefinition in which each field is a single-row Infotable holding "time", "quality",
     *         "value", "alert" and "unack".
     */
    public DataShapeDefinition toVTQADataShape(){
        DataShapeDefinition ds = new DataShapeDefinition();
        for(FieldDefinition field : this.values()){
            FieldDefinition fieldDefinition = new FieldDefinition(field.getName(), field.getDescription());
            fieldDefinition.setBaseType(BaseTypes.INFOTABLE);

            try{
                // The outer field is marked single-row through an aspect parsed from text, whereas
                // the VTQ builder sets no aspects on its outer fields.
                fieldDefinition.setAspects(AspectCollection.fromString("isMultiRow: false"));
            }catch (Exception e){}

            DataShapeDefinition vtqaShape = new DataShapeDefinition();
            //Time
            FieldDefinition timeField = new FieldDefinition("time", "", BaseTypes.DATETIME);
            vtqaShape.addFieldDefinition(timeField);
            //Quality
            FieldDefinition qualityField = new FieldDefinition("quality", "", BaseTypes.STRING);
            vtqaShape.addFieldDefinition(qualityField);
            //Value
            FieldDefinition valueField = new FieldDefinition("value", "", field.getBaseType());
            if (field.getBaseType() == BaseTypes.INFOTABLE && field.getAspects().containsKey("dataShape")) {
                AspectCollection dsAspect = new AspectCollection();
                dsAspect.put("dataShape", field.getAspects().getAspect("dataShape"));
                valueField.setAspects(dsAspect);
            }
            vtqaShape.addFieldDefinition(valueField);
            //Alert
            FieldDefinition alertField = new FieldDefinition("alert", "Are there active alerts", BaseTypes.BOOLEAN);
            vtqaShape.addFieldDefinition(alertField);
            //Unacked
            FieldDefinition unackField = new FieldDefinition("unack", "Are there unacknowledged alerts", BaseTypes.BOOLEAN);
            vtqaShape.addFieldDefinition(unackField);

            fieldDefinition.setLocalDataShape(vtqaShape);
            ds.addFieldDefinition(fieldDefinition);
        }
        // No sort or ordinal pass runs here, so unlike the other two builders this method does not
        // set ordinals on the shape's fields.
        return ds;
    }

    /**
     *
     * @return String of all property definitions names and expected type
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String toString() {
        // Every entry, the first included, is prefixed by a space: "flag" of BOOLEAN followed by
        // "label" of STRING gives " flag -> BOOLEAN label -> STRING", and an empty collection
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (PropertyDefinition propertyDefinition : this.values()) {
            sb.append(" ");
            sb.append(propertyDefinition.getName());
            sb.append(" -> ");
            sb.append(propertyDefinition.getBaseType().name());
        }

        return sb.toString();
    }

    // Only direct children tagged with the PropertyDefinition relationship name are read, each
    // stored under the parsed definition's own name; an element with no such children yields an
    // empty collection, and a parse failure in any child propagates.
    public static PropertyDefinitionCollection fromXML(Element element, SerializationOptions options) throws Exception {
        PropertyDefinitionCollection collection = new PropertyDefinitionCollection();
        ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element,
                RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition
                        .name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eType = nlElements.get(i);
            PropertyDefinition propertyDefinition = PropertyDefinition.fromXML(eType, options);
            collection.put(propertyDefinition.getName(), propertyDefinition);
        }
        return collection;
    }

    public Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        // The wrapper element takes the caller's name, while every child gets the fixed
        // PropertyDefinition tag that fromXML searches for.
        Element eCollection = doc.createElement(name);
        for (PropertyDefinition propertyDefinition : this.getOrderedList()) {
            eCollection.appendChild(propertyDefinition.toXML(doc,
                    RelationshipTypes.BrilabexRelationshipTypes.PropertyDefinition
                            .name(), options));
        }
        return eCollection;
    }

    public static PropertyDefinitionCollection fromJSON(JSONObject jsonObject, SerializationOptions options)
            throws Exception {
        PropertyDefinitionCollection collection = new PropertyDefinitionCollection();
        // org.json returns null rather than an empty array for an object with no keys, so the
        // check below turns an empty object into an empty collection.
        String[] keyNames = JSONObject.getNames(jsonObject);
        if (keyNames != null) {
            for (String key : keyNames) {
                // Each value must itself be a JSON object, or getJSONObject throws; the key is
                // used only to find the value, and the entry is stored under the parsed
                // definition's name.
                PropertyDefinition propertyDefinition = PropertyDefinition
                        .fromJSON(jsonObject.getJSONObject(key), options);
                collection.put(propertyDefinition.getName(), propertyDefinition);
            }
        }

        return collection;
    }

    public JSONObject toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        JSONObject jsonObject = JSONUtilities.createJSON();
        for (PropertyDefinition propertyDefinition : this.getOrderedList()) {
            jsonObject.put(propertyDefinition.getName(), propertyDefinition.toJSON(options));
        }

        return jsonObject;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {
        // The inherited comparison always runs; per-entry differences are added only when other is
        // also a PropertyDefinitionCollection, so a null or differently typed argument gets just
        // the inherited result.
        DifferenceCollection difference = super.getDifferences(other);

        if (other instanceof PropertyDefinitionCollection) {
            difference.addAll(super.getCollectionDifferences((PropertyDefinitionCollection) other));
        }

        return difference;
    }

}
