package com.brilabex.common.interfaces;

import com.brilabex.metadata.DataShapeDefinition;

/**
 * Looks data shapes up by name. The StreamEntry and DataTableEntry relationship type names must
 * resolve, since their fields are added to stream and data table entries.
 */
public interface IDataShapeDefinitionProvider {
	/**
	 * @return the data shape with this name, or null if there is none
	 */
	DataShapeDefinition getDataShapeDefinition(String name);
}
