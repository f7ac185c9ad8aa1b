package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a service method parameter to the service parameter {@code name}; {@code baseType} is
 * the exact name of a BaseTypes constant.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BrilabexServiceParameter {
	String name();

	String baseType();
}
