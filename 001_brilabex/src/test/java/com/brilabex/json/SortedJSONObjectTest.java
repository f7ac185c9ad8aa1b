/*
 * Checks that SortedJSONObject yields keys and text in sorted key order at every depth, objects
 * inside arrays included, and that putting null removes a key.
 */
package com.brilabex.json;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SortedJSONObjectTest {
	@Test
	void keysAndTextInSortedOrder() {
		SortedJSONObject sorted = new SortedJSONObject(new JSONObject("{\"b\":1,\"a\":{\"d\":[{\"f\":1,\"e\":2}],\"c\":3}}"));
		sorted.put("aa", true);
		List<String> keys = new ArrayList<String>();
		sorted.keys().forEachRemaining(keys::add);
		assertEquals(List.of("a", "aa", "b"), keys);
		// Nested keys are sorted too: the object in d's array prints e before f.
		assertEquals("{\"a\":{\"c\":3,\"d\":[{\"e\":2,\"f\":1}]},\"aa\":true,\"b\":1}", sorted.toString());
		sorted.remove("aa");
		sorted.put("b", (Object) null);
		assertEquals("{\"a\":{\"c\":3,\"d\":[{\"e\":2,\"f\":1}]}}", sorted.toString());
	}
}
