/*
 * Describes one configuration table, readable by reflection at run time. The empty target means it
 * can appear only as an element of another annotation, never on a declaration.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One configuration table, used inside {@link BrilabexConfigurationTableDefinitions} or
 * {@link BrilabexSharedConfigurationTableDefinitions}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface BrilabexConfigurationTableDefinition {
	String name();

	String description() default "";

	String category() default "";

	boolean isMultiRow() default false;

	int ordinal() default 0;

	boolean isHidden() default false;

	// This element and name are required; every other element has a default.
	BrilabexDataShapeDefinition dataShape();
}
