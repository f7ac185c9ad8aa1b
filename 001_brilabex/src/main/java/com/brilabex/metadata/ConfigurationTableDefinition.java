/*
 * Holds the metadata of one configuration table: category, data shape both as an object and by
 * name, single or multi row, ordinal, hidden flag and the source it came from. It converts to and
 * from JSON and XML attributes, builds a one-row InfoTable and reports per-property differences
 * against another definition. Serialization carries only the data shape name. Both fromJSON and
 * fromXML pass null for the DataShapeDefinition object, so that object is absent until
 * setDataShape is called.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Objects;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public final class ConfigurationTableDefinition extends NamedObject
{
    // Objects built by the no-argument, six-argument or seven-argument constructors keep
    // ANNOTATION. Reading JSON or XML without a source value gives IMPORT.
    public enum ConfigurationTableSource {
        ANNOTATION,
        IMPORT,
        REST
    }

    private static final long serialVersionUID = 1L;

    private String _category;
    private DataShapeDefinition _dataShape;
    // Only the nine-argument constructor and setDataShapeName assign this, so the other
    // constructors leave it null.
    private String _dataShapeName;
    private boolean _isMultiRow;
    private int _ordinal;
    private boolean _isHidden = false;
    // Serialization, diffing and asInfoTable call name() on this value, so they expect it to be
    // non-null. The nine-argument constructor enforces that.
    private ConfigurationTableSource _configurationTableSource = ConfigurationTableSource.ANNOTATION;

    public ConfigurationTableDefinition() {
    }

    public ConfigurationTableDefinition(String name, String description, String category, DataShapeDefinition dataShape, boolean isMultiRow, int ordinal) {
        // Same as the seven-argument form with the hidden flag off.
        this(name, description, category, dataShape, isMultiRow, ordinal, false);
    }

    // Leaves the data shape name null and the source at ANNOTATION.
    public ConfigurationTableDefinition(String name, String description, String category, DataShapeDefinition dataShape, boolean isMultiRow, int ordinal, boolean isHidden) {
        super(name, description);
        this._category = category;
        this._dataShape = dataShape;
        this._isMultiRow = isMultiRow;
        this._ordinal = ordinal;
        this._isHidden = isHidden;
    }

    public ConfigurationTableDefinition(String name, String description, String category, String dataShapeName, DataShapeDefinition dataShape, boolean isMultiRow, int ordinal
            , ConfigurationTableSource configurationTableSource, boolean isHidden) {
        super(name, description);
        
        // The checks run after super(name, description) because the super call has to come first.
        // Description, category and the data shape object may still be null.
        Objects.requireNonNull(name, "Name cannot be null when creating a configuration table definition.");
        Objects.requireNonNull(dataShapeName, "DataShape name cannot be null when creating a configuration table definition.");
        Objects.requireNonNull(configurationTableSource, "ConfigurationTableSource cannor be null when creating a configuration table definition.");
        
        this._category = category;
        this._dataShapeName = dataShapeName;
        this._dataShape = dataShape;
        this._isMultiRow = isMultiRow;
        this._ordinal = ordinal;
        this._configurationTableSource = configurationTableSource;
        this._isHidden = isHidden;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public String getCategory() {
        return this._category;
    }
    public void setCategory(String value) {
        this._category = value;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public DataShapeDefinition getDataShape() {
        return this._dataShape;
    }
    public void setDataShape(DataShapeDefinition value) {
        this._dataShape = value;
    }
    
    public String getDataShapeName() {
        return this._dataShapeName;
    }

    public void setDataShapeName(String dataShapeName) {
        this._dataShapeName= dataShapeName;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean isMultiRow() {
        return this._isMultiRow;
    }
    public void setMultiRow(boolean value) {
        this._isMultiRow = value;
    }

    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public int getOrdinal() {
        return this._ordinal;
    }
    public void setOrdinal(int value) {
        this._ordinal = value;
    }
    
    @BrilabexExtensionApiMethod(since = { 7, 4 })
    public boolean isHidden(){
    	return this._isHidden;
    }
    public void setHidden(boolean value){
    	this._isHidden = value;
    }

    public ConfigurationTableSource getConfigurationTableSource() {
        return this._configurationTableSource;
    }

    public void setConfigurationTableSource(ConfigurationTableSource configurationTableSource) {
        this._configurationTableSource = configurationTableSource;
    }

    public static ConfigurationTableDefinition fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
        // getString throws when "name" is missing, so name is the only required key. The others
        // fall back to defaults: null strings, ordinal 0 and false flags.
        String name = jsonObject.getString("name");
        String description = jsonObject.optString("description", null);
        String category = jsonObject.optString("category", null);
        int ordinal = jsonObject.optInt("ordinal", 0);
        boolean multiRow = jsonObject.optBoolean("isMultiRow", false);
        String datashapeName = jsonObject.optString("dataShapeName", null);
        ConfigurationTableSource cSource = ConfigurationTableDefinition.ConfigurationTableSource.IMPORT;
        String source = jsonObject.optString("source", null);
        if(source != null) {
            // valueOf needs the exact constant name. "REST" works, while "rest" or an unknown word
            // throws IllegalArgumentException. A missing key keeps IMPORT.
            cSource = ConfigurationTableDefinition.ConfigurationTableSource.valueOf(source);
        }
        boolean isHidden = jsonObject.optBoolean("isHidden", false);
        return new ConfigurationTableDefinition(name, description, category, datashapeName, null, multiRow, ordinal, cSource, isHidden);
    }

    public JSONObject toJSON(SerializationOptions options) throws Exception {

        JSONObject json = JSONUtilities.createJSON();
        // A null description, category or data shape name leaves its key out, as the put overrides
        // show. fromJSON then reads it back as null through its optString defaults.
        json.put("name", this.getName());
        json.put("description", this.getDescription());
        json.put("category", this.getCategory());
        json.put("ordinal", this.getOrdinal());
        json.put("isMultiRow", this.isMultiRow());
        json.put("dataShapeName", this.getDataShapeName());
        // Writes the constant name, which fromJSON and fromXML turn back into the same value with
        // valueOf.
        json.put("source", this.getConfigurationTableSource().name());
        json.put("isHidden", this.isHidden());

        return json;
    }

    public static ConfigurationTableDefinition fromXML(Element element, SerializationOptions options) throws Exception {

        // DOM getAttribute returns an empty string for an absent attribute. That is why
        // description and category are tested for blank and set to null below.
        String name = element.getAttribute("name");
        String description = element.getAttribute("description");
        if (StringUtilities.isBlank(description)) {
            description = null;
        }
        String category = element.getAttribute("category");
        if (StringUtilities.isBlank(category)) {
            category = null;
        }
        int ordinal = StringUtilities.parseInt(element.getAttribute("ordinal"));
        // Boolean.parseBoolean gives true only for "true" in any letter case, so an absent
        // attribute reads as false.
        boolean multiRow = Boolean.parseBoolean(element.getAttribute("isMultiRow"));
        // Unlike description and category, this is not blanked. An absent attribute gives an empty
        // string, which still passes the constructor's null check.
        String datashapeName = element.getAttribute("dataShapeName");
        ConfigurationTableDefinition.ConfigurationTableSource cSource = ConfigurationTableDefinition.ConfigurationTableSource.IMPORT;
        String source = element.getAttribute("source");
        // An empty or absent source keeps IMPORT, and any other text must match a constant name
        // exactly.
        if(!StringUtilities.isNullOrEmpty(source)) {
            cSource = ConfigurationTableDefinition.ConfigurationTableSource.valueOf(source);
        }
        boolean isHidden = Boolean.parseBoolean(element.getAttribute("isHidden"));
        return new ConfigurationTableDefinition(name, description, category, datashapeName, null, multiRow, ordinal, cSource, isHidden);
    }

    public Element toXML(Document doc, String name, SerializationOptions options) throws Exception {

        Element element = doc.createElement(name);

        element.setAttribute("name", this.getName());
        element.setAttribute("description", this.getDescription());
        element.setAttribute("category", this.getCategory());
        // The ordinal goes out as decimal text and the flags as "true" or "false", which are the
        // forms fromXML parses back.
        element.setAttribute("ordinal", Integer.toString(this.getOrdinal()));
        element.setAttribute("isMultiRow", Boolean.toString(this.isMultiRow()));
        element.setAttribute("dataShapeName", this.getDataShapeName());
        element.setAttribute("source", this.getConfigurationTableSource().name());
        element.setAttribute("isHidden", Boolean.toString(this.isHidden()));
        

        return element;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) 
    {
        // Starts from the parent's differences. When other is not a ConfigurationTableDefinition,
        // those are all that is returned.
        DifferenceCollection difference = super.getDifferences(other);
        if (other instanceof ConfigurationTableDefinition) {
            ConfigurationTableDefinition otherObj = (ConfigurationTableDefinition) other;
            difference.checkStringDifference(this.getCategory(), otherObj.getCategory(), "category", this, true);
            // Scalar properties are compared as text, so ordinals 3 and 4 are compared as "3" and
            // "4", and booleans as "true" and "false".
            difference.checkStringDifference(String.valueOf(this.getOrdinal()), String.valueOf(otherObj.getOrdinal()), "ordinal", this, true);
            difference.checkStringDifference(String.valueOf(this.isMultiRow()), String.valueOf(otherObj.isMultiRow()), "isMultiRow", this, true);
            difference.checkStringDifference(this.getDataShapeName(), otherObj.getDataShapeName(), "dataShapeName", this, true);
            difference.checkStringDifference(this.getConfigurationTableSource().name(), otherObj.getConfigurationTableSource().name(), "source", this, true);
            difference.checkStringDifference(String.valueOf(this.isHidden()), String.valueOf(otherObj.isHidden()), "isHidden", this, true);
            // The data shape object is compared on its own, apart from its name. Two definitions
            // with the same name but different shape contents can therefore still differ here.
            difference.checkDifference(this.getDataShape(), otherObj.getDataShape(), "dataShape", this);
        }
        return difference;
    }
    
    public InfoTable asInfoTable() {
        // Builds a fresh data shape of eight fields and then one row whose keys match those field
        // names. Only the data shape name is included, not its fields.
        InfoTable configTableAsInfoTable = new InfoTable();
        DataShapeDefinition configTableDatashape = configTableAsInfoTable.getDataShape();
        configTableDatashape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
        configTableDatashape.addFieldDefinition(new FieldDefinition("description", BaseTypes.STRING));
        configTableDatashape.addFieldDefinition(new FieldDefinition("dataShapeName", BaseTypes.STRING));
        configTableDatashape.addFieldDefinition(new FieldDefinition("source", BaseTypes.STRING));
        configTableDatashape.addFieldDefinition(new FieldDefinition("category", BaseTypes.STRING));
        configTableDatashape.addFieldDefinition(new FieldDefinition("ordinal", BaseTypes.INTEGER));
        configTableDatashape.addFieldDefinition(new FieldDefinition("isMultiRow", BaseTypes.BOOLEAN));
        configTableDatashape.addFieldDefinition(new FieldDefinition("isHidden", BaseTypes.BOOLEAN));
        
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(this.getName()));
        values.put("description", new StringPrimitive(this.getDescription()));
        values.put("dataShapeName", new StringPrimitive(this.getDataShapeName()));
        values.put("source", new StringPrimitive(this.getConfigurationTableSource().name()));
        values.put("category", new StringPrimitive(this.getCategory()));
        // The int is autoboxed to Integer and passed as a Number.
        values.put("ordinal", new IntegerPrimitive((Number) this.getOrdinal()));
        values.put("isMultiRow", new BooleanPrimitive(this.isMultiRow()));
        values.put("isHidden", new BooleanPrimitive(this.isHidden()));
        configTableAsInfoTable.addRow(values);
        return configTableAsInfoTable;
    }
}
