package com.brilabex.types.collections;

import java.util.TreeSet;

/**
 * The row positions that share one index key, lowest first.
 */
public final class RowIndices extends TreeSet<Integer> {
	private static final long serialVersionUID = 1L;
}
