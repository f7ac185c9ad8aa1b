/*
 * Maps the serialized key-field values of table rows to the row positions that hold them, so a row
 * can be found by key without scanning. Each row is turned into bytes over the configured field
 * list, wrapped as the map key, and its position is added to that key's RowIndices. Rows with
 * equal keys share one entry. setFields clears the index, so indexTable must be run again before
 * lookups.
 */
package com.brilabex.types.collections;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.util.ValueCollectionSerializer;

import java.util.ArrayList;
import java.util.HashMap;

public final class PrimaryIndex extends HashMap<ByteArrayWrapper, RowIndices> 
{
	/**
	 * findIndex returns this when no row matches.
	 */
	private static final Integer NO_MATCH = -1;
	
	private ArrayList<FieldDefinition> _fields = new ArrayList<>();


	public PrimaryIndex() {
	}
	
	
	public PrimaryIndex(ArrayList<FieldDefinition> orderedFields) {
		_fields = orderedFields;
	}
	
	
	public PrimaryIndex(InfoTable table, ArrayList<FieldDefinition> orderedFields) throws Exception {
		_fields = orderedFields;
		indexTable(table);
	}
	
	
	public PrimaryIndex(InfoTable table) throws Exception {

        // Keeps only primary-key fields, in the data shape's field order. The byte form of a row
        // depends on this order.
        ArrayList<FieldDefinition> orderedFields = table.getDataShape().getFields().getOrderedFields();
        _fields = new ArrayList<FieldDefinition>();
		
		for(FieldDefinition field : orderedFields) {
			if(field.isPrimaryKey()) {
				_fields.add(field);
			}
		}
		
		indexTable(table);
	}
	
	
	public ArrayList<FieldDefinition> getFields() {
		return _fields;
	}
	
	public void setFields(ArrayList<FieldDefinition> value) {
		_fields = value;
		clear();
	}
	

	public void indexTable(InfoTable table) throws Exception {
		// Clears first, so re-indexing leaves no stale positions.
		clear();
		
		int nRows = table.getRowCount();
		
		for(int row = 0; row < nRows; row++) {
			addIndex(table.getRow(row), row);
		}
	}
	
	
	public void addIndex(ValueCollection row, Integer index) throws Exception {
		addIndex(toBytes(row), index);
	}


	public void addIndex(byte[] rowData, Integer index) {
		// Every lookup builds a fresh ByteArrayWrapper, so matches depend on the wrapper comparing
		// by byte content.
		RowIndices indices = findIndexes(rowData);
		
		if(indices == null) {
			indices = new RowIndices();
			put(new ByteArrayWrapper(rowData), indices);
		}
		
		indices.add(index);
	}

	
	public void removeIndex(ValueCollection row, Integer index) throws Exception {
		removeIndex(toBytes(row), index);
	}


	public void removeIndex(byte[] rowData, Integer index) {
		RowIndices indices = findIndexes(rowData);
		
		if(indices != null) {
			indices.remove(index);
			// The key is dropped once its last position is removed, so findIndexes then returns
			// null rather than an empty set.
			if(indices.size() == 0) {
				remove(new ByteArrayWrapper(rowData));
			}
		}
	}
	
	
	public byte[] toBytes(ValueCollection row) throws Exception {
	    // A fresh default SerializationOptions is used on every call.
	    SerializationOptions options = new SerializationOptions();
        return ValueCollectionSerializer.toByteArray(row, _fields, options);
	}

	
	public Integer findIndex(ValueCollection row) throws Exception {
		return findIndex(toBytes(row));
	}
	
	
	public Integer findIndex(byte[] value) {
		RowIndices indices = findIndexes(value);
		
		if(indices == null) return NO_MATCH;
		if(indices.size() == 0) return NO_MATCH;
		
		// Returns the first element in RowIndices' own iteration order. When several rows share a
		// key, that order decides which one is returned.
		return (Integer)indices.toArray()[0];
	}
	
	
	public RowIndices findIndexes(ValueCollection row) throws Exception {
		return findIndexes(toBytes(row));
	}
	
	
	public RowIndices findIndexes(byte[] value) {
		return get(new ByteArrayWrapper(value));
	}

}
