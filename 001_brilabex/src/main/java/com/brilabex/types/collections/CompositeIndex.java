package com.brilabex.types.collections;

import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.util.ValueCollectionSerializer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A special Map type that indexes a dataset by the contents of multiple fields.  It does this by constructing a byte array of the field results, and using
 * that as a key to an in-memory version of the columns.
 */
public final class CompositeIndex extends HashMap<ByteArrayWrapper,RowIndices>{

	/**
	 * Returned by findIndex when there is no match or more than one match.
	 */
	private static final Integer NO_MATCH = -1;
	
	private ArrayList<FieldDefinition> _fields = new ArrayList<FieldDefinition>();
	
	public CompositeIndex() {
		super();
	}
	
	public CompositeIndex(ArrayList<FieldDefinition> orderedFields) {
		this._fields = orderedFields;
	}

	public CompositeIndex(InfoTable table, ArrayList<FieldDefinition> orderedFields) throws Exception {
		this._fields = orderedFields;
		this.indexTable(table);
	}
	
	public ArrayList<FieldDefinition> getFields() {
		return this._fields;
	}
	
	/**
	 * Keys built from the old field list no longer apply, so the index is emptied.
	 */
	public void setFields(ArrayList<FieldDefinition> value) {
		this._fields = value;
		this.clear();
	}
	
	/**
	 * Rebuilt from scratch, so the stored indices are row positions 0 to n-1 in the table.
	 */
	public void indexTable(InfoTable table) throws Exception {
		this.clear();
		int nRows = table.getRowCount();
		for (int row=0; row<nRows; row++) {
			addIndex(table.getRow(row), row);
		}		
	}
	
	public void addIndex(ValueCollection row, Integer index) throws Exception {
		addIndex(toBytes(row), index);
	}
	
	public void addIndex(byte[] rowData, Integer index) {
		RowIndices indices = this.findIndexes(rowData);
		if (indices == null) {
			indices = new RowIndices();
			// Arrays hash by identity, so the bytes are wrapped to make equal contents produce the
			// same key.
			this.put(new ByteArrayWrapper(rowData), indices);
		}
		indices.add(index);
	}	

	public void removeIndex(ValueCollection row, Integer index) throws Exception {
		removeIndex(toBytes(row), index);
	}
	
	public void removeIndex(byte[] rowData, Integer index) {
		
		RowIndices indices = this.findIndexes(rowData);
		if (indices != null) {
			indices.remove(index);
			
			// if we've removed the last index, clear the row map
			if (indices.size() == 0) {
				this.remove(new ByteArrayWrapper(rowData));
			}
		}
	}
	
	public byte[] toBytes(ValueCollection row) throws Exception {
		SerializationOptions options = new SerializationOptions();
		return ValueCollectionSerializer.toByteArray(row, _fields, options);
	}
	
	public Integer findIndex(ValueCollection row) throws Exception {
		return this.findIndex(toBytes(row));
	}
	
	public Integer findIndex(byte[] value) {
		RowIndices indices = findIndexes(value);
		
		if (indices == null)
			return NO_MATCH;
		
		// this version of find requires only one match
		if (indices.size() != 1)
			return NO_MATCH;
		
		return (Integer) indices.toArray()[0];
	}
	
	public RowIndices findIndexes(ValueCollection row) throws Exception {
		return this.findIndexes(toBytes(row));
	}
	
	public RowIndices findIndexes(byte[] value) {
		return this.get(new ByteArrayWrapper(value));
	}
	
}
