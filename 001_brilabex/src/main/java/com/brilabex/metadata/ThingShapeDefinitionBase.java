package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.metadata.collections.DataShapeDefinitionCollection;
import com.brilabex.metadata.collections.EventDefinitionCollection;
import com.brilabex.metadata.collections.PropertyDefinitionCollection;
import com.brilabex.metadata.collections.ServiceDefinitionCollection;
import com.brilabex.metadata.collections.ServiceMappingCollection;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Represents a {@link ThingShape}'s description, defining a collection of
 * {@link PropertyDefinition} as well as a collection of
 * {@link ServiceDefinition}.
 * </p>
 */
@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public class ThingShapeDefinitionBase implements IDiffableObject {

    // Property, service, event and mapping collections start null and are created on first get;
    // data shapes start as an empty collection from the field initializer.
    public ThingShapeDefinitionBase() {
    }

	public ServiceMappingCollection getServiceMappings() {
        // Returns a new empty collection when none has been set, so toXML, toJSON and
        // getDifferences can call toXML, toJSON and the diff directly on the result. The re-check
        // inside the lock stops a thread from replacing a collection another thread just created.
        if (_serviceMappingCollection == null) {
            synchronized (this) {
                if (_serviceMappingCollection == null) {
                    _serviceMappingCollection = new ServiceMappingCollection();
                }
            }
        }
        return _serviceMappingCollection;
    }

    // Stores the given reference as is; passing null makes the next getServiceMappings call create
    // an empty collection.
    public void setServiceMappings(ServiceMappingCollection serviceMappings) {
        _serviceMappingCollection = serviceMappings;
    }

	public void setEventDefinitions(EventDefinitionCollection collection) {
        _eventDefinitionCollection = collection;
    }

    // Null is stored as is and is not replaced later, since getDataShapeDefinitions never creates
    // a collection.
    public void setDataShapeDefinitions(DataShapeDefinitionCollection collection) {
        _dataShapeDefinitionCollection = collection;
    }

    public void setServiceDefinitions(ServiceDefinitionCollection collection) {
        _serviceDefinitionCollection = collection;
    }

    public void setPropertyDefinitions(PropertyDefinitionCollection collection) {
        _propertyDefinitionCollection = collection;
    }
    /**
     * Returns the description of the available {@link Event} types for this {@link Thing}
     *
     * @return {@link EventDefinitionCollection} representing all {@link EventDefinition} types
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public EventDefinitionCollection getEventDefinitions() {
        // Creates an empty collection on first access, so this returns null only after
        // setEventDefinitions(null) if nothing reads it in between. The re-check inside the lock
        // stops a thread that waited on the lock from replacing a collection another thread has
        // just created.
        if (_eventDefinitionCollection == null) {
            synchronized (this) {
                if (_eventDefinitionCollection == null) {
                    _eventDefinitionCollection = new EventDefinitionCollection();
                }
            }
        }
        return _eventDefinitionCollection;
    }

    /**
     * Returns the description of the defined {@link PropertyDefinition} types for this {@link Thing}
     *
     * @return {@link PropertyDefinitionCollection} the collection of already
     *         created {@link PropertyDefinition} objects
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public PropertyDefinitionCollection getPropertyDefinitions() {
        if (_propertyDefinitionCollection == null) {
            synchronized (this) {
                if (_propertyDefinitionCollection == null) {
                    _propertyDefinitionCollection = new PropertyDefinitionCollection();
                }
            }
        }
        return _propertyDefinitionCollection;
    }

    /**
     * Returns the description of the defined {@link DataShapeDefinition} for this {@link Thing}
     *
     * @return {@link DataShapeDefinitionCollection} the collection of already
     *         created {@link DataShapeDefinition} objects
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public DataShapeDefinitionCollection getDataShapeDefinitions() {
        // Unlike the other getters this never creates a collection, so it returns null after
        // setDataShapeDefinitions(null).
        return _dataShapeDefinitionCollection;
    }

    // Returns a new collection keyed by property name that holds the same PropertyDefinition
    // objects; it is empty when no properties are set or none is logged. Reads the field so the
    // property collection is not created.
    public PropertyDefinitionCollection getLoggedPropertyDefinitions() {
        PropertyDefinitionCollection loggedProperties = new PropertyDefinitionCollection();

        if (_propertyDefinitionCollection != null) {
            for (PropertyDefinition property : _propertyDefinitionCollection.values()) {
                if (property.isLogged()) {
                    loggedProperties.put(property.getName(), property);
                }
            }
        }

        return loggedProperties;
    }

    /**
     * Returns the description of the defined {@link ServiceDefinition} for this
     * {@link Thing}
     *
     * @return {@link ServiceDefinitionCollection} the collection of already
     *         created {@link ServiceDefinition} objects
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ServiceDefinitionCollection getServiceDefinitions() {
        if (_serviceDefinitionCollection == null) {
            synchronized (this) {
                if (_serviceDefinitionCollection == null) {
                    _serviceDefinitionCollection = new ServiceDefinitionCollection();
                }
            }
        }
        return _serviceDefinitionCollection;
    }

    // Builds a fresh collection on each call. Going through getServiceDefinitions creates the
    // service collection if it was unset.
    public ServiceDefinitionCollection getPublicServiceDefinitions() {
        ServiceDefinitionCollection services = new ServiceDefinitionCollection();
        for (ServiceDefinition service : getServiceDefinitions().values()) {
            if (!service.isPrivate()) {
                services.put(service.getName(), service);
            }
        }
        return services;
    }

    /**
     * Checks if a property with the given name has been created for this
     * {@link Thing}.
     * 
     * @param name
     *            {@link String} name of the {@link PropertyDefinition} to query
     * 
     * @return {@link Boolean} true if a property with name
     *         <em>name</em> exists
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasPropertyDefinition(String name) {
        // Goes through the field-reading lookup, so asking about a property never creates the
        // property collection.
        return getPropertyDefinition(name) != null;
    }

    /**
     * Checks if a service with the given name
     * has been created for this {@link Thing}.
     * 
     * @param name
     *            {@link String} name of the {@link ServiceDefinition} to query
     * 
     * @return {@link Boolean} true if a {@link ServiceDefinition} with name
     *         <em>name</em> exists
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasServiceDefinition(String name) {
        return getServiceDefinition(name) != null;
    }

    /**
     * Checks if an event with the given name
     * has been created for this {@link Thing}.
     * 
     * @param name
     *            {@link String} name of the {@link EventDefinition} to query
     * 
     * @return {@link Boolean} true if an {@link EventDefinition} with name
     *         <em>name</em> exists
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public boolean hasEventDefinition(String name) {
        return getEventDefinition(name) != null;
    }

	/**
     * Returns the {@link ServiceMapping} with the specified name for this
     * {@link Thing}
     * 
     * @param name
     *            {@link String} name of the {@link ServiceMapping} to query
     * 
     * @return {@link ServiceMapping} the requested {@link ServiceMapping}
     *         or null if the mapping was not found
     */
    public ServiceMapping getServiceMapping(String name) {
        // Reads the field directly, so a lookup on an unset collection returns null without
        // allocating one.
        return _serviceMappingCollection != null ? _serviceMappingCollection.get(name) : null;
    }

    /**
     * Returns the description of the property with a given name for this
     * {@link Thing}
     * 
     * @param name
     *            {@link String} name of the {@link PropertyDefinition} to
     *            query
     * 
     * @return {@link PropertyDefinition} the requested
     *         {@link PropertyDefinition} or null if the property was not found
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public PropertyDefinition getPropertyDefinition(String name) {
        return _propertyDefinitionCollection != null ? _propertyDefinitionCollection.get(name) : null;
    }
	/**
	  * Returns the description of the event with a given name for this
	  * {@link Thing}
	  *
	  * @param name
	  *            {@link String} name of the {@link EventDefinition} to query
	  *
	  * @return {@link EventDefinition} the requested {@link EventDefinition}
	  *         or null if the event was not found
	  */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
	 public EventDefinition getEventDefinition(String name)  {
	    	return _eventDefinitionCollection != null ? _eventDefinitionCollection.get(name) : null;
    }

    /**
     * Returns the description of the defined {@link ServiceDefinition} types for this
     * {@link Thing}
     * 
     * @param name
     *            {@link String} name of the {@link ServiceDefinition} to query
     * 
     * @return {@link ServiceDefinition} the requested {@link ServiceDefinition}
     *         or null if the service was not found
     */
    @BrilabexExtensionApiMethod(since = { 6, 6 })
    public ServiceDefinition getServiceDefinition(String name) {
        return _serviceDefinitionCollection != null ? _serviceDefinitionCollection.get(name) : null;
    }

    /**
     * Builds a {@link DataShapeDefinition} from this object's
     * {@link PropertyDefinition} collection.
     * 
     * @return {@link DataShapeDefinition}
     * 
     * @see #propertyCollectionToDataShape(PropertyDefinitionCollection)
     */
    public DataShapeDefinition propertiesToDataShape() {
        // Uses the getter, so an object with no properties gets an empty property collection and
        // an empty data shape.
        return ThingShapeDefinitionBase.propertyCollectionToDataShape(getPropertyDefinitions());
    }
    
    // properties must not be null, since values() is called on it directly. Each property is added
    // as a field in the collection's iteration order.
    public static DataShapeDefinition propertyCollectionToDataShape(PropertyDefinitionCollection properties) {
        DataShapeDefinition dataShape = new DataShapeDefinition();
        for (PropertyDefinition propertyDefinition  : properties.values()) {
                dataShape.addFieldDefinition(propertyDefinition);
        }
        return dataShape;
    }
    public static CompletableFuture<? extends ThingShapeDefinitionBase> fromXML(Element element, SerializationOptions options) {
        // Sections missing from the element are left unset: the four lazy collections are created
        // empty on first get, and data shapes keep the empty initial collection.
        ThingShapeDefinitionBase thingShape = new ThingShapeDefinitionBase();

        try {
            Element ePropertyDefinitions = XMLUtilities.getChildElementByTagName(element,
                    BrilabexRelationshipTypes.PropertyDefinitions.name());
            if (ePropertyDefinitions != null) {
                PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection
                        .fromXML(ePropertyDefinitions, options);
                thingShape.setPropertyDefinitions(thingPropertyDefinitions);
            }

            Element eServiceDefinitions = XMLUtilities.getChildElementByTagName(element,
                    BrilabexRelationshipTypes.ServiceDefinitions.name());
            if (eServiceDefinitions != null) {
                ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection
                        .fromXML(eServiceDefinitions, options);
                thingShape.setServiceDefinitions(thingServiceDefinitions);
            }

            Element eEventDefinitions = XMLUtilities.getChildElementByTagName(element,
					BrilabexRelationshipTypes.EventDefinitions.name());
		  if (eEventDefinitions != null) {
			  EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection
                      .fromXML(eEventDefinitions, options);
			  thingShape.setEventDefinitions(thingEventDefinitions);
	    	}

            Element eServiceMappings = XMLUtilities.getChildElementByTagName(element,
                    BrilabexRelationshipTypes.ServiceMappings.name());
            // Service mappings are parsed without options, unlike the other sections.
            if (eServiceMappings != null) {
                ServiceMappingCollection thingServiceMappings = ServiceMappingCollection
                		.fromXML(eServiceMappings);
                thingShape.setServiceMappings(thingServiceMappings);
            }

            Element eDataShapeDefinitions = XMLUtilities.getChildElementByTagName(element,
                    BrilabexRelationshipTypes.DataShapeDefinitions.name());
            if (eDataShapeDefinitions != null) {
                DataShapeDefinitionCollection thingDataShapeDefinitions = DataShapeDefinitionCollection
                        .fromXML(eDataShapeDefinitions, options);
                thingShape.setDataShapeDefinitions(thingDataShapeDefinitions);
            }

            return CompletableFuture.completedFuture(thingShape);
		} catch (Exception e) 
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}
	}

	 public CompletableFuture<Element> toXML(Document doc, String name, SerializationOptions options) {
		 // Validation sits before the try block, so a failure here is not turned into an
		 // exceptional future the way serialization errors are.
		 ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		 ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		 ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            // Children are appended in a fixed order: properties, services, events, mappings, data
            // shapes. Each getter used below creates an empty collection if none exists, so
            // serializing also fills in those fields on this object.
            Element element = doc.createElement(name);

            PropertyDefinitionCollection propertyDefinitions = this.getPropertyDefinitions();
            Element ePropertyDefinitions = propertyDefinitions.toXML(doc, BrilabexRelationshipTypes.PropertyDefinitions.name(),
                    options);
            element.appendChild(ePropertyDefinitions);

            Element eServiceDefinitions = this.getServiceDefinitions().toXML(doc,
                    BrilabexRelationshipTypes.ServiceDefinitions.name(), options);
            element.appendChild(eServiceDefinitions);
            EventDefinitionCollection eventDefinitions = this.getEventDefinitions();
            Element eEventDefinitions = eventDefinitions.toXML(doc, BrilabexRelationshipTypes.EventDefinitions.name(), options);
            element.appendChild(eEventDefinitions);

            Element eServiceMappings = this.getServiceMappings().toXML(doc,BrilabexRelationshipTypes.ServiceMappings.name());
            element.appendChild(eServiceMappings);

            // After setDataShapeDefinitions(null) this is null, and the call below fails inside
            // the try, which yields an exceptional future.
            DataShapeDefinitionCollection dataShapeDefinitions = this.getDataShapeDefinitions();
            Element eDataShapeDefinitions = dataShapeDefinitions.toXML(doc, BrilabexRelationshipTypes.DataShapeDefinitions.name(), options);
            element.appendChild(eDataShapeDefinitions);

            return CompletableFuture.completedFuture(element);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    public static CompletableFuture<? extends ThingShapeDefinitionBase> fromJSON(JSONObject jsonObject, SerializationOptions options) {
        // A null jsonObject fails at the first optJSONObject call inside the try and so comes back
        // as an exceptional future.
        ThingShapeDefinitionBase thingShape = new ThingShapeDefinitionBase();

        try {
            // optJSONObject gives null both when the key is absent and when its value is not a
            // JSON object, so either case leaves that section unset.
            JSONObject jsonPropertyDefinitions = jsonObject.optJSONObject("propertyDefinitions");
            if (jsonPropertyDefinitions != null) {
                PropertyDefinitionCollection thingPropertyDefinitions = PropertyDefinitionCollection.fromJSON(jsonPropertyDefinitions, options);
                thingShape.setPropertyDefinitions(thingPropertyDefinitions);
            }

            JSONObject jsonServiceDefinitions = jsonObject.optJSONObject("serviceDefinitions");
            if (jsonServiceDefinitions != null) {
                ServiceDefinitionCollection thingServiceDefinitions = ServiceDefinitionCollection.fromJSON(jsonServiceDefinitions,
                        options);
                thingShape.setServiceDefinitions(thingServiceDefinitions);
            }

            JSONObject jsonEventDefinitions = jsonObject.optJSONObject("eventDefinitions");
            if (jsonEventDefinitions != null) {
              EventDefinitionCollection thingEventDefinitions = EventDefinitionCollection.fromJSON(jsonEventDefinitions, options);
              thingShape.setEventDefinitions(thingEventDefinitions);
            }

            JSONObject jsonServiceMappings = jsonObject.optJSONObject("serviceMappings");
            if (jsonServiceMappings != null) {
                ServiceMappingCollection thingServiceMappings = ServiceMappingCollection.fromJSON(jsonServiceMappings);
                thingShape.setServiceMappings(thingServiceMappings);
            }

            JSONObject jsonDataShapeDefinitions = jsonObject.optJSONObject("dataShapes");
            if (jsonDataShapeDefinitions != null) {
                DataShapeDefinitionCollection thingDataShapeDefinitions = DataShapeDefinitionCollection.fromJSON(jsonDataShapeDefinitions,
                        options);
                thingShape.setDataShapeDefinitions(thingDataShapeDefinitions);
            }

            return CompletableFuture.completedFuture(thingShape);
        } catch (Exception e) {
            return SerializationUtilities.createExceptionalFuture(e);
        }
    }

    public CompletableFuture<JSONObject> toJSON(SerializationOptions options) {
        ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

        try {
            JSONObject jsonObject = JSONUtilities.createJSON();

            PropertyDefinitionCollection propertyDefinitions = this.getPropertyDefinitions();
            JSONObject jsonPropertyDefinitions = propertyDefinitions.toJSON(options);
            // The JSON carries no "dataShapes" key even though fromJSON reads one, so JSON output
            // parsed back keeps only the empty data shape collection from the field initializer.
            jsonObject.put("propertyDefinitions", jsonPropertyDefinitions);

            // Only non-private services are written, so a JSON round trip drops private services
            // while toXML keeps them all.
            JSONObject jsonServiceDefinitions = this.getPublicServiceDefinitions().toJSON(options);
            jsonObject.put("serviceDefinitions", jsonServiceDefinitions);

            EventDefinitionCollection eventDefinitions = this.getEventDefinitions();
            JSONObject jsonEventDefinitions = eventDefinitions.toJSON(options);
            jsonObject.put("eventDefinitions", jsonEventDefinitions);

            JSONObject jsonServiceMappings = this.getServiceMappings().toJSON();
            jsonObject.put("serviceMappings", jsonServiceMappings);

            return CompletableFuture.completedFuture(jsonObject);

		} catch (Exception e) 
		{
			return SerializationUtilities.createExceptionalFuture(e);
		}

	 }

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();

        // Any other type, and null, yields an empty difference collection. Data shape definitions
        // are not compared.
        if(other instanceof ThingShapeDefinitionBase) {
            ThingShapeDefinitionBase otherThingShape = (ThingShapeDefinitionBase)other;
            // Calling the getters on both sides creates empty collections where none were set, so
            // an unset collection compares equal to an empty one.
            difference.checkCollectionDifference(getPropertyDefinitions(), otherThingShape.getPropertyDefinitions(),
                    "propertyDefinitions", ThingShapeDefinitionBase.class.getSimpleName(), getClass().getSimpleName());
            difference.checkCollectionDifference(getServiceDefinitions(), otherThingShape.getServiceDefinitions(), "serviceDefinitions",
                    ThingShapeDefinitionBase.class.getSimpleName(), getClass().getSimpleName());
            difference.checkCollectionDifference(getEventDefinitions(), otherThingShape.getEventDefinitions(), "eventDefinitions",
                    ThingShapeDefinitionBase.class.getSimpleName(), getClass().getSimpleName());
            difference.checkCollectionDifference(getServiceMappings(), otherThingShape.getServiceMappings(), "serviceMappings",
                    ThingShapeDefinitionBase.class.getSimpleName(), getClass().getSimpleName());
        }

        return difference;
	}

	/**
	 * Collection of the {@link PropertyDefinition}  descriptions
	 */
	private PropertyDefinitionCollection _propertyDefinitionCollection;

	/**
	 * Collection of the {@link ServiceDefinition} descriptions
	 */
	private ServiceDefinitionCollection _serviceDefinitionCollection;

	/**
	 * Collection of the {@link ServiceMapping} descriptions
	 */
	private ServiceMappingCollection _serviceMappingCollection;

	private EventDefinitionCollection _eventDefinitionCollection;

    /**
     * Collection of {@link DataShapeDefinition} descriptions
     */
    private DataShapeDefinitionCollection _dataShapeDefinitionCollection = new DataShapeDefinitionCollection();

}
