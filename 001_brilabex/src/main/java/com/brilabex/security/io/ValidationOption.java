package com.brilabex.security.io;

/**
 * Optional extra checks for {@link SafeFile}. None are defined: callers pass an empty array, and
 * SafeFile always applies its root and character checks.
 */
public enum ValidationOption {
}
