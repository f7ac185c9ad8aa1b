/*
 * A string-keyed map that keeps insertion order and carries a name and description alongside its
 * entries. Iterating the map follows insertion order, while getNames returns a separately sorted
 * copy of the keys.
 */
package com.brilabex.types.collections;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class GenericObjectCollection<T> extends LinkedHashMap<String, T>
{
    protected String _name;
    protected String _description;

    // These constructors leave _name and _description null. NamedObjectCollection's constructors
    // set them.
    public GenericObjectCollection(){ super(); }
    public GenericObjectCollection(int initialCapacity) { super(initialCapacity); }
    public GenericObjectCollection(Map m) { super(m); }
    public GenericObjectCollection(int initialCapacity, float loadFactor) { super(initialCapacity, loadFactor); }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getDescription() {
        return _description;
    }

    public void setDescription(String value) {
        _description = value;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public boolean containsEntity(String name) {
        return containsKey(name);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ArrayList<String> getNames() {
        
        ArrayList<String> alNames = new ArrayList<>();
        for(String s : this.keySet()){
            alNames.add(s);
        }

        // Natural String order is case-sensitive, so "Zeta" sorts before "alpha", unlike the
        // case-insensitive getOrderedList.
        Collections.sort(alNames);
        
        return alNames;
    }
}
