package com.brilabex.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the library's SLF4J loggers.
 */
public final class LogUtilities {
	private static final LogUtilities INSTANCE = new LogUtilities();

	private LogUtilities() {
	}

	public static LogUtilities getInstance() {
		return INSTANCE;
	}

	public Logger getApplicationLogger(Class<?> clazz) {
		return LoggerFactory.getLogger(clazz);
	}

	// Logs the exception with its stack trace as an error of the given class's logger.
	public static void logExceptionDetails(Class<?> clazz, Exception exception) {
		INSTANCE.getApplicationLogger(clazz).error(exception.getMessage(), exception);
	}
}
