package com.brilabex.entities.annotations;

import com.brilabex.types.BaseTypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as persisted under {@code key}, stored as {@code dbtype}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ModelProperty {
	String key();

	BaseTypes dbtype();
}
