package com.brilabex.common;

import java.util.HashMap;

/**
 * Plain values by name; null values are allowed.
 */
public class NamedValueCollection extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
