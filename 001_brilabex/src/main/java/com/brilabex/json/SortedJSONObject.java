/*
 * Provides a JSONObject whose key listing comes back in ascending order and whose text form goes
 * through a sorted writer. Each value is stored twice: in the parent's storage and in a shadow
 * map. The get and keys methods read only the shadow map. The copying constructor converts nested
 * objects, including objects held directly in arrays, so nested levels list their keys sorted as
 * well.
 */
package com.brilabex.json;

import com.brilabex.common.utils.JSONUtilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SortedJSONObject extends JSONObject
{
    /**
     * Shadow copy of every value written through put, kept in step with the parent's storage by
     * put, remove and clear. Reads and key listings go to this map, not to the parent's storage.
     */
    protected Map<String, Object> map = new HashMap<String, Object>();
    public SortedJSONObject()
    {
        super();
    }

    /**
     * Walks the source's keys and stores each value through put, so both stores are filled.
     * Example: {"b":{"y":1,"x":2},"a":[{"q":1}]} becomes keys a then b, and the inner object lists
     * x before y.
     */
    public SortedJSONObject(JSONObject jsonElement) 
    {
        @SuppressWarnings("unchecked")
        Iterator<String> objectIterator = jsonElement.keys();
        while(objectIterator.hasNext()) {
            String key = objectIterator.next();
            Object val = jsonElement.get(key);
            if(val instanceof JSONObject) {
                this.put(key, new SortedJSONObject((JSONObject)val));
            }
            else if(val instanceof JSONArray) {
                // Builds a new array in the source's element order. Object elements are converted,
                // and any other element, an inner array included, is added as it is.
                JSONArray array = new JSONArray();
                Iterator<Object> arrayIterator = ((JSONArray)val).iterator();
                while(arrayIterator.hasNext()) {
                    Object element = arrayIterator.next();
                    if(element instanceof JSONObject ) {
                        array.put(new SortedJSONObject((JSONObject)element));
                    }
                    else {
                        array.put(element); 
                    }
                }
                this.put(key, array);
            }
            else {
                this.put(key, val);
            }
        }
    }

    @Override
    public SortedJSONObject put(String key, Object val) {
        // The parent is written first, so if it throws, the shadow map is left unchanged.
        super.put(key, val);
        // A null value removes the key, as it does in the parent.
        if (val == null) {
            map.remove(key);
        } else {
            map.put(key, val);
        }
        return this;
    }

    @Override
    public Object remove(String key) {
        map.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        super.clear();
        map.clear();
    }

    @Override
    public Object get(String key) {
        // A missing key gives null here rather than the parent's exception, because only the
        // shadow map is consulted.
        return map.get(key);
    }

    @Override
    public Iterator<String> keys() {
        // Copies the keys into a TreeSet, giving natural String order, where uppercase sorts
        // first. For example "b", "A", "a" come back as "A", "a", "b".
        TreeSet<String> sortedKeys = new TreeSet<String>(map.keySet());
        return sortedKeys.iterator();
    }

    @Override
    public String toString() {
        try {
            return JSONUtilities.writeJSONSorted(this);
        } catch (Exception e) {
            // Any failure while writing gives null instead of text.
            return null;
        }
    }
}
