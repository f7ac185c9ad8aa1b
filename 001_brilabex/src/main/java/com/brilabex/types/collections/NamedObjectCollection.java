/*
 * A collection of named objects that adds name-sorted views and definition diffing on top of the
 * keyed map. getNamesAsInfoTable and getOrderedList build sorted snapshots without touching the
 * map. getDifferences compares only the collection's own name and description.
 * getCollectionDifferences, which subclasses call, matches entries by name to report removals,
 * additions and per-entry changes.
 */
package com.brilabex.types.collections;

import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.INamedObject;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class NamedObjectCollection<T extends INamedObject> extends GenericObjectCollection<T> implements IDiffableObject {

    // Starts name and description as empty strings rather than the null left by the base
    // constructors.
    public NamedObjectCollection(){
        _name = "";
        _description = "";
    }

    public NamedObjectCollection(String name, String description)
    {
        _name = name;
        _description = description;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public InfoTable getNamesAsInfoTable()
    {
        // Integer.MAX_VALUE puts no practical cap on the number of rows.
        return getNamesAsInfoTable(Integer.MAX_VALUE);
    }
    
    public InfoTable getNamesAsInfoTable(int maxItems) {
        
        InfoTable dt = new InfoTable();
        dt.getDataShape().addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
        dt.getDataShape().addFieldDefinition(new FieldDefinition("description", BaseTypes.STRING));
        
        int nItems = 0;
        
        // Rows are taken in map iteration order before sorting, so a capped table holds the first
        // items inserted, not the alphabetically first.
        for (T item : this.values())
        {
            ValueCollection values = new ValueCollection();
            values.put("name", new StringPrimitive(item.getName()));
            values.put("description", new StringPrimitive(item.getDescription()));
            
            dt.addRow(values);
            
            // The count is checked after each add. With maxItems 3, exactly three rows are added;
            // with 0 or a negative value, one row is still added before the loop breaks.
            if (++nItems >= maxItems)
                break;
        }
        
        // The rows are sorted by name once the loop has finished.
        SortCollection sorters = new SortCollection();
        sorters.addSort(new GenericSorter("name", true, false));
        dt.sortRows(sorters);

        return dt;
    }
    
    @BrilabexExtensionApiMethod(since = {6, 6})
    public ArrayList<T> getOrderedList() {
        
        int nItems = size();
        ArrayList<T> alItems = new ArrayList<>(nItems);
        
        for(T t : this.values())
        {
            alItems.add(t);
        }
        
        Comparator<T> comparator = new Comparator<T>() {
            @Override
            public int compare(T entry1, T entry2)
            {
                // Compares names case-insensitively, so "alpha" sorts before "Zeta".
                return entry1.getName().compareToIgnoreCase(entry2.getName());
            }

        };

        Collections.sort(alItems, comparator);
        
        return alItems;
    }

    /**
     * Generates Brilabex Definition Differences between the this and passed in Collections.
     *
     * @param otherCollection The other collection to compare with
     * @return The difference collection representing the differences, or empty if there are no differences
     */
    protected DifferenceCollection getCollectionDifferences(NamedObjectCollection<T> otherCollection) {
        DifferenceCollection difference = new DifferenceCollection();
        difference.setName(getName());
        difference.setDescription(this.getClass().getSimpleName());

        // Entries are matched by each object's own name, not by the key they are stored under.
        // Entries present only here are reported as REMOVE.
        for (T thisObject : values()) {

            T otherObject = otherCollection.get(thisObject.getName());
            if (otherObject != null) {
                // The casts require entries to implement IDiffableObject, or a ClassCastException
                // is thrown.
                difference.checkCollectionDifference((IDiffableObject) thisObject, (IDiffableObject) otherObject, DifferenceCollection.class.getSimpleName(), thisObject);
            } else {
                difference.add(new Difference(Difference.DiffType.REMOVE, thisObject.getClass().getSimpleName(), thisObject));
            }
        }

        // Walks the other collection in case-insensitive name order, so ADD differences come out
        // in that order.
        for (T otherObject : otherCollection.getOrderedList()) {

            T thisObject = get(otherObject.getName());
            if (thisObject == null) {
                difference.add(new Difference(Difference.DiffType.ADD, otherObject.getClass().getSimpleName(), otherObject));
            }
        }
        return difference;
    }

    /**
     * Obtains the  differences between this object and the other diffable objects passed in.
     *
     * @param other  the object to check against to verify differences.
     * @return The differences of the objects.
     */
    @SuppressWarnings("unchecked")
    @Override
    public DifferenceCollection getDifferences(IDiffableObject other) {

        DifferenceCollection difference = new DifferenceCollection();

        // Any other kind of object yields an empty difference collection.
        if (other instanceof NamedObjectCollection) {
            NamedObjectCollection<?> otherNamed = (NamedObjectCollection<?>) other;
            difference.checkStringDifference(getName(), otherNamed.getName(), "name", getName(), this.getClass().getSimpleName(), true);
            difference.checkStringDifference(getDescription(), otherNamed.getDescription(), "description", getName(), this.getClass().getSimpleName());
        }
        return difference;
    }

}
