package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as part of the extension API: {@code since} is the version it appeared in,
 * {@code canInstantiate} whether extensions may create instances of it.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BrilabexExtensionApiClass {
	int[] since();

	boolean canInstantiate() default false;
}
