package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The fields of a configuration table's data shape, used inside
 * {@link BrilabexConfigurationTableDefinition}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface BrilabexDataShapeDefinition {
	BrilabexFieldDefinition[] fields();
}
