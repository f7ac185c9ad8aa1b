/*
 * Holds a named mapping to three service names, for list, query and delete. It converts them to
 * and from XML attributes and JSON keys that share those names. Both readers start from a default
 * instance and overwrite the name and the three service names. getDifferences adds the three
 * string comparisons to the base comparison.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.types.NamedObject;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class ServiceMapping extends NamedObject {

	/**
	 * Each service name starts as an empty string, so a default instance names no service.
	 */
	private String _listService = "";
	private String _queryService = "";
	private String _deleteService = "";
	
	public ServiceMapping() {
	}
	
	/**
	 * Stores the three names as given, with no checks.
	 */
	public ServiceMapping(String name, String description, String listService, String queryService, String deleteService) {
		super(name, description);
		_listService = listService;
		_queryService = queryService;
		_deleteService = deleteService;
	}
	
	public String getListService() { 
		return _listService; 
	}
	public void setListService(String value) { 
		_listService = value; 
	}

	public String getQueryService() { 
		return _queryService; 
	}
	public void setQueryService(String value) { 
		_queryService = value; 
	}

	public String getDeleteService() { 
		return _deleteService; 
	}
	public void setDeleteService(String value) { 
		_deleteService = value; 
	}

	public static ServiceMapping fromXML(Element element) throws Exception {

		ServiceMapping serviceMapping = new ServiceMapping();

		// basics
		SerializationUtilities.readNameFromXML(element, serviceMapping);
		// DOM getAttribute returns an empty string for an absent attribute, so a missing name
		// reads as empty, the same as the field default.
		serviceMapping.setListService(element.getAttribute("listService"));

		serviceMapping.setQueryService(element.getAttribute("queryService"));
		serviceMapping.setDeleteService(element.getAttribute("deleteService"));

		return serviceMapping;
	}

	public final Element toXML(Document doc, String name) throws Exception {

		// Both arguments are checked before the element is created, so a bad call builds nothing.
		ArgumentValidator.validateNotNull(doc,  "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");

		// basics
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, this);
		element.setAttribute("listService", this.getListService());

		element.setAttribute("queryService", this.getQueryService());
		element.setAttribute("deleteService", this.getDeleteService());

		return element;
	}
	
	public static ServiceMapping fromJSON(JSONObject jsonObject) throws Exception {
		ServiceMapping serviceMapping = new ServiceMapping();

		// basics
		SerializationUtilities.readNameFromJSON(jsonObject, serviceMapping);
		// optString falls back to the empty string when a key is absent, keeping the field
		// defaults.
		serviceMapping.setListService(jsonObject.optString("listService", ""));
		serviceMapping.setQueryService(jsonObject.optString("queryService", ""));
		serviceMapping.setDeleteService(jsonObject.optString("deleteService", ""));
		return serviceMapping;		
	}

	public final JSONObject toJSON() throws Exception {

		// basics
		JSONObject jsonObject = JSONUtilities.createJSON();
		SerializationUtilities.writeNameToJSON(jsonObject, this);
		jsonObject.put("listService", this.getListService());
		jsonObject.put("queryService", this.getQueryService());
		jsonObject.put("deleteService", this.getDeleteService());
		return jsonObject;
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);
		// Only another ServiceMapping gets the three string comparisons. Any other object gets
		// only the base differences.
		if(other instanceof ServiceMapping) {
			ServiceMapping otherService = (ServiceMapping) other;
			
			difference.checkStringDifference(this.getListService(), otherService.getListService(), "listService", this);
			difference.checkStringDifference(this.getQueryService(), otherService.getQueryService(), "queryService", this);
			difference.checkStringDifference(this.getDeleteService(), otherService.getDeleteService(), "deleteService", this);
		}

		return difference;
	}
}
