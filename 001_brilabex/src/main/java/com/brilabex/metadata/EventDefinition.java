/*
 * Holds the metadata for one named event: its category, data shape name, the invocable,
 * property-event and local-only flags, a source name and type, and an aspect collection that also
 * stores audit localization keys. Instances are built empty or with a name and description and
 * then filled through setters, or parsed from XML or JSON. Parsing reads only the name, category,
 * aspects and data shape, so the flags and source fields keep their field defaults in a parsed
 * instance. The same data is written out through XML, JSON, a value collection whose columns
 * createInfoTable declares, difference checks and a clone.
 */
package com.brilabex.metadata;

import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marked as an extension API class that may be instantiated; it is final, and clone copies every
 * field listed below.
 */
@BrilabexExtensionApiClass(since = {6,6}, canInstantiate = true)
public final class EventDefinition extends NamedObject implements ICategorizedObject, IAspectContainer, ICharacteristic, Cloneable
{
    // Data members
    private String								_category = "";
    // Null until set. toXML and toJSON skip it when null or empty, but toValueCollection always
    // wraps it, null included.
    private String 								_dataShapeName 						= null;
    // Boxed so the setter accepts null, in which case isInvocable returns null rather than a
    // default.
    private Boolean 							_isInvocable 					= true;
    private Boolean                             _isPropertyEvent                = false;
    private Boolean                             _isLocalOnly                    = false;
    private AspectCollection 					_aspects 							= new AspectCollection();
    private String								_sourceName 						= "";
    // toJSON and toValueCollection call name() on this value, so it must be non-null before either
    // is called.
    private BrilabexRelationshipTypes 			_sourceType 						= BrilabexRelationshipTypes.Unknown;


    public EventDefinition()
    {
        super();
    }

    public EventDefinition(String name, String description)
    {
        super(name, description);
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public String getDataShapeName()
    {
        return _dataShapeName;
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

    public void setDataShapeName(String value)
    {
        _dataShapeName = value;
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
    public String getSourceName()
    {
        return _sourceName;
    }

    public void setSourceName(String value)
    {
        _sourceName = value;
    }




    // IAspectContainer Implementation
    @Override
    public void setAspects(AspectCollection value)
    {
        // The collection is stored as given, and getAspects returns it without creating one.
        // isRemote, the audit methods and clone therefore need a non-null collection here.
        _aspects = value;
    }

    @Override
    @BrilabexExtensionApiMethod(since = {6,6})
    public AspectCollection getAspects()
    {
        return _aspects;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public Boolean isInvocable()
    {
        return _isInvocable;
    }

    public void setInvocable(Boolean value)
    {
        _isInvocable = value;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public Boolean isLocalOnly()
    {
        return _isLocalOnly;
    }

    public void setLocalOnly(Boolean value)
    {
        _isLocalOnly = value;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public Boolean isPropertyEvent()
    {
        return _isPropertyEvent;
    }

    public void setPropertyEvent(Boolean value)
    {
        _isPropertyEvent = value;
    }

    @BrilabexExtensionApiMethod(since = {6,6})
    public boolean isRemote() { return getAspects().getBooleanAspect("isRemote"); }

    public boolean isAuditable() {
    	// An event counts as auditable exactly when the auditCategoryKey string aspect is present.
    	return this.getAuditCategoryLocalizationToken() != null;
    }
    
    public String getAuditCategoryLocalizationToken() {
    	return this.getAspects().getStringAspect("auditCategoryKey");
    }
    
    public String getAuditMessageLocalizationToken() {
    	return this.getAspects().getStringAspect("auditMessageKey");
    }
    
    public void generateAuditMessageLocalizationToken(Class<?> clazz) {
    	// An existing auditMessageKey is never overwritten. For a class a.b.Widget and an event
    	// named Changed, the key becomes a.b.Widget.Changed.Audit.
    	if (null == this.getAuditMessageLocalizationToken()) {
    		String token = clazz.getName() + '.' + this.getName() + '.' + "Audit";
    		this.getAspects().setStringAspect("auditMessageKey", token);
    	}
    }
    
    public void generateAuditMessageLocalizationToken(Class<?> clazz, String entityName) {
    	if (null == this.getAuditMessageLocalizationToken()) {
    		// The entity name sits between the class and event names. For a.b.Widget, entity Pump1
    		// and event Changed, the key becomes a.b.Widget.Pump1.Changed.Audit.
    		String token = clazz.getName() + '.' + entityName + '.' + this.getName() + '.' + "Audit";
    		this.getAspects().setStringAspect("auditMessageKey", token);
    	}
    }
    
    // Serialization
    public static EventDefinition fromXML(Element element, SerializationOptions options) throws Exception
    {
        EventDefinition eventDefinition = new EventDefinition();

        SerializationUtilities.readNameFromXML(element, eventDefinition);
        SerializationUtilities.readCategoryFromXML(element, eventDefinition);
        SerializationUtilities.readAspectsFromXML(element, eventDefinition, options);

        // Under DOM rules a missing dataShape attribute gives an empty string, not null, so a
        // parsed event without one holds "" here.
        String sDataShape = element.getAttribute("dataShape");
        eventDefinition.setDataShapeName(sDataShape);
        
        return eventDefinition;
    }

    public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception
    {
        ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
        ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        Element element = doc.createElement(name);
        SerializationUtilities.writeNameToXML(element, this);
        SerializationUtilities.writeCategoryToXML(element, this);
        SerializationUtilities.writeAspectsToXML(element, this, options);


        // An empty name is treated like null and leaves the attribute out, so fromXML reads it
        // back as "".
        if (StringUtilities.isNonEmpty(this.getDataShapeName()))
            element.setAttribute("dataShape", this.getDataShapeName());

        return element;
    }

    public static EventDefinition fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception
    {
        EventDefinition eventDefinition = new EventDefinition();

        SerializationUtilities.readNameFromJSON(jsonObject, eventDefinition);
        SerializationUtilities.readCategoryFromJSON(jsonObject, eventDefinition);
        SerializationUtilities.readAspectsFromJSON(jsonObject, eventDefinition, BaseTypes.STRING, options);

        // org.json optString returns "" for a missing key, which matches the XML path.
        String dataShapeName = jsonObject.optString("dataShape");
        eventDefinition.setDataShapeName(dataShapeName);

        return eventDefinition;
    }

    public final JSONObject toJSON(SerializationOptions options) throws Exception
    {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        JSONObject jsonObject = JSONUtilities.createJSON();

        SerializationUtilities.writeNameToJSON(jsonObject, this);
        SerializationUtilities.writeCategoryToJSON(jsonObject, this);
        SerializationUtilities.writeAspectsToJSON(jsonObject, this, options);


        if (StringUtilities.isNonEmpty(this.getDataShapeName()))
            jsonObject.put("dataShape", this.getDataShapeName());

        // fromJSON does not read these two keys, so an event parsed from this output has
        // sourceName "" and sourceType Unknown.
        jsonObject.put("sourceName", this.getSourceName());
        jsonObject.put("sourceType", this.getSourceType().name());


        return jsonObject;
    }

    // Helper Methods
    public static InfoTable createInfoTable()
    {
        InfoTable it = new InfoTable();
        it.addField(new FieldDefinition("name", BaseTypes.STRING));
        it.addField(new FieldDefinition("description", BaseTypes.STRING));
        it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));
        it.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
        it.addField(new FieldDefinition("sourceType", BaseTypes.STRING));
        it.addField(new FieldDefinition("category", BaseTypes.STRING));

        // The column is typed as a data shape name, while toValueCollection supplies the value as
        // a plain string primitive.
        it.addField( new FieldDefinition("dataShape", BaseTypes.DATASHAPENAME));

        return it;
    }

    @Override
    public ValueCollection toValueCollection()
    {
        ValueCollection values = super.toValueCollection();
        // Aspects are turned into a nested info table so that one row can carry the whole
        // collection.
        values.put("aspects", new InfoTablePrimitive(this.getAspects().toInfoTable()));
        values.put("sourceName", new StringPrimitive(this.getSourceName()));
        values.put("sourceType", new StringPrimitive(this.getSourceType().name()));
        values.put("category", new StringPrimitive(this.getCategory()));

        values.put("dataShape", new StringPrimitive(this.getDataShapeName()));

        return values;
    }

    // IDiffableObject Implementation

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
        // Base-class differences come first. When other is not an EventDefinition, only those are
        // returned.
        DifferenceCollection difference = super.getDifferences(other);
        if(other instanceof EventDefinition)
        {
            EventDefinition otherEventDef = (EventDefinition) other;
            
            //source name and source type are not compared

            difference.checkStringDifference(this.getDataShapeName(), otherEventDef.getDataShapeName(), "dataShape", this, true);
            difference.checkStringDifference(this.getCategory(), otherEventDef.getCategory(), "category", this, true);
            // isInvocable and isPropertyEvent are not compared, so two events that differ only in
            // those flags report no difference.
            difference.checkDifference(this.isLocalOnly(), otherEventDef.isLocalOnly(), "isLocalOnly", this);
            difference.checkCollectionDifference(this.getAspects(), otherEventDef.getAspects(), "aspects", this);
        }

        return difference;
    }

    // Cloneable Implementation
    @Override
    public EventDefinition clone()
    {
        // A fresh instance is filled field by field. Only the aspects are deep-copied; the
        // remaining fields are strings, Booleans and an enum, which the copy shares.
        EventDefinition event = new EventDefinition();

        event.setName(this.getName());
        event.setDescription(this.getDescription());

        event.setAspects(_aspects.clone());
        event.setCategory(_category);
        event.setDataShapeName(_dataShapeName);
        event.setInvocable(_isInvocable);
        event.setLocalOnly(_isLocalOnly);
        event.setPropertyEvent(_isPropertyEvent);
        event.setSourceName(_sourceName);
        event.setSourceType(_sourceType);

        return event;
    }


}
