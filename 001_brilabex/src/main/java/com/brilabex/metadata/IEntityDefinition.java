package com.brilabex.metadata;

import com.brilabex.types.INamedObject;

/**
 * A named entity whose properties, services and events are described by a thing shape definition.
 */
public interface IEntityDefinition extends INamedObject {
	ThingShapeDefinitionBase getMetadata();
}
