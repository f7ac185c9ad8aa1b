/*
 * Extends InfoTable with table-level settings (name, description, a multi-row flag, an ordinal and
 * a hidden flag) and converts the whole table to and from XML and JSON. The settings live in
 * private fields here, while the data shape and rows are held by the InfoTable base and reached
 * through its accessors. createFromDataShape builds a table from a shape and, for a single-row
 * table, seeds one row of defaults. cloneStructure copies settings and shape, and clone then adds
 * a copy of each row.
 */
package com.brilabex.types;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public final class ConfigurationTable extends InfoTable implements INamedObject, Cloneable
{
    // Default ordinal value
    private static int DEFAULT_ORDINAL = 0;

    // Name and description start as empty strings rather than null; _isMultiRow starts false, so a
    // new table is single-row until this is set.
    private String _name = "";
    private String _description = "";
    private boolean _isMultiRow;
    // Starts at DEFAULT_ORDINAL, which is 0; fromJSON also falls back to it when the ordinal key
    // is missing.
    private int _ordinal = DEFAULT_ORDINAL;
    private boolean _isHidden = false;

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getName()
    {
        return _name;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setName(String name)
    {
        _name = name;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getDescription()
    {
        return _description;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setDescription(String description)
    {
        _description = description;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public boolean isMultiRow()
    {
        return _isMultiRow;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setMultiRow(boolean value)
    {
        _isMultiRow = value;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public int getOrdinal()
    {
        return _ordinal;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setOrdinal(int value)
    {
        _ordinal = value;
    }

    /**
     * Clones the table settings and the data shape, without rows
     */
    @Override
    public ConfigurationTable cloneStructure()
    {
        // The copy is filled through the setters and starts with no rows; the data shape goes
        // through clone() rather than being shared by reference.
        ConfigurationTable table = new ConfigurationTable();

        table.setName(this.getName());
        table.setDescription(this.getDescription());
        table.setMultiRow(this.isMultiRow());
        table.setOrdinal(this.getOrdinal());

        if (this.getDataShape() != null)
        {
            table.setDataShape(this.getDataShape().clone());
        } // Clone datashape

        table.setHidden(this.isHidden());

        return table;
    }

    /**
     * Overrides Object.clone()
     */
    @Override
    public ConfigurationTable clone()
    {
        // Each row in the copy is the object returned by row.clone(), not the same reference, and
        // rows keep their current order.
        ConfigurationTable table = this.cloneStructure();

        // Add rows by value
        for (ValueCollection row : this.getRows())
        {
            table.addRow(row.clone());
        }

        return table;
    }

    /**
     * Creates a ConfigurationTable with a row of default values added if single row
     */
    public static ConfigurationTable createFromDataShape(
            String name,
            DataShapeDefinition dataShape,
            Boolean isMultiRow,
            int ordinal)
    {
        // Passes false for isHidden, so tables made through this overload are visible.
        return createFromDataShape(name, dataShape, isMultiRow, ordinal, false);
    }

    public static ConfigurationTable createFromDataShape(
            String name,
            DataShapeDefinition dataShape,
            Boolean isMultiRow, int ordinal,
            Boolean isHidden)
    {
        // isMultiRow and isHidden are Boolean objects that the setters unbox; a null there throws
        // inside the try, so the table comes back with only the settings assigned before that
        // point.
        ConfigurationTable table = new ConfigurationTable();

        try
        {
            table.setName(name);
            table.setDataShape(dataShape);
            table.setMultiRow(isMultiRow);
            table.setOrdinal(ordinal);
            table.setHidden(isHidden);

            // Not multirow so we should also add default values for each cell.
            if (!isMultiRow)
            {
                // Add defaults
                ValueCollection values = new ValueCollection();

                // A field with a declared default gets a clone of it. A field with no default gets
                // BaseTypes.GetDefault for its base type if it is not nullable, and is left out of
                // the row if it is nullable. For example, a nullable field with no default plus a
                // non-nullable Number field with no default gives a row holding only the Number
                // field's base default.
                for (FieldDefinition field : table.getDataShape().getFields().values())
                {
                    IPrimitiveType defaultValue = field.getDefaultValue();
                    if (defaultValue != null)
                    {
                        values.put(field.getName(), defaultValue.clone());
                    } // Default is specified
                    else if (!field.isNullable())
                    {
                        values.put(field.getName(),
                                BaseTypes.GetDefault(field.getBaseType()));
                    }
                }

                // Exactly one row is added, even when no field produced a value.
                table.addRow(values);
            }
        } // try
        catch (Exception ex)
        {
            // Errors are ignored; the table built so far is returned
        }

        return table;
    }

    @BrilabexExtensionApiMethod(since = {7, 4})
    public void setHidden(boolean value)
    {
        _isHidden = value;
    }

    @BrilabexExtensionApiMethod(since = {7, 4})
    public boolean isHidden()
    {
        return _isHidden;
    }

    public static ConfigurationTable fromXML(Element element, SerializationOptions options) throws Exception
    {
        ConfigurationTable configurationTable = new ConfigurationTable();
        // DOM getAttribute returns an empty string for an absent attribute, so what a missing flag
        // or ordinal becomes depends on how the StringUtilities parsers treat empty text.
        configurationTable.setName(element.getAttribute("name"));
        configurationTable.setDescription(element.getAttribute("description"));
        configurationTable.setMultiRow(StringUtilities.parseBoolean(element.getAttribute("isMultiRow")));
        configurationTable.setOrdinal(StringUtilities.parseInt(element.getAttribute("ordinal")));
        configurationTable.setHidden(StringUtilities.parseBoolean(element.getAttribute("isHidden")));

        // Get the data shape
        Element eDataShape = XMLUtilities.getChildElementByTagName(element,
                RelationshipTypes.BrilabexRelationshipTypes.DataShape.name());
        // Without a DataShape child element, no shape is set and the rows element is not read at
        // all.
        if (eDataShape != null)
        {
            configurationTable.setDataShape(DataShapeDefinition.fromXML(eDataShape, options));

            // Get values
            Element eValues = XMLUtilities.getChildElementByTagName(element, ROWS_ELEMENT_NAME);

            // When a shape is present but no rows element is, the table still gets an empty row
            // list.
            ValueCollectionList rows = new ValueCollectionList();
            if (eValues != null)
            {
                // Rows are parsed against the shape read just above, so setDataShape must run
                // before this call.
                rows = ValueCollectionList.fromXMLTyped(eValues, configurationTable.getDataShape(), options);
            } // if (eValues != null)

            configurationTable.setRows(rows);
        } // if(eDataShape != null)

        return configurationTable;
    } // fromXML

    @BrilabexExtensionApiMethod(since = {6, 6})
    public static ConfigurationTable fromJSON(JSONObject jsonObject) throws Exception
    {
        return fromJSON(jsonObject, new SerializationOptions());
    }

    public static ConfigurationTable fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
    {
        ConfigurationTable configurationTable = new ConfigurationTable();
        // name and dataShape use getString and getJSONObject, which throw JSONException when the
        // key is missing. The other settings use opt reads with defaults: empty description,
        // single-row, ordinal 0 and not hidden.
        configurationTable.setName(jsonObject.getString("name"));
        configurationTable.setDescription(jsonObject.optString("description"));
        configurationTable.setMultiRow(jsonObject.optBoolean("isMultiRow", false));
        configurationTable.setOrdinal(jsonObject.optInt("ordinal", DEFAULT_ORDINAL));
        configurationTable.setHidden(jsonObject.optBoolean("isHidden", false));

        // Get the data shape
        JSONObject jsonDataShape = jsonObject.getJSONObject("dataShape");

        configurationTable.setDataShape(DataShapeDefinition.fromJSON(jsonDataShape, options));
        JSONArray jsonRows = jsonObject.optJSONArray("rows");

        // Rows are set only when a rows array is present, whereas fromXML always sets a row list
        // once a shape is found.
        if (jsonRows != null)
        {
            configurationTable.setRows(ValueCollectionList.fromJSONTyped(jsonRows, configurationTable.getDataShape(), options));
        }

        return configurationTable;
    } // fromJSON

    @Override
    public final JSONObject toJSON(SerializationOptions options) throws Exception
    {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        JSONObject jsonObject = JSONUtilities.createJSON();
        jsonObject.put("name", this.getName());
        jsonObject.put("description", this.getDescription());
        jsonObject.put("isMultiRow", this.isMultiRow());
        jsonObject.put("ordinal", this.getOrdinal());
        // For a visible table, definition-only output writes isHidden as false and other output
        // leaves the key out; fromJSON reads a missing key as false, so both forms read back the
        // same.
        if (options.isDefinitionOnly())
        { // Definition-only output always includes the flag
            jsonObject.put("isHidden", this.isHidden());
        }
        else if (_isHidden)
        { // Otherwise the flag is only written when set
            jsonObject.put("isHidden", this.isHidden());
        }

        // Add data shape
        DataShapeDefinition dataShapeDefinition = this.getDataShape();

        JSONObject jsonDataShape = dataShapeDefinition.toJSON(options);
        jsonObject.put("dataShape", jsonDataShape);

        // Add rows
        if (this.getRowCount() > 0)
        {
            ValueCollectionList rows = this.getRows();

            JSONArray jsonRows = rows.toJSONTyped(dataShapeDefinition, options);
            jsonObject.put("rows", jsonRows);
        } // if (this.getRowCount() > 0)
        else
        {
            jsonObject.put("rows", new Object[0]);
        } // else

        return jsonObject;
    } // toJSON

    @Override
    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception
    {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        // The multi-row flag and the ordinal are always written as text, for example "false" and
        // "3", and fromXML parses that text back.
        Element element = doc.createElement(name);
        element.setAttribute("name", this.getName());
        element.setAttribute("description", this.getDescription());
        element.setAttribute("isMultiRow", Boolean.toString(this.isMultiRow()));
        element.setAttribute("ordinal", Integer.toString(this.getOrdinal()));
        if (_isHidden)
        {
            element.setAttribute("isHidden", Boolean.toString(this.isHidden()));
        } // Only written when set to true

        // Add datashape
        DataShapeDefinition dataShapeDefinition = this.getDataShape();

        // The shape element is named after the DataShape relationship type, which is the tag
        // fromXML looks for.
        Element eDataShape = dataShapeDefinition.toXML(doc,
                RelationshipTypes.BrilabexRelationshipTypes.DataShape.name(), options);
        element.appendChild(eDataShape);

        // Add rows
        ValueCollectionList rows = this.getRows();

        // Rows are written against an empty data shape
        DataShapeDefinition newDataShapeDefinition = new DataShapeDefinition();
        // Rows go under ROWS_ELEMENT_NAME, the child element fromXML reads, and that element is
        // appended even when the table has no rows.
        Element eValues = rows.toXMLTyped(doc, newDataShapeDefinition, ROWS_ELEMENT_NAME, options);
        element.appendChild(eValues);

        return element;
    } // toXML

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        // The base InfoTable comparison runs first, and its collection is then labelled with this
        // table's name and with the class name as its description.
        DifferenceCollection difference = super.getDifferences(other);

        // The base members are already compared within the InfoTable base class
        // So just override the description
        difference.setName(this.getName());
        difference.setDescription(this.getClass().getSimpleName());

        // Settings are compared only against another ConfigurationTable; compared with a plain
        // InfoTable, only the base differences are reported.
        if (other instanceof ConfigurationTable)
        {
            ConfigurationTable otherConfigTable = (ConfigurationTable)other;

            difference.checkStringDifference(this.getName(), otherConfigTable.getName(), "name", this, true);
            difference.checkStringDifference(this.getDescription(), otherConfigTable.getDescription(), "description", this);
            difference.checkDifference(this.isMultiRow(), otherConfigTable.isMultiRow(), "isMultiRow", this);
            difference.checkDifference(this.getOrdinal(), otherConfigTable.getOrdinal(), "ordinal", this);
            difference.checkDifference(this.isHidden(), otherConfigTable.isHidden(), "isHidden", this);
        }

        return difference;
    }

}
