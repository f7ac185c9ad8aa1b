/*
 * Holds the signature and settings of one service: a parameter collection, a result field
 * definition, four boolean flags (open, private, local-only, allow-override), a category, a source
 * name and type, and a lazily created aspect collection. clone copies these parts. toXML, toJSON
 * and toValueCollection write them out, fromXML and fromJSON rebuild them, and getDifferences
 * compares them field by field. Both readers read the result type before the aspects, because the
 * aspect reader is given the result's base type. The aspects also back isAsync, isRemote,
 * isAdminService and isEditable.
 */
package com.brilabex.metadata;

import com.brilabex.common.interfaces.ICharacteristic;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.IAspectContainer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since={6,6}, canInstantiate=true)
public final class ServiceDefinition extends NamedObject implements ICategorizedObject, IAspectContainer, ICharacteristic, Cloneable { 
	
	// Starts empty. setParameters swaps in a whole new collection, so a collection obtained
	// earlier from getParameters is no longer the one this object uses.
	private FieldDefinitionCollection _parameters = new FieldDefinitionCollection();
	// The default result is a field named "result" with base type NOTHING. fromXML and fromJSON
	// keep it when the input has no result part.
	private FieldDefinition _result = new FieldDefinition("result", "result", BaseTypes.NOTHING);
	// These boxed flags start false. toXML unboxes them through Boolean.toString, so they must not
	// be set to null before serializing.
	private Boolean _isOpen = false;
	private Boolean _isPrivate = false;
	private Boolean _isLocalOnly = false;
	private Boolean _isAllowOverride = false;

	// Stays null until getAspects first runs, unless setAspects supplies a collection.
	private AspectCollection _aspects;
	private String _category = "";
	private String _sourceName = "";
	// Starts as Unknown. toJSON and toValueCollection write its enum name, but the XML form and
	// fromJSON do not carry it.
	private BrilabexRelationshipTypes _sourceType = BrilabexRelationshipTypes.Unknown;
	
	public ServiceDefinition() {
	}
	
	public ServiceDefinition(String name, String description) {
		super(name, description);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public FieldDefinitionCollection getParameters() {
		// Returns the live collection, so adding a field to it changes this definition directly.
		return _parameters;
	}
	
	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public String getCategory() {
		return _category;
	}
	
	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public void setCategory(String category) {
		_category = category;
	}
	
	@Deprecated
	@BrilabexExtensionApiMethod(since={6,6}, deprecatedSince={8,4})
	public Boolean isOpen() {
		return _isOpen;
	}

	public void setOpen(Boolean value) {
		_isOpen = value;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public Boolean isPrivate() {
		return _isPrivate;
	}
	
	public void setPrivate(Boolean value) {
		_isPrivate = value;
	}
	
	public Boolean isLocalOnly() {
		return _isLocalOnly;
	}

	public void setLocalOnly(Boolean value) {
		_isLocalOnly = value;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public Boolean isAllowOverride() {
		return _isAllowOverride;
	}
	public void setAllowOverride(Boolean value) {
		_isAllowOverride = value;
	}
	
	// Stores the shape on the result field definition, not on this object, so a later
	// setResultType discards it.
	public void setOutputDataShape(DataShapeDefinition value) {
		_result.setLocalDataShape(value);
	}
	public DataShapeDefinition getInputDataShape() { 
		// Builds a new shape from the current parameters on every call. Nothing is cached, so
		// later parameter changes show up in the next call.
		return new DataShapeDefinition(this.getParameters()); 
	}

	public void setParameters(FieldDefinitionCollection value) { 
		_parameters = value; 
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public FieldDefinition getResultType() {
		return _result;
	}
	public void setResultType(FieldDefinition value) { 
		_result = value; 
	}

	@Override
	@BrilabexExtensionApiMethod(since={6,6})
	public ServiceDefinition clone() {
		// The copy starts with its own empty parameter collection and the default result, and the
		// steps below fill them in.
		ServiceDefinition copy = new ServiceDefinition();
		copy.setName(this.getName());
		copy.setDescription(this.getDescription());
		copy.setCategory(this.getCategory());
		// Aspects, parameters and result are cloned, so changing them on the copy leaves this
		// object alone.
		copy.setAspects(this.getAspects().clone());
		copy.setSourceName(this.getSourceName());
		copy.setSourceType(this.getSourceType());
		// Calls the deprecated isOpen so that the copy still carries the open flag.
		copy.setOpen(this.isOpen());
		copy.setPrivate(this.isPrivate());
	    copy.setLocalOnly(this.isLocalOnly());
		copy.setAllowOverride(this.isAllowOverride());
		
		// clone the parameters (field definitions)
		for(FieldDefinition f : this.getParameters().values())
			copy.getParameters().addFieldDefinition(f.clone());
		
		try { 
			copy.setResultType(this.getResultType().clone());
		} catch (Exception e) {}; // just take the default if we can't copy a custom one
		
		return copy;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public BrilabexRelationshipTypes getSourceType() { 
		return _sourceType; 
	}
	public void setSourceType(BrilabexRelationshipTypes value) { 
		_sourceType = value; 
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public String getSourceName() { 
		return _sourceName; 
	}
	public void setSourceName(String value) { 
		_sourceName = value; 
	}

	@Override
	public void setAspects(AspectCollection value) {
		_aspects = value;
	}

	@Override
	public AspectCollection getAspects() {
		// The collection is created on first access, so callers and clone never get null. The
		// second check inside the lock stops a thread that waited for the lock from replacing a
		// collection another thread has just made.
		if (null == _aspects) {
			synchronized (this) {
				if (null == _aspects) {
					_aspects = new AspectCollection();
				}
			}
		}
		return _aspects;
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isAsync() { 
		// Reads the aspect keyed "isAsync". The three getters below work the same way with
		// "isRemote", "isAdmin" and "isEditable".
		return getAspects().getBooleanAspect("isAsync");
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isRemote() { 
		return getAspects().getBooleanAspect("isRemote");
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isAdminService() { 
		return getAspects().getBooleanAspect("isAdmin");
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isEditable() {
		return getAspects().getBooleanAspect("isEditable");
	}

	public static ServiceDefinition fromXML(Element element, SerializationOptions options) throws Exception {
		// Starts from a default instance, so any part missing from the element keeps the defaults
		// shown in the field declarations.
		ServiceDefinition serviceDefinition = new ServiceDefinition();
		BrilabexRelationshipTypes rt;
		
		// basics
		SerializationUtilities.readNameFromXML(element, serviceDefinition);
		SerializationUtilities.readCategoryFromXML(element, serviceDefinition);
		
		// result
		Element eResultFieldDefinition = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.ResultType.name());
		// Only a child tagged with the ResultType enum name replaces the default result. Without
		// it, the NOTHING-typed "result" field stays.
		if(eResultFieldDefinition != null) {
			FieldDefinition field = FieldDefinition.fromXML(eResultFieldDefinition, options);
			serviceDefinition.setResultType(field);
		}

		// parameters
		rt = BrilabexRelationshipTypes.ParameterDefinitions;
		Element eFieldDefinitionCollection = XMLUtilities.getChildElementByTagName(element, rt.name());
		// Without a ParameterDefinitions child, the empty default parameter collection stays.
		if (eFieldDefinitionCollection != null) {
			FieldDefinitionCollection parameters = FieldDefinitionCollection.fromXML(eFieldDefinitionCollection, options);
			serviceDefinition.setParameters(parameters);
		}
		
		// local only
		String sLocalOnly = element.getAttribute("isLocalOnly");
		// parseBoolean gives true only for "true" in any letter case, and false for every other
		// value, including the empty string DOM returns for an absent attribute. The other three
		// flags below are read the same way.
		try { 
			serviceDefinition.setLocalOnly(Boolean.parseBoolean(sLocalOnly));
		} catch (Exception ex) {
			serviceDefinition.setLocalOnly(false);
		}
		
		// open
		String sOpen = element.getAttribute("isOpen");
		try { 
			serviceDefinition.setOpen(Boolean.parseBoolean(sOpen));
		} catch (Exception ex) {
			serviceDefinition.setOpen(false);
		}
		
		// allow override
		String sAllowOverride = element.getAttribute("isAllowOverride");
		try { 
			serviceDefinition.setAllowOverride(Boolean.parseBoolean(sAllowOverride));
		} catch (Exception ex) {
			serviceDefinition.setAllowOverride(false);
		}
		
		// private
		String sPrivate = element.getAttribute("isPrivate");
		try { 
			serviceDefinition.setPrivate(Boolean.parseBoolean(sPrivate));
		} catch (Exception ex) {
			serviceDefinition.setPrivate(false);
		}
		
		// aspects
		SerializationUtilities.readAspectsFromXML(element, serviceDefinition, serviceDefinition.getResultType().getBaseType(), options);
		
		return serviceDefinition;
	}
	
	public final Element toXML(Document doc, String name, SerializationOptions options) throws Exception {

		// All three arguments are checked before any element is created, so a bad call builds
		// nothing.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// basics
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, this);
		SerializationUtilities.writeCategoryToXML(element, this);
		
		// aspects
		SerializationUtilities.writeAspectsToXML(element, this, options);

		// create 'result' element
		BrilabexRelationshipTypes rt = BrilabexRelationshipTypes.ResultType;
		// The child tags use the ResultType and ParameterDefinitions enum names, which are the
		// tags fromXML looks for. Source name and source type are not written to XML.
		Element eResult = this.getResultType().toXML(doc, rt.name(), options);
		element.appendChild(eResult);

		// parameters
		rt = BrilabexRelationshipTypes.ParameterDefinitions;
		// The four flags then go on as "true" or "false" attributes, which fromXML reads back with
		// parseBoolean.
		Element eFieldDefinitionCollection = this.getParameters().toXML(doc, rt.name(), options);
		element.appendChild(eFieldDefinitionCollection);
		
		// local only
		element.setAttribute("isLocalOnly", Boolean.toString(this.isLocalOnly()));

		// private
		element.setAttribute("isPrivate", Boolean.toString(this.isPrivate()));

		// allow override
		element.setAttribute("isAllowOverride", Boolean.toString(this.isAllowOverride()));
		
		// open
		element.setAttribute("isOpen", Boolean.toString(this.isOpen()));

		return element;
	}
	
	public static ServiceDefinition fromJSON(JSONObject jsonObject, SerializationOptions options) throws Exception {
		ServiceDefinition serviceDefinition = new ServiceDefinition();

		// basics
		SerializationUtilities.readNameFromJSON(jsonObject, serviceDefinition);
		SerializationUtilities.readCategoryFromJSON(jsonObject, serviceDefinition);
		
		// result
		JSONObject jsonFieldDefinition = jsonObject.optJSONObject("resultType");
		// optJSONObject returns null when the key is absent or is not an object, so in that case
		// the default result is kept.
		if (jsonFieldDefinition != null) {
			FieldDefinition type = FieldDefinition.fromJSON(jsonFieldDefinition, options);
			serviceDefinition.setResultType(type);
		}
		
		// parameters
		JSONObject jsonFieldDefinitionCollection = jsonObject.optJSONObject("parameterDefinitions");
		if (jsonFieldDefinitionCollection != null) {
			FieldDefinitionCollection parameters = FieldDefinitionCollection.fromJSON(jsonFieldDefinitionCollection, options);
			serviceDefinition.setParameters(parameters);
		}
		
		// aspects
		SerializationUtilities.readAspectsFromJSON(jsonObject, serviceDefinition, serviceDefinition.getResultType().getBaseType(), options);
		
		// local only
		serviceDefinition.setLocalOnly(jsonObject.optBoolean("isLocalOnly", false));
		
		// private
		serviceDefinition.setPrivate(jsonObject.optBoolean("isPrivate", false));
		
		// allow override
		serviceDefinition.setAllowOverride(jsonObject.optBoolean("isAllowOverride", false));
		
		// open
		serviceDefinition.setOpen(jsonObject.optBoolean("isOpen", false));
		
		// Flags missing from the JSON become false through optBoolean. The sourceName and
		// sourceType keys are not read.
		return serviceDefinition;
	}
	
	public final JSONObject toJSON(SerializationOptions options) throws Exception {

		// Only options is checked. The result and parameter serializers receive the same options.
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		// basics
		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, this);
		SerializationUtilities.writeCategoryToJSON(jsonObject, this);
		
		// aspects
		SerializationUtilities.writeAspectsToJSON(jsonObject, this, options);
		
		// result
		JSONObject jsonFieldDefinition = this.getResultType().toJSON(options);
		// The keys "resultType" and "parameterDefinitions" are the ones fromJSON reads back.
		jsonObject.put("resultType", jsonFieldDefinition);
		
		// parameters
		JSONObject jsonFieldDefinitionCollection = this.getParameters().toJSON(options);
		jsonObject.put("parameterDefinitions", jsonFieldDefinitionCollection);
		
		// local only
		jsonObject.put("isLocalOnly", this.isLocalOnly());

		// private
		jsonObject.put("isPrivate", this.isPrivate());

		// allow override
		jsonObject.put("isAllowOverride", this.isAllowOverride());

		// open
		jsonObject.put("isOpen", this.isOpen());
		
		// source name
		jsonObject.put("sourceName", this.getSourceName());
		
		// source type
		jsonObject.put("sourceType", this.getSourceType().name());
		
		// Besides what fromJSON reads, the object also carries sourceName and the sourceType enum
		// name.
		return jsonObject;
	}
	
	// Builds an empty table with twelve columns. The ten besides name and description are exactly
	// the keys toValueCollection adds, with the same types, so its rows line up with these
	// columns.
	public static InfoTable createInfoTable() {

		// create information table and add required fields
		InfoTable it = new InfoTable();
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("description", BaseTypes.STRING));
		it.addField(new FieldDefinition("aspects", BaseTypes.INFOTABLE));
		it.addField(new FieldDefinition("sourceName", BaseTypes.STRING));
		it.addField(new FieldDefinition("sourceType", BaseTypes.STRING));
		it.addField(new FieldDefinition("category", BaseTypes.STRING));
		it.addField(new FieldDefinition("isLocalOnly", BaseTypes.BOOLEAN));
		it.addField(new FieldDefinition("isPrivate", BaseTypes.BOOLEAN));
		it.addField(new FieldDefinition("isAllowOverride", BaseTypes.BOOLEAN));
		it.addField(new FieldDefinition("isOpen", BaseTypes.BOOLEAN));
		it.addField(new FieldDefinition("resultType", BaseTypes.INFOTABLE));
		it.addField(new FieldDefinition("parameterDefinitions", BaseTypes.INFOTABLE));
		return it;
	}

	// Adds ten values to the base row. Aspects, the result and the parameters are nested as info
	// tables, and sourceType is stored as its enum name.
	@Override
	public ValueCollection toValueCollection() {
		
		// base
		ValueCollection values = super.toValueCollection();

		// aspects field
		values.put("aspects", new InfoTablePrimitive(this.getAspects().toInfoTable()));
		
		// sourceName field
		values.put("sourceName", new StringPrimitive(this.getSourceName()));
		
		// sourceType field
		values.put("sourceType", new StringPrimitive(this.getSourceType().name()));
		
		// category field
		values.put("category", new StringPrimitive(this.getCategory()));

		// local only field
		values.put("isLocalOnly", new BooleanPrimitive(this.isLocalOnly()));
		
		// private field
		values.put("isPrivate", new BooleanPrimitive(this.isPrivate()));
		
		// allow override
		values.put("isAllowOverride", new BooleanPrimitive(this.isAllowOverride()));
		
		// open
		values.put("isOpen", new BooleanPrimitive(this.isOpen()));
		
		// result field
		values.put("resultType", new InfoTablePrimitive(MetadataUtilities.createInfoTable(this.getResultType())));
		
		// parameters field
		values.put("parameterDefinitions", new InfoTablePrimitive(MetadataUtilities.createInfoTable(this.getParameters())));
		
		return values;
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		// The base differences come first. The collection's name is then set to this object's
		// name, and its description to the simple class name, "ServiceDefinition".
		DifferenceCollection difference = super.getDifferences(other);
		difference.setName(this.getName());
		difference.setDescription(this.getClass().getSimpleName());

		// When other is not a ServiceDefinition, only the base differences are returned. Source
		// name and source type are never compared.
		if(other instanceof ServiceDefinition) {
			ServiceDefinition otherServiceDef = (ServiceDefinition) other;
			
			// FieldDefinitionCollection -> parameterDefinitions
			difference.checkCollectionDifference(this.getParameters(), otherServiceDef.getParameters(), "parameterDefinitions", this);

			// FieldDefinition -> resultType
			difference.checkCollectionDifference(this.getResultType(), otherServiceDef.getResultType(), "resultType", this);

			// aspects
			difference.checkCollectionDifference(this.getAspects(), otherServiceDef.getAspects(), "aspects", this);

			// category
			difference.checkStringDifference(this.getCategory(), otherServiceDef.getCategory(), "category", this, true);

			// allow override
			difference.checkDifference(this.isAllowOverride(), otherServiceDef.isAllowOverride(), "isAllowOverride", this);

			// local only
			difference.checkDifference(this.isLocalOnly(), otherServiceDef.isLocalOnly(), "isLocalOnly", this);

			// open
			difference.checkDifference(this.isOpen(), otherServiceDef.isOpen(), "isOpen",  this);

			// private
			difference.checkDifference(this.isPrivate(), otherServiceDef.isPrivate(), "isPrivate",  this);
		}

		return difference;
	}
}
