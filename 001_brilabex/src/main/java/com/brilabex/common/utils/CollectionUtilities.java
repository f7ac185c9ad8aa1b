package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@BrilabexExtensionApiClass(since = { 6, 6 })
public final class CollectionUtilities {

	private CollectionUtilities() {
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean isNonEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean isNonEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	/**
	 * Compares the elements by equals: in iteration order, or, with ignoreOrder, as multisets (each
	 * element as often in one as in the other). Two nulls are equal; null and non-null are not.
	 */
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public static boolean isEqual(Collection<?> first, Collection<?> second, boolean ignoreOrder) {
		if (first == second) {
			return true;
		}
		if (first == null || second == null || first.size() != second.size()) {
			return false;
		}
		if (ignoreOrder) {
			List<Object> remaining = new ArrayList<Object>(second);
			for (Object element : first) {
				if (!remaining.remove(element)) {
					return false;
				}
			}
			return true;
		}
		Iterator<?> other = second.iterator();
		for (Object element : first) {
			if (!other.hasNext() || !Objects.equals(element, other.next())) {
				return false;
			}
		}
		return !other.hasNext();
	}
}
