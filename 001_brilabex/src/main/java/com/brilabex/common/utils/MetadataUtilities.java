package com.brilabex.common.utils;

import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.EventDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.IEntityDefinition;
import com.brilabex.metadata.PropertyDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinitionBase;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;

/**
 * A friendly place to put metadata-related static methods
 */
public final class MetadataUtilities {
	
	/**
	 * Private to force utility class status
	 */
	private MetadataUtilities() {
		
	}
	
	/**
	 * Cap for nested data shapes. A call at depth 0 writes nested shapes at depths 1 through 5,
	 * and fields of the shape at depth 5 carry no "dataShape" entry. This also ends a data shape
	 * that refers back to itself.
	 */
	private static final int MAX_RECURSION_DEPTH = 5;
	
	/**
	 * Gets the data shape definition for the passed in service definition
	 *
	 * @param dataShapeProvider Source of primitives and types
	 * @param serviceDefinition Service definition
	 * @param entityDataShape Entity data shape whose fields are added when the result type uses it, may be null
	 * @return DataShapeDefinition for the passed in service definition
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider dataShapeProvider, ServiceDefinition serviceDefinition, DataShapeDefinition entityDataShape) {

		// Determine the output data shape for this service
		DataShapeDefinition output = null;
		
		if(serviceDefinition.getResultType().getBaseType() == BaseTypes.INFOTABLE) {

			if (serviceDefinition.getResultType().hasDataShape()) {
				
				// Get the data shape defined in the resulttype
				output = MetadataUtilities.getDataShapeDefinition(dataShapeProvider, serviceDefinition.getResultType());
			}

			// If we dont have one yet, create a new one
			output = getDataShapeDefinition(output, serviceDefinition, dataShapeProvider);

			// Add data shape for the result type to this data shape
			if (serviceDefinition.getResultType().isEntityDataShape() && entityDataShape != null) {

				// Add all the fields in the referenced data shape to this data shape
				for (FieldDefinition field : entityDataShape.getFields().values()) {
					// Entity data shape fields are added after any stream or data table entry
					// fields.
					output.addFieldDefinition(field);
				}
			}
		}
		else{
			
			// At the very least make a new one
			output = new DataShapeDefinition();
			
			// We have a field to add to the data shape - if the field is nothing then it should not appear in the
			// Output datashape
			if(serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING){
				// Added as a clone rather than as the service's result type instance.
				output.addFieldDefinition(serviceDefinition.getResultType().clone());
			}
		}
		
		// Never null. An infotable result always gets a shape from the helper. Any other result
		// gets a new shape, which is empty for NOTHING and otherwise holds the one result field.
		return output;
	}
	
	/**
	 * Adds the stream or data table entry fields to the output data shape when the service result type needs them
	 *
	 * @param output Data shape to start from, may be null
	 * @param serviceDefinition Service definition
	 * @param dsProvider Source of the entry data shapes
	 * @return DataShapeDefinition
	 */
	private static DataShapeDefinition getDataShapeDefinition(DataShapeDefinition output, ServiceDefinition serviceDefinition, IDataShapeDefinitionProvider dsProvider) {

		// If we don't have the requested datashape then make a new empty one
		if(output == null) {

			// A result type without a resolvable data shape starts from an empty one, so this
			// helper never returns null.
			output = new DataShapeDefinition();
		}
		
		// Cloned before entry fields are added, so the shape passed in is not changed; it may be
		// the result type's local shape or the provider's. Content crawler entries take the data
		// table entry fields. A result type that is no kind of entry returns the passed-in shape
		// as is.
		if(serviceDefinition.getResultType().isStreamEntry()) {

			// Needs to be additive
			output = output.clone();

			// Get the data shape definition from the relationship type
			DataShapeDefinition entryDataShape = dsProvider.getDataShapeDefinition(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry.name());

			// Add each of the fields in the stream data shape to our return data shape
			for(FieldDefinition entryField : entryDataShape.getFields().values()) {

				output.addFieldDefinition(entryField);
			}
		}
		else if(serviceDefinition.getResultType().isDataTableEntry() ||
				serviceDefinition.getResultType().isContentCrawlerEntry()) {
			
			// Needs to be additive
			output = output.clone();

			// Get the data shape definition from the relationship type
			DataShapeDefinition entryDataShape = dsProvider.getDataShapeDefinition(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry.name());

			// Add each of the fields in the entry data shape to our return data shape
			for(FieldDefinition entryField : entryDataShape.getFields().values()) {

				output.addFieldDefinition(entryField);
			}
		}		
		

		return output;
	}	
	
	/**
	 * Get the data shape definition for this metadata item
	 *
	 * @param dataShapeProvider Source of primitives and types
	 * @param serviceDefinition Service definition
	 * @return DataShapeDefinition for the metadata item
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider dataShapeProvider, ServiceDefinition serviceDefinition) {
	
		// Don't need any entity data shape since the result field is regenerated
		return getDataShapeDefinition(dataShapeProvider, serviceDefinition, null);
	}
	
	/**
	 * Get the data shape definition for this metadata item
	 *
	 * @param dataShapeProvider Source of primitives and types
	 * @param fieldDefinition Field definition
	 * @return DataShapeDefinition for the metadata item
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider dataShapeProvider, FieldDefinition fieldDefinition) {
		
		// If this is an infotable and a local data shape then we have a local data shape definition.
		if (fieldDefinition.getBaseType() == BaseTypes.INFOTABLE) {

			// A local data shape wins over a data shape name. The name is consulted only when
			// there is no local shape.
			if (fieldDefinition.getLocalDataShape() != null)
			{
				// Return it
				return fieldDefinition.getLocalDataShape();
			}
			else
			{
				// This is the name of the aspect
				String aspectDataShape = fieldDefinition.getDataShapeName();
			
				// If we have one then get it from the platform and return it
				if (StringUtilities.isNonEmpty(aspectDataShape)) {
					
					// Whatever the provider returns is passed on, null included.
					return dataShapeProvider.getDataShapeDefinition(aspectDataShape);
				}
			}
		}
		
		// We have no field data shape - we are not an infotable or we have a datashape aspect that is empty
		return null;
	}
	
	/**
	 * Get the data shape definition for this metadata item
	 *
	 * @param dataShapeProvider Source of primitives and types
	 * @param eventDefinition Event definition
	 * @return DataShapeDefinition for the metadata item
	 */
	public static DataShapeDefinition getDataShapeDefinition(IDataShapeDefinitionProvider dataShapeProvider, EventDefinition eventDefinition) {
		
		// If the event names a data shape then look it up
		if(StringUtilities.isNonEmpty(eventDefinition.getDataShapeName())) {

			// Return that data shape
			return dataShapeProvider.getDataShapeDefinition(eventDefinition.getDataShapeName());
		}
		else
		{
			// An event without a data shape name has no payload shape.
			return null;
		}
	}
	
	/**
	 * Gets the JSON representation of the a data shape and all of its referenced entities
	 *
	 * @param entity A data shape used to generate JSON metadata
	 * @param options serialization options
	 * @return JSON representation of the entity
	 * @throws Exception
	 */
	public static final JSONObject toJSONMetadataRecursive(
			IDataShapeDefinitionProvider dataShapeProvider, 
			DataShapeDefinition entity, int depth, SerializationOptions options) throws Exception {

		ArgumentValidator.validateNotNull(dataShapeProvider, "Argument [dataShapeProvider] can not be null.");
		ArgumentValidator.validateNotNull(entity, "Argument [entity] can not be null.");
		// Depth 0 is the top level. A negative start is rejected before any work.
		if(0 > depth) throw new IllegalArgumentException("Argument [depth] can not be negative.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject jsonObject = JSONUtilities.createJSON();
		JSONObject jsonFields = JSONUtilities.createJSON();
		// depth is raised for each field that recurses and is reset to this value after every
		// field, so sibling fields all nest at depth + 1 instead of counting up. With depth 0 and
		// three infotable fields, each nested shape is written at depth 1, not at 1, 2 and 3.
		int startingDepth = depth;
		
		// Iterate through fields in the entity and add them to the metadata
		for (FieldDefinition field : entity.getFields().values()) {

			JSONObject jsonField = field.toJSON(options);
			
			// Dont get the data shape if we are going ones that far
			if (depth < MAX_RECURSION_DEPTH) {
			
				// The nested shape is looked up only below the cap. A field that is not an
				// infotable, or that has neither a local shape nor a data shape name, yields null
				// and gets no "dataShape" entry.
				DataShapeDefinition fieldDataShape = getDataShapeDefinition(dataShapeProvider, field);
	
				DataShapeDefinition effectiveDataShape = fieldDataShape;
				
				if (fieldDataShape != null) {
	
					// Entry fields are merged only when the field already resolves to a data
					// shape. An entry field without one is written without "dataShape".
					if (field.isStreamEntry()) {
						
						// Get the data shape definition from the relationship type
						DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry.name());
						
						// Cloned before the stream entry fields are added, so the field's local
						// shape or the provider's shape is not changed.
						effectiveDataShape = fieldDataShape.clone();
											
						// Add each of the fields in the stream data shape to our return data shape
						for (FieldDefinition entryField : entryDataShape.getFields().values()) {
							
							effectiveDataShape.addFieldDefinition(entryField);
						}
					}
					else if(field.isDataTableEntry())
					{
						// Get the data shape definition from the relationship type
						DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry.name());
						
						// Cloned for the same reason, here before the data table entry fields are
						// added.
						effectiveDataShape = fieldDataShape.clone();
											
						// Add each of the fields in the entry data shape to our return data shape
						for (FieldDefinition entryField : entryDataShape.getFields().values()) {
							
							effectiveDataShape.addFieldDefinition(entryField);
						}
					}
					
					depth++;
					// Recurse
					JSONObject jsonFieldDataShape = toJSONMetadataRecursive(dataShapeProvider, effectiveDataShape, depth, options);
					
					// Store it
					jsonField.put("dataShape", jsonFieldDataShape);
					
				}
			}

			// JSONObject.put replaces an earlier entry with the same key, so each field name
			// appears once.
			jsonFields.put(field.getName(), jsonField);
			depth = startingDepth;
		}
		
		// Result form is {"fieldDefinitions": {fieldName: fieldJson, ...}}. An infotable field's
		// JSON may hold a nested "dataShape" of the same form.
		jsonObject.put("fieldDefinitions", jsonFields);
		
		return jsonObject;
	}
	
	
	
	
	
	/**
	 * Walks a data shape and all of its referenced entities like toJSONMetadataRecursive
	 *
	 * @param entity A data shape used to generate metadata
	 * @param options serialization options
	 * @return a new, empty infotable; the JSON built while walking is not returned
	 * @throws Exception
	 */
	public static final InfoTable toInfoTableRecursive(
			IDataShapeDefinitionProvider dataShapeProvider, 
			DataShapeDefinition entity, int depth, SerializationOptions options) throws Exception {

		ArgumentValidator.validateNotNull(dataShapeProvider, "Argument [dataShapeProvider] can not be null.");
		ArgumentValidator.validateNotNull(entity, "Argument [entity] can not be null.");
		if(0 > depth) throw new IllegalArgumentException("Argument [depth] can not be negative.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		InfoTable it = new InfoTable();
		JSONObject jsonObject = JSONUtilities.createJSON();
		JSONObject jsonFields = JSONUtilities.createJSON();
		int startingDepth = depth;
		
		// Iterate through fields in the entity and add them to the metadata
		for (FieldDefinition field : entity.getFields().values()) {

			JSONObject jsonField = field.toJSON(options);
			
			// Dont get the data shape if we are going ones that far
			if (depth < MAX_RECURSION_DEPTH) {
			
				DataShapeDefinition fieldDataShape = getDataShapeDefinition(dataShapeProvider, field);
	
				DataShapeDefinition effectiveDataShape = fieldDataShape;
				
				if (fieldDataShape != null) {
	
					if (field.isStreamEntry()) {
						
						// Get the data shape definition from the relationship type
						DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(RelationshipTypes.BrilabexRelationshipTypes.StreamEntry.name());
						
						effectiveDataShape = fieldDataShape.clone();
											
						// Add each of the fields in the stream data shape to our return data shape
						for (FieldDefinition entryField : entryDataShape.getFields().values()) {
							
							effectiveDataShape.addFieldDefinition(entryField);
						}
					}
					else if(field.isDataTableEntry())
					{
						// Get the data shape definition from the relationship type
						DataShapeDefinition entryDataShape = dataShapeProvider.getDataShapeDefinition(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry.name());
						
						effectiveDataShape = fieldDataShape.clone();
											
						// Add each of the fields in the entry data shape to our return data shape
						for (FieldDefinition entryField : entryDataShape.getFields().values()) {
							
							effectiveDataShape.addFieldDefinition(entryField);
						}
					}
					
					// Nested levels are written by toJSONMetadataRecursive, under the same depth
					// cap.
					depth++;
					// Recurse
					JSONObject jsonFieldDataShape = toJSONMetadataRecursive(dataShapeProvider, effectiveDataShape, depth, options);
					
					// Store it
					jsonField.put("dataShape", jsonFieldDataShape);
					
				}
			}

			jsonFields.put(field.getName(), jsonField);
			depth = startingDepth;
		}
		
		jsonObject.put("fieldDefinitions", jsonFields);
		
		return it;
	}	

	/**
	 * Gets the simple JSON representation of the an event definition and all referenced entities
	 *
	 * @param dataShapeProvider
	 * @param eventDefinition event whose metadata we want to write to JSON
	 * @param options serialization options
	 * @return a simple JSON representation of the event definition
	 * @throws Exception
	 */
	public static final JSONObject toJSONSimpleMetadata(
			IDataShapeDefinitionProvider dataShapeProvider, 
			EventDefinition eventDefinition, SerializationOptions options) throws Exception {
		
		ArgumentValidator.validateNotNull(dataShapeProvider, "Argument [dataShapeProvider] can not be null.");
		ArgumentValidator.validateNotNull(eventDefinition, "Argument [eventDefinition] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONObject jsonObject = JSONUtilities.createJSON();

		SerializationUtilities.writeNameToJSON(jsonObject, eventDefinition);
		SerializationUtilities.writeCategoryToJSON(jsonObject, eventDefinition);
		SerializationUtilities.writeAspectsToJSON(jsonObject, eventDefinition, options);
		
		jsonObject.put("sourceName", eventDefinition.getSourceName());
		jsonObject.put("sourceType", eventDefinition.getSourceType().name());

		// Get the data shape for this event
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, eventDefinition);
				
		// dsd is null when the event names no data shape, and the EventData entry is then left
		// out.
		if(dsd != null) {
	
			// Add the payload data shape
			JSONObject jsonPayload = toJSONMetadataRecursive(dataShapeProvider, dsd, 0, options);
			
			// The payload carries the event's data shape name as a "dataShape" aspect next to its
			// field definitions.
			AspectCollection aspects = new AspectCollection();
			
			aspects.put("dataShape", new StringPrimitive(eventDefinition.getDataShapeName()));
			
			jsonPayload.put("aspects", aspects.toJSON());

			// The payload is keyed by the EventData relationship type name.
			jsonObject.put(RelationshipTypes.BrilabexRelationshipTypes.EventData.name(), jsonPayload);
		}

		return jsonObject;
	}
	
	/**
	 * Gets the simple JSON representation of the a property definition and all referenced entities
	 *
	 * @param dataShapeProvider
	 * @param propertyDefinition property whose metadata we want to write to JSON
	 * @param options serialization options
	 * @return a simple JSON representation of the property definition
	 * @throws Exception
	 */
	public static final JSONObject toJSONSimpleMetadata(
			IDataShapeDefinitionProvider dataShapeProvider, 
			PropertyDefinition propertyDefinition, SerializationOptions options) throws Exception {
		
		ArgumentValidator.validateNotNull(dataShapeProvider, "Argument [dataShapeProvider] can not be null.");
		ArgumentValidator.validateNotNull(propertyDefinition, "Argument [propertyDefinition] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONObject jsonObject = JSONUtilities.createJSON();

		SerializationUtilities.writeNameToJSON(jsonObject, propertyDefinition);
		SerializationUtilities.writeCategoryToJSON(jsonObject, propertyDefinition);
		SerializationUtilities.writeAspectsToJSON(jsonObject, propertyDefinition, options);
		
		jsonObject.put("sourceName", propertyDefinition.getSourceName());
		jsonObject.put("sourceType", propertyDefinition.getSourceType().name());
		jsonObject.put("baseType", propertyDefinition.getBaseType().name());
		jsonObject.put("ordinal", propertyDefinition.getOrdinal());

		// Get the data shape for this property
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, propertyDefinition);
				
		// dsd is null for a property that resolves to no data shape, and "dataShape" is then left
		// out.
		if(dsd != null) {
	
			// Add the data shape recursive
			JSONObject jsonDataShape = toJSONMetadataRecursive(dataShapeProvider, dsd, 0, options);
			 
			// This is the name of the data shape for the infotable.
			String aspectDataShape = propertyDefinition.getDataShapeName();
		
			// Only a named data shape becomes an aspect. A property without a data shape name gets
			// "dataShape" with no "aspects" entry.
			if (StringUtilities.isNonEmpty(aspectDataShape)) {
				
				AspectCollection aspects = new AspectCollection();
				
				aspects.put("dataShape", new StringPrimitive(aspectDataShape));
				
				jsonDataShape.put("aspects", aspects.toJSON());
			}
			
			jsonObject.put("dataShape", jsonDataShape);
		}

		return jsonObject;
	}
	
	/**
	 * Gets the JSON representation of the a service and all of its referenced
	 * entities
	 *
	 * @param dataShapeProvider
	 * @param serviceDefinition service whose metadata we want to write to JSON
	 * @param options serialization options
	 * @return a simple JSON representation of the service
	 * @throws Exception
	 */
	public static final JSONObject toJSONSimpleMetadata(
			IDataShapeDefinitionProvider dataShapeProvider, 
			ServiceDefinition serviceDefinition, SerializationOptions options) throws Exception {

		ArgumentValidator.validateNotNull(dataShapeProvider, "Argument [dataShapeProvider] can not be null.");
		ArgumentValidator.validateNotNull(serviceDefinition, "Argument [serviceDefinition] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		JSONObject jsonObject = JSONUtilities.createJSON();

		SerializationUtilities.writeNameToJSON(jsonObject, serviceDefinition);
		SerializationUtilities.writeCategoryToJSON(jsonObject, serviceDefinition);
		SerializationUtilities.writeAspectsToJSON(jsonObject, serviceDefinition, options);
		
		jsonObject.put("sourceName", serviceDefinition.getSourceName());
		jsonObject.put("sourceType", serviceDefinition.getSourceType().name());
		
		// Add the inputs
		
		// Get recursive JSON for this data shape
		JSONObject jsonInputs = toJSONMetadataRecursive(dataShapeProvider, serviceDefinition.getInputDataShape(), 0, options);
	
		jsonObject.put(RelationshipTypes.BrilabexRelationshipTypes.Inputs.name(), jsonInputs);

		// Get the data shape for this service
		DataShapeDefinition dsd = getDataShapeDefinition(dataShapeProvider, serviceDefinition);
				
		// getDataShapeDefinition for a service never returns null, so Outputs is always written. A
		// NOTHING result gives an empty field list.
		if(dsd != null) {

			// Add the outputs
			JSONObject jsonOutputs = toJSONMetadataRecursive(dataShapeProvider, dsd, 0, options);
			
			jsonOutputs.put("baseType", serviceDefinition.getResultType().getBaseType().name());
			jsonOutputs.put("aspects", serviceDefinition.getResultType().getAspects().toJSON());
			
			// A NOTHING result has no output field, so its name is written as an empty string.
			if(serviceDefinition.getResultType().getBaseType() != BaseTypes.NOTHING){
				jsonOutputs.put("name", serviceDefinition.getResultType().getName());
			}
			else{
				jsonOutputs.put("name", "");
			}
			
			// A missing data shape name is written as an empty string, so "dataShape" is always
			// present in Outputs.
			if(serviceDefinition.getResultType().getDataShapeName() != null){
				jsonOutputs.put("dataShape", serviceDefinition.getResultType().getDataShapeName());
			}
			else{
				jsonOutputs.put("dataShape", "");
			}
			
			jsonObject.put(RelationshipTypes.BrilabexRelationshipTypes.Outputs.name(), jsonOutputs);
		}
		
		return jsonObject;
	}

	public static ValueCollection toValueCollection(IDataShapeDefinitionProvider dataShapeProvider, EventDefinition eventDefinition) throws Exception {
		return eventDefinition.toValueCollection();
	}

	public static ValueCollection toValueCollection(IDataShapeDefinitionProvider dataShapeProvider, PropertyDefinition propertyDefinition) throws Exception {
		return propertyDefinition.toValueCollection();
	}
	
	public static ValueCollection toValueCollection(IDataShapeDefinitionProvider dataShapeProvider, ServiceDefinition serviceDefinition) throws Exception {
		return serviceDefinition.toValueCollection();
	}
	
	/**
	 * creates an infotable based on a field definition
	 *
	 * @param fieldDefinition field definition used to create the infotable
	 * @return infotable with one row describing the passed in field definition
	 */
	public static InfoTable createInfoTable(FieldDefinition fieldDefinition) {
		
		InfoTable it = new InfoTable();
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("description", BaseTypes.STRING));
		it.addField(new FieldDefinition("baseType", BaseTypes.STRING));
		it.addField(new FieldDefinition("ordinal", BaseTypes.INTEGER));
		
		ValueCollection values = fieldDefinition.toValueCollection();
		it.addRow(values);
		
		return it;
	}	
	
	/**
	 * Creates an infotable based on a field definition collection. The content of
	 * the field definitions are put into the infotable as rows.
	 *
	 * @param fieldDefinitionCollection field definition collection used to create the infotable
	 * @return infotable with one row per field definition, sorted by ordinal
	 */
	public static InfoTable createInfoTable(FieldDefinitionCollection fieldDefinitionCollection) {
		
		InfoTable it = new InfoTable();
		it.addField(new FieldDefinition("name", BaseTypes.STRING));
		it.addField(new FieldDefinition("description", BaseTypes.STRING));
		it.addField(new FieldDefinition("baseType", BaseTypes.STRING));
		it.addField(new FieldDefinition("ordinal", BaseTypes.INTEGER));
		
		// An empty collection gives a table with the four columns and no rows. Rows are then
		// sorted by ordinal, so the collection's own order does not matter.
		for(FieldDefinition fieldDefinition : fieldDefinitionCollection.values()){
			ValueCollection values = fieldDefinition.toValueCollection();
			it.addRow(values);
		}
		
		// sort the resulting data
		it.sortRows(new GenericSorter("ordinal",true));
		
		return it;
	}
	
	/**
	 * Create a metadata summary of the thing
	 * 
	 * Creates a summary based on the platform representation of the thing (not definition)
	 *
	 * @param thingDefinition Source of metadata
	 * @return the json representation of the metdata we want to return
	 * @throws Exception
	 */
	public static final InfoTable createJSONMetadata(IDataShapeDefinitionProvider dataShapeProvider, IEntityDefinition thingDefinition, SerializationOptions options) throws Exception {

		//Argument validation
		ArgumentValidator.validateNotNull(dataShapeProvider, "Argument [dataShapeProvider] can not be null.");
		ArgumentValidator.validateNotNull(thingDefinition, "Argument [thingDefinition] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		// Setup the infotable we are going to return
		InfoTable itResult = new InfoTable();
		
		// It will have to have one result field to hold the JSON
		itResult.addField(new FieldDefinition("result", BaseTypes.JSON));
		
		// Create the summary and put it into the field of the infotable
		JSONObject jsonObject = JSONUtilities.createJSON();
		
		jsonObject.put("name", thingDefinition.getName());
		jsonObject.put("description", thingDefinition.getDescription());
		jsonObject.put("type",RelationshipTypes.BrilabexRelationshipTypes.Thing.name());
		// Always reported as a Thing and never as a system object, whatever definition is passed
		// in.
		jsonObject.put("isSystemObject", false);
		
		// Add services, properties and events
		JSONObject jsonServices = JSONUtilities.createJSON();
		JSONObject jsonEvents = JSONUtilities.createJSON();
		JSONObject jsonProperties = JSONUtilities.createJSON();
		
		// org.json keeps a reference to each object put in, so filling these three after they are
		// attached still shows in jsonObject.
		jsonObject.put("serviceDefinitions", jsonServices);
		jsonObject.put("eventDefinitions", jsonEvents);
		jsonObject.put("propertyDefinitions", jsonProperties);
		
		ThingShapeDefinitionBase metadata = thingDefinition.getMetadata();
		
		// Add Services
		for(ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values()) {
			
			// Local-only services are left out of this summary, as are local-only events and
			// properties below.
			if(!serviceDefinition.isLocalOnly()) {
				
				JSONObject jsonServiceDefinition = toJSONSimpleMetadata(dataShapeProvider, serviceDefinition, options);
				jsonServices.put(serviceDefinition.getName(), jsonServiceDefinition);
			}
		}
		
		// Add Events
		for(EventDefinition eventDefinition : metadata.getEventDefinitions().values()) {
			
			if(!eventDefinition.isLocalOnly()) {
				
				JSONObject jsonEventDefinition = toJSONSimpleMetadata(dataShapeProvider, eventDefinition, options);
				jsonEvents.put(eventDefinition.getName(), jsonEventDefinition);
			}
		}
		
		// Add properties
		for(PropertyDefinition propertyDefinition : metadata.getPropertyDefinitions().values()) {
			
			if(!propertyDefinition.isLocalOnly()) {
				
				JSONObject jsonPropertyDefinition = toJSONSimpleMetadata(dataShapeProvider, propertyDefinition, options);
				jsonProperties.put(propertyDefinition.getName(), jsonPropertyDefinition);
			}
		}
		
		// Create a blank value collection
		ValueCollection values = new ValueCollection();
		
		// Store it as the result
		values.put("result", new JSONPrimitive(jsonObject));			
		
		// Store this value collection in the infotable we want to return
		itResult.addRow(values);
		
		
		// One row holding the whole summary in the JSON column "result".
		return itResult;
	}
	
	
	
	/**
	 * Create a metadata summary of the thing
	 * 
	 * Creates a summary based on the in memory representation of the thing
	 *
	 * @param entity Source of metadata
	 * @return the infotable of the metdata we want to return
	 * @throws Exception
	 */
	public static InfoTable createMetadata(IDataShapeDefinitionProvider dataShapeProvider, NamedObject entity, RelationshipTypes.BrilabexRelationshipTypes entityType, ThingShapeDefinitionBase metadata, boolean externalOnly) throws Exception {
		
		// Setup the infotable we are going to return
		InfoTable itResult = new InfoTable();
		itResult.addField(new FieldDefinition("name", BaseTypes.STRING));
		itResult.addField(new FieldDefinition("description", BaseTypes.STRING));
		itResult.addField(new FieldDefinition("type", BaseTypes.STRING));
		itResult.addField(new FieldDefinition("propertyDefinitions", BaseTypes.INFOTABLE));
		itResult.addField(new FieldDefinition("serviceDefinitions", BaseTypes.INFOTABLE));
		itResult.addField(new FieldDefinition("eventDefinitions", BaseTypes.INFOTABLE));
		
		// Create the summary and put it into the field of the infotable
		ValueCollection values = new ValueCollection();
		values.put("name", new StringPrimitive(entity.getName()));
		values.put("description", new StringPrimitive(entity.getDescription()));
		values.put("type", new StringPrimitive(entityType.name()));
		
		// Add services, properties and events
		InfoTable itServices = ServiceDefinition.createInfoTable();
		InfoTable itEvents = EventDefinition.createInfoTable();
		InfoTable itProperties = PropertyDefinition.createInfoTable();
		values.put("serviceDefinitions", new InfoTablePrimitive(itServices));
		values.put("eventDefinitions", new InfoTablePrimitive(itEvents));
		values.put("propertyDefinitions", new InfoTablePrimitive(itProperties));
		
		// Add Services
		for(ServiceDefinition serviceDefinition : metadata.getServiceDefinitions().values()) {
			
			// With externalOnly false every definition is listed, local-only ones included. With
			// true, only those that are not local-only are listed.
			if(externalOnly){
				
				if(!serviceDefinition.isLocalOnly()) {
				
					itServices.addRow(MetadataUtilities.toValueCollection(dataShapeProvider, serviceDefinition));
				}
			}
			else{

				itServices.addRow(MetadataUtilities.toValueCollection(dataShapeProvider, serviceDefinition));
			}
			
		}
		
		// Add Events
		for(EventDefinition eventDefinition : metadata.getEventDefinitions().values()) {
			
			if(externalOnly){
				
				if(!eventDefinition.isLocalOnly()) {
				
					itEvents.addRow(MetadataUtilities.toValueCollection(dataShapeProvider, eventDefinition));
				}
			}
			else{

				itEvents.addRow(MetadataUtilities.toValueCollection(dataShapeProvider, eventDefinition));
			}
		}
		
		// Add properties
		for(PropertyDefinition propertyDefinition : metadata.getPropertyDefinitions().values()) {
			
			if(externalOnly){
				
				if(!propertyDefinition.isLocalOnly()) {
				
					itProperties.addRow(MetadataUtilities.toValueCollection(dataShapeProvider, propertyDefinition));
				}
			}
			else{

				itProperties.addRow(MetadataUtilities.toValueCollection(dataShapeProvider, propertyDefinition));
			}
		}
		
		// This is our return value
		itResult.addRow(values);
		
		// One row with name, description, type and the three definition tables.
		return itResult;
	}
	
	
}
