package com.brilabex.relationships;

/**
 * Kinds of entities and of definition parts. The constant names are written as XML tags and
 * JSON keys, so they must not change.
 */
public final class RelationshipTypes {
	private RelationshipTypes() {
	}

	public enum BrilabexRelationshipTypes {
		Unknown,
		Thing,
		ConfigurationTable,
		ConfigurationTableDefinition,
		ConfigurationTables,
		DataShape,
		DataShapeDefinitions,
		DataTableEntry,
		EventData,
		EventDefinition,
		EventDefinitions,
		FieldDefinition,
		FieldDefinitions,
		Inputs,
		Outputs,
		ParameterDefinitions,
		PropertyDefinition,
		PropertyDefinitions,
		ResultType,
		ServiceDefinition,
		ServiceDefinitions,
		ServiceMapping,
		ServiceMappings,
		StreamEntry
	}
}
