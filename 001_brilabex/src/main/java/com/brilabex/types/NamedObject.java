/*
 * Base for objects identified by a name and a description. It stores both, exposes them through
 * INamedObject, copies them into a ValueCollection and compares them in getDifferences.
 * NAME_COMPARATOR orders objects by name and accepts null objects and null names.
 */
package com.brilabex.types;

import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.entities.annotations.ModelProperty;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.Serializable;
import java.util.Comparator;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public abstract class NamedObject implements INamedObject, Serializable, IDiffableObject
{

    // Nulls sort first at both levels: a null object comes before any object, a null name comes
    // before any non-null name, and two nulls compare equal. Names otherwise use String.compareTo,
    // so "Zeta" sorts before "alpha" because uppercase letters have lower code points.
    public static final Comparator<NamedObject> NAME_COMPARATOR = new Comparator<NamedObject>() {
        @Override
        public final int compare(NamedObject o1, NamedObject o2) {
            if(null != o1) {
                if(null != o2) {
                    String n1 = o1._name;
                    String n2 = o2._name;
                    if(null != n1) {
                        if(null != n2) {
                            return n1.compareTo(n2);
                        } else {
                            return 1;
                        }
                    } else {
                        return null == n2 ? 0 : -1;
                    }
                } else {
                    return 1;
                }
            } else {
                return null == o2 ? 0 : -1;
            }
        }
    };
    
    @ModelProperty(key = "name", dbtype = BaseTypes.STRING)
    private String _name;

    @ModelProperty(key = "description", dbtype = BaseTypes.STRING)
    private String _description;

    // Starts both fields as empty strings, while the two-argument constructor stores its arguments
    // as given, null included.
    public NamedObject()
    {
        this._name = "";
        this._description = "";
    }
    
    public NamedObject(String name, String description)
    {
        this._name = name;
        this._description = description;
    }

    /**
     * Get the name property.
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getName()
    {
        return _name;
    }

    /**
     * Set the name property.
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setName(String value)
    {
        _name = value;
    }

    /**
     * Get the description property.
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public String getDescription()
    {
        return _description;
    }

    /**
     * Set the description property.
     */
    @Override
    @BrilabexExtensionApiMethod(since = {6, 6})
    public void setDescription(String value)
    {
        _description = value;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})        
    public ValueCollection toValueCollection(){
        // Each value is wrapped in a StringPrimitive under the keys "name" and "description", the
        // same keys as the ModelProperty annotations on the fields.
        ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(getName()));
            values.put("description", new StringPrimitive(getDescription()));
        return values;
    }

    @Override
    public DifferenceCollection getDifferences(IDiffableObject other)
    {
    	// A new collection is returned in every case; when other is not a NamedObject, null
    	// included, it comes back with no differences recorded.
    	DifferenceCollection difference = new DifferenceCollection();
    	
        if (other instanceof NamedObject)
        {
            NamedObject otherNamed = (NamedObject)other;
            
            difference.checkStringDifference(this.getName(), otherNamed.getName(), "name", this, true);
            difference.checkStringDifference(this.getDescription(), otherNamed.getDescription(), "description", this);
        }
        return difference;
    }
}
