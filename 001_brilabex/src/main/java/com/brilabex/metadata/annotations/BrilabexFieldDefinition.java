package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One field of a {@link BrilabexDataShapeDefinition}. {@code baseType} is the exact name of a
 * BaseTypes constant; each of {@code aspects} reads "name" or "name:value".
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface BrilabexFieldDefinition {
	String name();

	String description() default "";

	String baseType();

	int ordinal() default 0;

	String[] aspects() default {};
}
