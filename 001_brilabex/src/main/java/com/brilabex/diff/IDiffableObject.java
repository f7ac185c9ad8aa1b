package com.brilabex.diff;

/**
 * An object that can list how it differs from another object.
 */
public interface IDiffableObject {
	DifferenceCollection getDifferences(IDiffableObject other);
}
