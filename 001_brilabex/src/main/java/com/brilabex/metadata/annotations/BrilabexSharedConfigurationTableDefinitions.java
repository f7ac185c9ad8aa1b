package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the shared configuration tables of a class; read per class of the hierarchy by
 * ConfigurationTableUtilities.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BrilabexSharedConfigurationTableDefinitions {
	BrilabexConfigurationTableDefinition[] tables();
}
