package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method or constructor as part of the extension API: {@code since} is the version it
 * appeared in, {@code deprecatedSince} the version it was deprecated in (empty if it is not).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
public @interface BrilabexExtensionApiMethod {
	int[] since();

	int[] deprecatedSince() default {};
}
