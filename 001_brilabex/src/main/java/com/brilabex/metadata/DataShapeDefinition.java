package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.NamedObject;

import java.util.ArrayList;

import javax.naming.InvalidNameException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Named set of field definitions keyed by field name. The field collection is persisted as JSON
 * under the fieldDefinitions key.
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class DataShapeDefinition extends NamedObject implements Cloneable 
{
    @ModelProperty( key = "fieldDefinitions", 
        dbtype = BaseTypes.JSON)
    private FieldDefinitionCollection _fields = new FieldDefinitionCollection();

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public DataShapeDefinition() {
    }

    // Stores the given collection itself, not a copy. setFields and getFields share the live
    // collection in the same way.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public DataShapeDefinition(FieldDefinitionCollection fields) {
        this._fields = fields;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasField(String name) {
        return this._fields.containsKey(name);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasPrimaryKey() {
        for (FieldDefinition field : this._fields.values()) {
            if (field.isPrimaryKey()) {
                return true;
            }
        }
        return false;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void addFieldDefinition(FieldDefinition field) {
        this._fields.put(field.getName(), field);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public FieldDefinition getFieldDefinition(String name) {
        return this._fields.get(name);
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public FieldDefinitionCollection getFields() {
        return this._fields;
    }
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public void setFields(FieldDefinitionCollection fields) {
        this._fields = fields;
    }

    // Deep copy of the fields in their ordered sequence. Name and description are not carried
    // over.
    @Override
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public DataShapeDefinition clone() {
        DataShapeDefinition td = new DataShapeDefinition();
        ArrayList<FieldDefinition> fields = this._fields.getOrderedList();
        for (FieldDefinition field : fields) {
            td.addFieldDefinition(field.clone());
        }
        return td;
    }

    /**
     * Creates a new DataShapeDefinition and populates it with references to 
     * the FieldDefinition instances of the current DataShapeDefinition.
     * 
     * @return - the shallowCloned DataShapeDefinition
     */
    public DataShapeDefinition shallowClone() {
        // The copy shares the FieldDefinition instances, so changing a field through one shape
        // shows in the other.
        DataShapeDefinition td = new DataShapeDefinition();
        ArrayList<FieldDefinition> fields = this._fields.getOrderedList();
        for (FieldDefinition field : fields) {
            td.addFieldDefinition(field);
        }
        return td;
    }

    // True when both have the same field names with the same base types. Name, description and all
    // other field settings are ignored. A null argument throws.
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean matches(DataShapeDefinition ds1) {
        // just compare field lists
        if (compare(ds1, this)) {
            return true;
        }
        return false;
    }

    private static boolean compare(DataShapeDefinition ds1, DataShapeDefinition ds2) {
        // just compare field lists
        if (ds1.getFields().size() != ds2.getFields().size()) {
            return false;
        }
        for (FieldDefinition field : ds1.getFields().values()) {
            FieldDefinition field2 = ds2.getFieldDefinition(field.getName());
            if (field2 == null) {
                // Missing field in other data shape
                return false;
            }
            if (field2.getBaseType() != field.getBaseType()) {
                // Type mismatch
                return false;
            }
        }
        return true;
    }

    /**
     * Returns {@code true} if this {@link DataShapeDefinition} has a field that has textual content.
     */
    public boolean hasTextContent() {
        for (FieldDefinition fieldDefinition : getFields().values()) {
            if (fieldDefinition.getBaseType() == BaseTypes.TEXT || fieldDefinition.getBaseType() == BaseTypes.HTML) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a deep copy of this definition.
     * 
     * @return DataShapeDefinition with cloned fields.
     */
    public DataShapeDefinition toSimpleDataShape() {
        return this.clone();
    }

    // A missing FieldDefinitions child gives an empty data shape. InvalidNameException keeps its
    // message. Any other failure is replaced by a message naming the data shape.
    public static DataShapeDefinition fromXML(Element element, SerializationOptions options) throws Exception {
        DataShapeDefinition dataShape = new DataShapeDefinition();
        try {
            SerializationUtilities.readNameFromXML(element, dataShape);
            Element eFields = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name());
            if (eFields != null) {
                FieldDefinitionCollection fields = FieldDefinitionCollection.fromXML(eFields, options);
                dataShape.setFields(fields);
            }
            return dataShape;
        } catch (InvalidNameException e) {
            throw new Exception(e.getMessage());
        } catch (Exception err) {
            throw new Exception("Error in reading datashape " + element.getAttribute("name") + " from XML.");
        }
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince={ 8, 4})
    public static DataShapeDefinition fromJSON(JSONObject jsonObject) throws Exception {
        return fromJSON(jsonObject, new SerializationOptions());
    }

    public static DataShapeDefinition fromJSON(JSONObject json, SerializationOptions options) throws Exception {
        DataShapeDefinition dataShape = new DataShapeDefinition();
        // Unlike fromXML, a missing fieldDefinitions entry throws here.
        JSONObject jsonFields = json.getJSONObject("fieldDefinitions");
        FieldDefinitionCollection fields = FieldDefinitionCollection.fromJSON(jsonFields, options);
        dataShape.setFields(fields);
        return dataShape;
    }

    @Deprecated
    @BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince={ 8, 4 })
    public JSONObject toJSON() throws Exception {
        SerializationOptions options = new SerializationOptions();
        return toJSON(options);
    }

    public final JSONObject toJSON(SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        JSONObject jsonObject = JSONUtilities.createJSON();
        JSONObject jsonFields = JSONUtilities.createJSON();
        // Fields are keyed by name and taken from values(). toXML uses the ordered list, so only
        // the XML output keeps field order.
        for (FieldDefinition field : this.getFields().values()) {
            JSONObject jsonField = field.toJSON(options);
            jsonFields.put(field.getName(), jsonField);
        }
        jsonObject.put("fieldDefinitions", jsonFields);
        return jsonObject;
    }

    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
        Element element = doc.createElement(name);
        SerializationUtilities.writeNameToXML(element, this);
        // serialize fields
        Element elementFields = doc.createElement(RelationshipTypes.BrilabexRelationshipTypes.FieldDefinitions.name());
        for (FieldDefinition field : this.getFields().getOrderedList()) {
            Element eField = field.toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.FieldDefinition.name(), options);
            elementFields.appendChild(eField);
        }
        element.appendChild(elementFields);
        return element;
    }

    // Merges this shape into a cumulative one and returns a new object. The argument is cloned,
    // never modified. Example: existing A(0), B(1), C(2) and this holds B and D. A and C are
    // marked deleted, B stays, and D is appended with ordinal 3.
    public DataShapeDefinition getAccumulatedDataShape(DataShapeDefinition existingDataShape) {
        // with no existing datashape, start from a copy of this one
        if (existingDataShape == null) {
            existingDataShape = toSimpleDataShape();
            // adjust ordinals to make them sequential
            ArrayList<FieldDefinition> currentFields = existingDataShape.getFields().getOrderedFields();
            // Renumbers in the order getOrderedFields returns, for example ordinals 5, 9, 12
            // become 0, 1, 2.
            int ordinal = 0;
            for (FieldDefinition fieldDefinition : currentFields) {
                fieldDefinition.setOrdinal(ordinal++);
            }
        } else {
            // if there are existing fields, then merge
            // we'll allow this thing to have deleted fields
            existingDataShape = existingDataShape.clone();

            // since the new local fields need to be added to the end of this list,
            // we will collect them as we go.
            ArrayList<FieldDefinition> addedFields = new ArrayList<FieldDefinition>();

            for (FieldDefinition field : this.getFields().values()) {
                FieldDefinition existingField = existingDataShape.getFieldDefinition(field.getName());
                if (existingField == null) {
                    // Collected now and cloned when appended, so the result never shares instances
                    // with this shape.
                    addedFields.add(field);
                } else {
                    // If it is in the local datashape, take over the local base type
                    // and reactivate the cumulative field if it was deleted.
                    if (existingField.getBaseType() != field.getBaseType()) {
                        existingField.setBaseType(field.getBaseType());
                    }
                    if (existingField.isDeleted()) {
                        existingField.setDeleted(false);
                    }
                }
            }

            // mark fields that are no longer present in this datashape as inactive
            for (FieldDefinition field : existingDataShape.getFields().values()) {
                if (this.getFieldDefinition(field.getName()) == null) {
                    if (!field.isDeleted()) {
                        // Deleted fields stay in the collection, so their names and ordinals are
                        // kept.
                        field.setDeleted(true);
                    }
                }
            }

            // now add any new fields to the cumulative datashape,
            // this will make them appear at the end of the cumulative list.
            if (addedFields.size() > 0) {
                // The size includes deleted fields, so new ordinals never collide with those of
                // deleted fields.
                int nextOrdinal = existingDataShape.getFields().size();
                for (FieldDefinition field : addedFields) {
                    FieldDefinition newField = field.clone();
                    newField.setOrdinal(nextOrdinal++);
                    existingDataShape.addFieldDefinition(newField);
                }
            }
        }
        return existingDataShape;
    }

    @Override
    public boolean equals(Object obj) {
        // Requires equivalent names and descriptions, the same number of fields, and each field of
        // this shape must equal the field of the same name in obj.
        boolean b = false;
        if (this == obj) {
            b = true;
        } else if (obj instanceof DataShapeDefinition) {
            DataShapeDefinition that = (DataShapeDefinition) obj;

            b = StringUtilities.areEquivalent(this.getName(), that.getName());
            b = b && StringUtilities.areEquivalent(this.getDescription(), that.getDescription());
            b = b && _fields.size() == that.getFields().size();

            if (b) {
                for (FieldDefinition field : _fields.values()) {
                    FieldDefinition matchField = that.getFieldDefinition(field.getName());
                    b = field.equals(matchField);
                    if (!b) {
                        // fail fast
                        break;
                    }
                }
            }
        }
        return b;
    }

    @Override
    public int hashCode()
    {
        // Name and description are rotated in opposite directions so that equal hashes do not
        // cancel each other out through XOR. Each field is rotated by its position in name order
        // (as equals ignores the order fields were added), for example index 33 rotates by 1.
        int hash = 104527;
        if( this.getName() != null )
        {
            hash ^= Integer.rotateLeft(this.getName().hashCode(), 3);
        }
        if( this.getDescription() != null )
        {
            hash ^= Integer.rotateRight(this.getDescription().hashCode(), 3);
        }
        if( this._fields != null )
        {
            FieldDefinition[] fields = this._fields.getOrderedList().toArray( new FieldDefinition[0] );
            for(int i = 0; i < fields.length; i++)
            {
                hash ^= Integer.rotateRight(fields[i].hashCode(), i % 32);
            }
        }

        return hash;
    }
}
