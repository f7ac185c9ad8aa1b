package com.brilabex.common.utils;

/**
 * A marker interface for options regarding the execution of serialization. For more information, see {@link SerializationOptions}
 *
 */
public interface SerializationOption
{
    // Intentionally Blank
}
