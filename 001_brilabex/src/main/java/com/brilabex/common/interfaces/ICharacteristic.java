package com.brilabex.common.interfaces;

/**
 * Marks a definition of an entity's characteristic: a property, service or event.
 */
public interface ICharacteristic {
}
