package com.brilabex.types;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.data.util.DataShapeSerializer;
import com.brilabex.types.data.util.ValueCollectionSerializer;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
/**
 * A table of rows described by a datashape. Rows may be held lazily as JSON
 * strings until they are first accessed.
 */
public class InfoTable implements Cloneable, IDiffableObject {
	// When true, rows are held as strings in rowJsons and are parsed into _rows by the first call
	// to deserialize.
	private boolean _lazy = false;
	// Chooses which parser deserialize applies to rowJsons.
	private InfoTableResponseType responseType = null;
	private ArrayList<String> rowJsons = new ArrayList<String>();

	public enum InfoTableResponseType {
		HTML("HTML"), XML("XML"), JSON("JSON"), COMPRESSEDJSON("COMPRESSEDJSON"), CSV("CSV"), BINARY("BINARY");
		private String _friendlyName;

		InfoTableResponseType(String friendlyName) {
			this._friendlyName = friendlyName;
		}

		@Override
		public String toString() {
			return _friendlyName;
		}

		/**
		 * Only JSON and COMPRESSEDJSON are recognized. Every other name, including the names of
		 * the other constants, maps to null.
		 */
		public static InfoTableResponseType fromString(String friendlyName) {
			if (friendlyName == null)
				return null;
			if (friendlyName.equals("JSON"))
				return JSON;
			if (friendlyName.equals("COMPRESSEDJSON"))
				return COMPRESSEDJSON;
			return null;
		}
	}

	public boolean isLazy() {
		return _lazy;
	}

	public void setLazy(boolean lazy) {
		this._lazy = lazy;
	}

	public String getRowJson(int i) {
		return rowJsons.get(i);
	}

	private static final Logger LOG = LoggerFactory.getLogger(InfoTable.class);

	public static final String ROWS_ELEMENT_NAME = "Rows";

	private static final SerializationOptions IGNORE_DEFAULTS_SERIALIZATION = new SerializationOptions(SerializationOptions.ImportOption.IGNORE_DEFAULT_VALUES);

	private InfoTableRowIndex _index;
	private ValueCollectionList _rows = new ValueCollectionList();
	private DataShapeDefinition _dataShape = new DataShapeDefinition();

	// When set, the rows are not held in memory. getRowCount reports serializedFileRowCount, and
	// deserialize throws.
	private boolean serializedToFile = false;
	private ArrayList<String> serializedFilenames = new ArrayList<String>();
	private int serializedFileRowCount = 0;
	private boolean includeCount = false; // include totalRowCount with serialization

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public InfoTable() {
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Creates an empty table with the given datashape
	 * 
	 * @param fields The datashape
	 */
	public InfoTable(DataShapeDefinition fields) {
		_dataShape = fields;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Returns the datashape for the infotable
	 * 
	 * @return DataShapeDefinition
	 */
	public DataShapeDefinition getDataShape() {
		return _dataShape;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Sets the datashape for this table
	 * 
	 * @param fields The datashape
	 */
	public void setDataShape(DataShapeDefinition fields) {
		_dataShape = fields;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Gets a datashape definition with private fields stripped out
	 * 
	 * @return
	 */
	public DataShapeDefinition getPublicDataShape() {
		// Fields flagged private are left out. This table's own datashape is not changed.
		DataShapeDefinition dsd = new DataShapeDefinition();
		for (FieldDefinition field : _dataShape.getFields().values()) {
			if (!field.isPrivate()) {
				dsd.addFieldDefinition(field);
			}
		}
		return dsd;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Returns the count of fields in this infotable
	 * 
	 * @return int
	 */
	public int getFieldCount() {
		return _dataShape.getFields().size();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Returns the list of rows in this table
	 * 
	 * @return - ValueCollectionList with the rows
	 */
	public ValueCollectionList getRows() {
		deserialize();
		return _rows;
	}

	/**
	 * For lazy deserialization
	 * 
	 * @throws RuntimeException
	 */
	void deserialize() throws RuntimeException {

		// A file-backed table has no rows in memory to rebuild, so every row access on it throws,
		// whether or not it is lazy.
		if (isSerializedToFile()) {
			throw new RuntimeException("Unable To deserialise file backed InfoTables");
		}

		if (!isLazy()) {
			return;
		}

		// Clearing the lazy flag before the loop is what lets addRow below work. addRow calls
		// deserialize again, and that call now returns at once instead of re-entering this loop.
		makeNotLazy();

		if (getRowCount() > 0) {

			// The count is taken once because getRowCount changes as rows move across. After the
			// first addRow it reports the size of _rows, not the number of strings still waiting.
			int rowCount = getRowCount();
			for (int i = 0; i < rowCount; i++) {
				// Always taking index 0 keeps the original row order and empties rowJsons as the
				// rows are built. If a row fails to parse, the table stays non-lazy, holding the
				// rows built so far, and the unparsed strings remain in rowJsons.
				String rowJson = rowJsons.remove(0);
				try {
					ValueCollection row = null;
					// Only the JSON response type uses the plain reader. COMPRESSEDJSON, every
					// other type and null all go to the compressed reader.
					if (responseType == InfoTableResponseType.JSON) {
						row = JSONUtilities.readValueCollectionFromString(rowJson, this.getDataShape());
					} else {
						row = JSONUtilities.readCompressedValueCollectionFromString(rowJson, this.getDataShape());
					}
					this.addRow(row);
				} catch (Exception ex) {
					throw new RuntimeException("Unable To Convert To Value Collection: " + ex.getMessage());
				}
			}
		}
	}

	private void makeNotLazy() {
		setSerializedToFile(false);
		setSerializedFilenames(new ArrayList<String>());
		setSerializedFileRowCount(0);
		setLazy(false);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Sets the rows of this infotable to the specified list
	 * 
	 * @param rows
	 */
	public void setRows(ValueCollectionList rows) {
		// Replacing the rows drops any pending row strings and clears the lazy and file-backed
		// state, so the new list becomes the only row store.
		if (isLazy()) {
			makeNotLazy();

		}

		rowJsons = new ArrayList<String>();
		_rows = rows;
		moveToFirst();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Sets a specific row to the specified value collection
	 * 
	 * @param index    The index to replace
	 * @param row      The row to place there
	 */
	public void setRow(int index, ValueCollection row) {
		deserialize();
		// An index outside 0 to size - 1 is ignored without error.
		if (index < _rows.size() && index >= 0) {
			_rows.set(index, row);
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean isEmpty() {
		// This tests the datashape, not the rows. A table with fields and no rows is not empty,
		// and a table with no fields is empty.
		return _dataShape.getFields().size() == 0;
	}

	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int addField(FieldDefinition field) {
		_dataShape.addFieldDefinition(field);
		return _dataShape.getFields().size();
	}
	
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * add a row to the end of the table
	 * 
	 * @param row - a single row to be added
	 * @return - row count of added row
	 */
	public int addRow(ValueCollection row) {
		deserialize();
		_rows.add(row);
		return _rows.size();
	}

	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * add a row to the beginning of the table
	 * 
	 * @param row - a single row to be added
	 * @return - row count of added row
	 */
	public int addRowBeginning(ValueCollection row) {
		deserialize();
		_rows.add(0, row);
		return _rows.size();
	}

	// Appends a raw row string without parsing it. The string becomes a row only through
	// deserialize, and only if the table is marked lazy. getRowCount counts these strings only
	// while _rows is empty.
	public int addRowJsonEnd(String rowJson) {
		rowJsons.add(rowJson);
		return rowJsons.size();
	}

	// Same as addRowJsonEnd, but the string goes to the front, so it becomes row 0 when the
	// strings are parsed.
	public int addRowJsonBeginning(String rowJson) {
		rowJsons.add(0, rowJson);
		return rowJsons.size();
	}

	public void setRowJsons(ArrayList<String> rowJsons) {
		this.rowJsons = rowJsons;
	}

	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * add all the rows from the specified table
	 * 
	 * @param table - table to add rows from
	 * @param clone - true to clone the rows, false to reuse them
	 * @return - the row count of the target table
	 */
	public int addRowsFrom(InfoTable table, Boolean clone) {
		deserialize();
		for (ValueCollection row : table.getRows()) {
			// clone is unboxed on every row, so a null value throws NullPointerException as soon
			// as the source has a row.
			if (clone) {
				_rows.add(row.clone());
			} else {
				_rows.add(row);
			}

		}
		return _rows.size();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Adds a field to the datashape from its JSON definition
	 * @param jsonObject The JSON representation of the field definition
	 */
	public void AddField(JSONObject jsonObject) throws Exception {
		FieldDefinition field = new FieldDefinition();
		try {
			field = FieldDefinition.fromJSON(jsonObject, new SerializationOptions());

		} catch (Exception e) {
			throw new Exception("Unable To Convert To Field Definition: " + e.getMessage());
		}

		_dataShape.addFieldDefinition(field);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Adds a row to the end of the table from its JSON representation,
	 * typed by this table's datashape
	 * @param jsonObject The JSON representation of the row
	 */
	public void AddRow(JSONObject jsonObject) throws Exception {
		deserialize();
		ValueCollection row = new ValueCollection();
		try {
			row = ValueCollection.fromJSONTyped(jsonObject, this.getDataShape(), IGNORE_DEFAULTS_SERIALIZATION);
		} catch (Exception e) {
			throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
		}

		_rows.add(row);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Removes a row by number.  Rows are zero based
	 * 
	 * @param row
	 */
	public void removeRow(int row) throws Exception {
		deserialize();
		_rows.remove(row);
	}

	public void RemoveRow(Integer row) throws Exception {
		removeRow(row);
	}

	public void RemoveAllRows() throws Exception {
		removeAllRows();
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void removeAllRows() {
		// Both row stores are replaced, so pending row strings cannot reappear through
		// getRowCount.
		if (isLazy()) {
			makeNotLazy();
		}

		rowJsons = new ArrayList<String>();
		_rows = new ValueCollectionList();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void RemoveField(String field) throws Exception {
		getDataShape().getFields().remove(field);
	}

	public ValueCollection Find(JSONObject jsonObject) throws Exception {
		deserialize();
		ValueCollection values = new ValueCollection();
		try {
			values = ValueCollection.fromJSONTyped(jsonObject, this.getDataShape(), IGNORE_DEFAULTS_SERIALIZATION);
			return find(values);
		} catch (Exception e) {
			throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
		}
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public InfoTable FilterToNewTable(JSONObject jsonObject) throws Exception {
		deserialize();
		ValueCollection values = new ValueCollection();
		try {
			values = ValueCollection.fromJSONTyped(jsonObject, this.getDataShape(), IGNORE_DEFAULTS_SERIALIZATION);
			AndFilterCollection filter = new AndFilterCollection();
			for (FieldDefinition field : _dataShape.getFields().values()) {
				if (values.getPrimitive(field.getName()) != null) {
					filter.addFilter(new RangeFilter(field.getName(), 0, values.getValue(field.getName())));
				}
			}
			return filterRowsToNewTable(filter);
		} catch (Exception e) {
			throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
		}
	}

	public void Filter(JSONObject jsonObject) throws Exception {
		deserialize();
		ValueCollection values = new ValueCollection();
		try {
			values = ValueCollection.fromJSONTyped(jsonObject, this.getDataShape(), IGNORE_DEFAULTS_SERIALIZATION);
			filter(values);
		} catch (Exception e) {
			throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
		}
	}
	
	public Double Delete(JSONObject jsonObject) throws Exception {
		deserialize();
		ValueCollection values = new ValueCollection();
		try {
			values = ValueCollection.fromJSONTyped(jsonObject, this.getDataShape(), IGNORE_DEFAULTS_SERIALIZATION);
			return new Double(delete(values));
		} catch (Exception e) {
			throw new Exception("Unable To Convert To Value Collection: " + e.getMessage());
		}			
	}
	
	public void Sort(JSONObject jsonObject) throws Exception {
		deserialize();
		SortCollection sorts = new SortCollection();
		sorts.addSort(new GenericSorter(jsonObject.getString("name"), jsonObject.optBoolean("ascending", true)));
		sortRows(sorts);
	}

	public Double RowCount() throws Exception {
		return new Double(getRowCount());
	}

	// The count comes from the first non-zero source in this order: the file row count, then the
	// in-memory rows, then the pending row strings. A table holding both built rows and pending
	// strings reports only the built rows.
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Integer getRowCount() {
		// check for read file
		int rowCount = getSerializedFileRowCount();
		if (rowCount > 0) {
			return rowCount;
		}
		rowCount = _rows.getRowCount();
		if (rowCount == 0) {
			rowCount = rowJsons.size();
		}
		return rowCount;
	}

	public Integer getTotalRowCount() {
		return getRowCount();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Integer getLength() {
		return getRowCount();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Boolean hasField(String name) {
		return _dataShape.hasField(name);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public FieldDefinition getField(String name) {
		return _dataShape.getFieldDefinition(name);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ValueCollection currentRow() {
		deserialize();
		return _rows.currentRow();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ValueCollection nextRow() {
		deserialize();
		return _rows.nextRow();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public InfoTableRowIndex getIndex() {
		return _index;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Builds an index on the table for quick searching
	 * 
	 * @param fieldName The field to index on
	 * @param isUnique  Whether the field's values are unique
	 */
	public void indexOn(String fieldName, boolean isUnique) throws Exception {
		deserialize();
		ArrayList<String> fields = new ArrayList<String>();
		fields.add(fieldName);
		this.indexOn(fields, isUnique);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Builds an index on the table for quick searching
	 * 
	 * @param fieldNames The fields to index on
	 * @param isUnique   Whether the fields are unique together
	 */
	public void indexOn(ArrayList<String> fieldNames, boolean isUnique) throws Exception {
		deserialize();
		_index = new InfoTableRowIndex();
		_index.index(this, fieldNames, isUnique);
	}

	public void indexOnPrimaryKey() throws Exception {
		deserialize();
		// Primary-key fields are taken in getOrderedList order, and the index is unique over all
		// of them together.
		ArrayList<String> fieldNames = new ArrayList<String>();
		ArrayList<FieldDefinition> fields = this.getDataShape().getFields().getOrderedList();
		for (int i = 0; i < fields.size(); i++) {
			FieldDefinition field = fields.get(i);
			if (field.isPrimaryKey()) {
				fieldNames.add(field.getName());
			}
		}

		this.indexOn(fieldNames, true);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ValueCollection getRow(int index) {
		deserialize();
		return _rows.getRow(index);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ValueCollection getLastRow() {
		deserialize();
		return _rows.getLastRow();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public IPrimitiveType getRowValue(String name) {
		deserialize();
		return _rows.getRowValue(name);

	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public Object getReturnValue() {
		deserialize();
		ValueCollection row = this.getFirstRow();
		if (row == null)
			return null;
		if (row.isEmpty())
			return null;
		// The loop body returns on its first pass, so the result is the value under whichever key
		// the first row's key set yields first.
		for (Iterator iterator = row.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			return row.getPrimitive(key).getValue();
		}

		return null;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ValueCollection getFirstRow() {
		deserialize();
		return _rows.getFirstRow();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void moveToFirst() {
		deserialize();
		_rows.moveToFirst();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Finds a row based on a value collection
	 * 
	 * @param values
	 *            The values to match
	 * @return The row to return
	 */
	public ValueCollection find(ValueCollection values) {
		deserialize();
		return _rows.find(values);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Finds a row based on a value collection and column set
	 * 
	 * @param values
	 *            The values to match
	 * @param columns
	 *            The collection of columns to match
	 * @return The row to return
	 */
	public ValueCollection find(ValueCollection values, String[] columns) {
		deserialize();
		return _rows.find(values, columns);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public ValueCollection find(IFilter filter) {
		deserialize();
		filter.resolveFields(this.getDataShape());
		for (ValueCollection row : _rows) {
			if (filter.evaluateFilter(row)) {
				return row;
			}
		}
		return null;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Returns the index of a row that matches a specific value
	 * 
	 * @param values
	 *            The item to match
	 * @return The index of the matching row
	 */
	public int findIndex(ValueCollection values) {
		deserialize();
		return _rows.findIndex(values);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Filters the list of rows to those that match the value collection.
	 * 
	 * @param values
	 *            The values to match
	 */
	public void filter(ValueCollection values) {
		// Only datashape fields that have a value in values become conditions, and all of them
		// must hold. Keys in values that are not fields are ignored.
		deserialize();
		AndFilterCollection filter = new AndFilterCollection();
		for (FieldDefinition field : _dataShape.getFields().values()) {
			if (values.getPrimitive(field.getName()) != null) {
				filter.addFilter(new RangeFilter(field.getName(), 0, values.getValue(field.getName())));
			}
		}
		this.filterRows(filter);
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int delete( ValueCollection values ) {
		deserialize();
		AndFilterCollection filter = new AndFilterCollection();
		for(FieldDefinition field : _dataShape.getFields().values() )
		{
			if( values.getPrimitive(field.getName())  != null )
			{
				filter.addFilter( new RangeFilter( field.getName(), 0, values.getValue( field.getName() ) ) );
			}
		}
		return delete( filter );
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public int delete( IFilter filter )
	{
		deserialize();
		// Matches are collected first and removed afterwards, so _rows is not modified while the
		// for-each loop walks it. The return value is the number of rows removed.
		ArrayList<ValueCollection> rowsToDelete = new ArrayList<ValueCollection>();		
		filter.resolveFields(this.getDataShape());
		for( ValueCollection row : _rows )
		{
			if( filter.evaluateFilter(row))
			{
				rowsToDelete.add( row );
			}
		}
		
		for( ValueCollection rowToDelete : rowsToDelete )
		{
			_rows.remove(rowToDelete);
		}
		return rowsToDelete.size();
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Filters the list of rows to only those that pass all the filters
	 * 
	 * @param filters The set of filters
	 * @see FilterCollection
	 */
	public void filterRows(IFilter filters) {
		deserialize();
		filters.resolveFields(_dataShape);
		ValueCollectionList newRows = new ValueCollectionList();

		for (ValueCollection row : _rows) {
			if (filters.evaluateFilter(row)) {
				newRows.add(row);
			}
		}

		_rows = newRows;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Does a quick sort on the field provided in the given order
	 * 
	 * @param fieldName
	 * @param isAscending
	 * @throws Exception
	 */
	public void quickSort(String fieldName, Boolean isAscending) throws Exception {
		deserialize();
		ISort sorter = new GenericSorter(fieldName, isAscending);
		sorter.resolveFields(_dataShape);
		// Collections.sort is a stable sort, so rows with equal keys keep their relative order.
		Collections.sort(_rows, sorter);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Does a quick sort on the field provided in ascending order
	 * 
	 * @param fieldName
	 * @throws Exception
	 */
	public void quickSort(String fieldName) throws Exception {
		deserialize();
		quickSort(fieldName, true);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Sorts the rows based on the sort parameters and values in each row
	 * 
	 * @param sorters
	 * @see SortCollection
	 */
	public void sortRows(ISort sorters) {
		deserialize();
		sorters.resolveFields(_dataShape);
		Collections.sort(_rows, sorters);
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Returns only the top N items from the InfoTable
	 * 
	 * @param maxItems
	 */
	public void topN(int maxItems) {
		deserialize();
		// When maxItems exceeds the row count, the rows are left unchanged. The kept rows are
		// copied into a new list rather than kept as a view of the old one.
		if (maxItems <= this.getRowCount()) {
			ValueCollectionList truncatedEntries = new ValueCollectionList();

			truncatedEntries.addAll(_rows.subList(0, maxItems));
			_rows = truncatedEntries;
		}
	}

	@Override
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Clones the InfoTable and row data
	 * 
	 * @return A clone of the InfoTable
	 */
	public InfoTable clone() {
		// Only the datashape and cloned rows carry over. Lazy, file-backed, response type and
		// count settings start at their defaults in the copy.
		deserialize();
		InfoTable table = cloneStructure();

		for (ValueCollection row : _rows) {
			table.addRow(row.clone());
		}

		return table;
	}
	
	public InfoTable CloneStructure() {
		return cloneStructure();
	}

	public InfoTable CopyValues(int rowNumber) {
		deserialize();
		InfoTable table = cloneStructure();

		// An out-of-range row number yields a table that has the structure but no rows.
		if ((rowNumber >= 0) && (rowNumber < this.getRowCount())) {
			table.addRow(this.getRow(rowNumber).clone());
		}

		return table;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * Clones the InfoTable structure but not the rows
	 * 
	 * @return A clone of the datashape for this InfoTable
	 */
	public InfoTable cloneStructure() {
		InfoTable table = new InfoTable();
		table.setDataShape(getDataShape().clone());
		return table;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * This creates a new InfoTable based on a filter set. Only values that match the
	 * filter are considered
	 * 
	 * @param filters
	 * @return
	 */
	public InfoTable filterRowsToNewTable(IFilter filters) {
		deserialize();
		InfoTable table = cloneStructure();

		filters.resolveFields(table.getDataShape());

		for (ValueCollection row : _rows) {
			if (filters.evaluateFilter(row)) {
				table.addRow(row.clone());
			}
		}

		return table;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * This creates a new InfoTable based on a filter set. Only values that do not
	 * match the filter are kept
	 * 
	 * @param filters
	 * @return
	 */
	public InfoTable deleteRowsToNewTable(IFilter filters) {
		deserialize();
		InfoTable table = cloneStructure();

		filters.resolveFields(table.getDataShape());

		for (ValueCollection row : _rows) {
			if (!filters.evaluateFilter(row)) {
				table.addRow(row.clone());
			}
		}

		return table;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	/**
	 * This creates a new InfoTable based on a filter set. Only values that match the
	 * filter are kept, with the given values applied to them
	 * 
	 * @param filters
	 * @return
	 */
	public InfoTable updateRowsToNewTable(IFilter filters, ValueCollection values) {
		deserialize();
		InfoTable table = cloneStructure();

		filters.resolveFields(table.getDataShape());

		for (ValueCollection row : _rows) {
			if (filters.evaluateFilter(row)) {
				ValueCollection rowValues = row.clone();
				for (String fieldName : values.keySet()) {
					// Values for names that are not in the datashape are skipped. Rows that fail
					// the filter are left out of the result, not copied unchanged.
					if (table.getDataShape().hasField(fieldName)) {
						rowValues.put(fieldName, values.get(fieldName));
					}
				}
				table.addRow(rowValues);
			}
		}

		return table;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public InfoTable sortRowsToNewTable(ISort sorters) {
		deserialize();
		InfoTable newTable = cloneStructure();
		for (ValueCollection row : _rows) {
			newTable.addRow(row.clone());
		}

		sorters.resolveFields(newTable.getDataShape());
		newTable.sortRows(sorters);
		return newTable;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public InfoTable topNToNewTable(int maxItems) {
		deserialize();
		InfoTable newTable = cloneStructure();
		// Clamping to the row count keeps the loop from reading past the last row. The copied rows
		// are clones.
		if (maxItems > this.getRowCount())
			maxItems = this.getRowCount();
		for (int i = 0; i < maxItems; i++) {
			ValueCollection row = _rows.get(i);
			newTable.addRow(row.clone());
		}
		return newTable;
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void reverse()
	{
		Collections.reverse(_rows);
	}
	
	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public void reverseRowJsons() {
		Collections.reverse(this.rowJsons);
	}	

	public byte[] toByteArray(SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		deserialize();
		FastByteArrayOutputStream bos = new FastByteArrayOutputStream(8192);
		EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);
		writeToStream(dos, options);
		return bos.toByteArray();
	}

	@Deprecated
	public static void toBinary(EnhancedDataOutputStream dos, InfoTable table) throws Exception {
		SerializationOptions options = new SerializationOptions();
		toBinary(dos, table, options);
	}

	// Binary layout: the field definitions in ordinal order, then for each row a marker byte of 1
	// followed by the row values in that same field order, then a single 0 byte that ends the
	// table. fromBinary decodes rows against the field list it reads from the stream, so both
	// sides depend on the same field order.
	public static void toBinary(EnhancedDataOutputStream dos, InfoTable table, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(table, "Argument [table] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		DataShapeDefinition shape = table.getDataShape();
		ArrayList<FieldDefinition> orderedFields = shape.getFields().getOrderedFieldsByOrdinal();
		// write the field definitions to the stream
		DataShapeSerializer.toBinaryAsFields(dos, orderedFields, options);
		// write out row structure
		for (ValueCollection values : table.getRows()) {
			// row separator
			dos.writeByte(1);
			// row contents
			ValueCollectionSerializer.toBinary(dos, values, orderedFields, options);
		}
		dos.writeByte(0);
		dos.flush();
	}

	public static InfoTable fromBinary(byte[] binary, SerializationOptions options) throws Exception {
		return InfoTable.fromBinary(new EnhancedDataInputStream(new FastByteArrayInputStream(binary)), options);
	}

	public static InfoTable fromBinary(EnhancedDataInputStream dataStream, SerializationOptions options) throws Exception {
		InfoTable infoTable = new InfoTable();
		// read the field defs
		ArrayList<FieldDefinition> fields = DataShapeSerializer.fromBinaryAsFields(dataStream, options);
		infoTable.setDataShape(DataShapeSerializer.fromFields(fields));
		byte rowMarker = dataStream.readByte();

		// Any non-zero marker is taken as another row; only 0 ends the table.
		while (rowMarker != 0) {
			ValueCollection values = ValueCollectionSerializer.fromBinary(dataStream, fields, options);
			infoTable.addRow(values);
			rowMarker = dataStream.readByte();
		}

		return infoTable;
	}

	@BrilabexExtensionApiMethod(since = { 6, 6 })
	public boolean isType(BaseTypes type) {
		// Only a table with exactly one field can match.
		if (getFieldCount() == 1) {
			for (FieldDefinition fieldDefinition : getDataShape().getFields().values()) {
				if (fieldDefinition.getBaseType() == type) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isXML() {
		return this.isType(BaseTypes.XML);
	}

	public boolean isJSON() {
		return this.isType(BaseTypes.JSON);
	}

	public JSONObject getJSON() {
		deserialize();
		// Returns the value of the single field in the first row, or null when the table is not a
		// one-field JSON table or has no rows.
		if (this.isJSON() && (this.getRowCount() > 0)) {
			for (FieldDefinition fieldDefinition : this.getDataShape().getFields().values()) {
				return (JSONObject) this.getRow(0).getValue(fieldDefinition.getName());
			}
		}

		return null;
	}

	public Document getXML() {
		deserialize();
		// Returns the value of the single field in the first row, or null when the table is not a
		// one-field XML table or has no rows.
		if (this.isXML() && (this.getRowCount() > 0)) {
			for (FieldDefinition fieldDefinition : this.getDataShape().getFields().values()) {
				return (Document) this.getRow(0).getValue(fieldDefinition.getName());
			}
		}

		return null;
	}

	public static InfoTable readFromStream(EnhancedDataInputStream dis, SerializationOptions options) throws Exception {
		return fromBinary(dis, options);
	}

	public void writeToStream(EnhancedDataOutputStream dos, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(dos, "Argument [dos] can not be null.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");

		InfoTable.toBinary(dos, this, options);
	}

	public static InfoTable fromXML(Element element, SerializationOptions options) throws Exception {
		InfoTable infoTable = new InfoTable();

		Element eDataShape = XMLUtilities.getChildElementByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.DataShape.name());

		// Without a DataShape child the table keeps its default empty shape, and without a Rows
		// child it gets an empty row list.
		if (eDataShape != null) {
			infoTable.setDataShape(DataShapeDefinition.fromXML(eDataShape, options));
		}

		Element eValues = XMLUtilities.getChildElementByTagName(element, ROWS_ELEMENT_NAME);
		ValueCollectionList rows = new ValueCollectionList();
		if (eValues != null) {
			rows = ValueCollectionList.fromXMLTyped(eValues, infoTable.getDataShape(), options);
		}

		infoTable.setRows(rows);

		return infoTable;
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = { 6, 6 }, deprecatedSince = { 8, 4 })
	/**
	 * Called by a service to create an infotable object from the raw JSON
	 * Based on the JSON as DataShape
	 * @param jsonObject The JSON representation of this infotable
	 * @return The equivalent InfoTable object
	 */
	public static InfoTable fromJSON(JSONObject jsonObject) throws Exception {
		return fromJSON(jsonObject, null, new SerializationOptions());
	}

	public static InfoTable fromJSON(JSONObject json, SerializationOptions options) throws Exception {
		return fromJSON(json, null, options);
	}

	public static InfoTable fromJSON(JSONObject jsonObject, DataShapeDefinition dataShapeDefinition, SerializationOptions options) throws Exception {
		InfoTable it = new InfoTable();

		// A datashape passed in takes precedence over the one inside the JSON. Rows are typed
		// against whichever shape ends up on the table.
		if (dataShapeDefinition == null) {
			// check for a datashape
			JSONObject jsonDataShape = jsonObject.getJSONObject("dataShape");
			if (jsonDataShape != null) {
				dataShapeDefinition = DataShapeDefinition.fromJSON(jsonDataShape, options);
			}
		}

		if (dataShapeDefinition != null) {
			it.setDataShape(dataShapeDefinition);
		}

		JSONArray jsonRows = jsonObject.optJSONArray("rows");

		if (jsonRows != null) {
			it.setRows(ValueCollectionList.fromJSONTyped(jsonRows, it.getDataShape(), options));
		}

		return it;
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = { 8, 3 }, deprecatedSince = { 8, 4 })
	/**
	 * Creates an infotable object from the raw JSON, ignoring default values
	 * @param jsonObject The JSON representation of this infotable
	 * @return The equivalent InfoTable object
	 */
	public static InfoTable fromJSONWithoutDefaults(JSONObject jsonObject) throws Exception {
		return fromJSON(jsonObject, IGNORE_DEFAULTS_SERIALIZATION);
	}

	// Counterpart of toJSONSerialized. A lazy table keeps its rows as raw strings until first
	// access. A lazy file-backed table keeps only its file names and row count. A table not marked
	// lazy has its rows parsed right away with default options.
	public static InfoTable fromJSONSerialized(JSONObject jsonObject) throws Exception {
		InfoTable it = new InfoTable();

		// check for a datashape
		JSONObject jsonDataShape = jsonObject.getJSONObject("dataShape");
		if (jsonDataShape != null) {
			it.setDataShape(DataShapeDefinition.fromJSON(jsonDataShape, new SerializationOptions()));
		}

		if (jsonObject.opt("responseType") != null) {
			// fromString maps every value other than JSON and COMPRESSEDJSON to null.
			it.setResponseType(InfoTableResponseType.fromString((String) jsonObject.opt("responseType")));
		}
		// Lazy state is restored only when "lazy" is present and true. File-backed state is read
		// only inside a lazy table.
		if ((jsonObject.opt("lazy") != null) && ((boolean) jsonObject.opt("lazy") == true)) {
			it.setLazy((boolean) jsonObject.opt("lazy"));

			if (jsonObject.opt("serializedToFile") != null && ((boolean) jsonObject.opt("serializedToFile") == true)) {
				it.setSerializedToFile((boolean) jsonObject.opt("serializedToFile"));
				JSONArray serializedFilenamesJson = jsonObject.optJSONArray("serializedFilename");

				it.setSerializedFilenames(jsonArrayToSerializedFilenames(serializedFilenamesJson));
				it.setSerializedFileRowCount((int) jsonObject.opt("serializedFileRowCount"));

			} else {
				JSONArray jsonRows = jsonObject.optJSONArray("rows");
				it.setRowJsons(jsonArrayToRowJsons(jsonRows));
			}

		} else {
			JSONArray jsonRows = jsonObject.optJSONArray("rows");
			it.setRows(ValueCollectionList.fromJSONTyped(jsonRows, it.getDataShape(), new SerializationOptions()));
		}

		return it;
	}

	private JSONArray serializedFilenamesToJsonArray(ArrayList<String> serializedFilenames) throws Exception {
		JSONArray serializedFilenamesJson = JSONUtilities.createJSONArray();
		for (String serializedFilename : serializedFilenames) {

			serializedFilenamesJson.put(serializedFilename);
			
		}
		return serializedFilenamesJson;
	}

	private static ArrayList<String> jsonArrayToSerializedFilenames(JSONArray serializedFilenamesJson)
			throws Exception {
		ArrayList<String> serializedFilenames = new ArrayList<String>();

		int nRows = serializedFilenamesJson.length();
		for (int rowNo = 0; rowNo < nRows; rowNo++) {
			String serializedFilename = (String) serializedFilenamesJson.opt(rowNo);
			serializedFilenames.add(serializedFilename);
		}

		return serializedFilenames;
	}

	private JSONArray rowJsonsToJsonArray(DataShapeDefinition td) throws Exception {
		JSONArray rows = JSONUtilities.createJSONArray();
		for (String row : rowJsons) {

			rows.put(row);
		}
		return rows;
	}

	private static ArrayList<String> jsonArrayToRowJsons(JSONArray jsonArray)
			throws Exception {
		ArrayList<String> jsonRows = new ArrayList<String>();

		int nRows = jsonArray.length();
		for (int rowNo = 0; rowNo < nRows; rowNo++) {
			String jsonRow = (String) jsonArray.opt(rowNo);
			jsonRows.add(jsonRow);
		}

		return jsonRows;
	}

	// The key names written here must match the ones fromJSONSerialized reads, or the lazy and
	// file-backed state is lost on a round trip. For a lazy table the stored row strings are
	// written back as they are, without parsing.
	public JSONObject toJSONSerialized() throws Exception {
		SerializationOptions options = new SerializationOptions();
		JSONObject json = JSONUtilities.createJSON();
		json.put("dataShape", this.getDataShape().toJSON(options));
		json.put("lazy", this.isLazy());

		if (getResponseType() != null) {
			json.put("responseType", getResponseType().toString());
		}

		if (isSerializedToFile()) {
			json.put("serializedToFile", isSerializedToFile());
			json.put("serializedFilename", serializedFilenamesToJsonArray(getSerializedFilenames()));
			json.put("serializedFileRowCount", getSerializedFileRowCount());
		}

		if (this.getRowCount() > 0) {
			JSONArray jsonRows = null;

			// A lazy file-backed table has no row strings in memory, so none are written for it.
			if (isLazy()) {
				if (!isSerializedToFile())
					jsonRows = rowJsonsToJsonArray(getDataShape());

			} else {
				jsonRows = getRows().toJSONTyped(this.getDataShape(), options);
			}

			json.put("rows", jsonRows);
		} else {
			json.put("rows", new JSONArray());
		}

		return json;
	}

	@Deprecated
	/**
	 * Returns a JSON object with this InfoTable's contents
	 * 
	 * @return A JSONObject with this infotable's content, or an empty one on failure
	 */
	public JSONObject ToJSON() {
		// Errors are logged and an empty JSON object is returned instead of an exception being
		// thrown.
		try {
			SerializationOptions options = new SerializationOptions();
			return toJSON(options);
		} catch (Exception ex) {
			LOG.error("Failed to convert InfoTable to a JSON Object: {}", ex.getMessage());
			return JSONUtilities.createJSON();
		}
	}

	@Deprecated
	@BrilabexExtensionApiMethod(since = { 6, 6 },  deprecatedSince = { 8, 4 })
	/**
	 * Returns a JSON object with this InfoTable's contents
	 * 
	 * @return A JSONObject with this infotable's content
	 * @throws Exception
	 */
	public JSONObject toJSON() throws Exception {
		SerializationOptions options = new SerializationOptions();
		return toJSON(options);
	}

	/**
	 * Return a JSON representation of the entity
	 * 
	 * @param options - The serialization options
	 * @return The JSON representation
	 * @throws Exception If there are any errors on serialization
	 * @see SerializationOptions
	 */
	public JSONObject toJSON(SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONObject json = JSONUtilities.createJSON();
		json.put("dataShape", this.getDataShape().toJSON(options));

		if (this.getRowCount() > 0) {
			ValueCollectionList valueCollectionList = getRows();
			DataShapeDefinition dataShapeDefinition = this.getDataShape();
			JSONArray jsonRows = valueCollectionList.toJSONTyped(dataShapeDefinition, options);
			json.put("rows", jsonRows);
		} else {
			json.put("rows", new Object[0]);
		}
		
		// The count equals getRowCount, because getTotalRowCount delegates to it.
		if( includeCount() ) {
			json.put("count", getTotalRowCount());
		}

		return json;
	}

	/**
	 * Return a JSON representation of the entity without any metadata
	 * 
	 * @param options - JSON control options
	 * @see SerializationOptions
	 * @return A JSON object with just the rows and no metadata
	 * @throws Exception If there are any errors on serialization
	 * 
	 */
	public final JSONObject toJSONLite(SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		deserialize();
		JSONObject json = JSONUtilities.createJSON();

		if (this.getRowCount() > 0) {
			DataShapeDefinition dataShapeDefinition = this.getDataShape();
			ValueCollectionList rows = getRows();
			JSONArray jsonRows = rows.toJSONTypedLite(dataShapeDefinition, options);

			json.put("rows", jsonRows);
		} else {
			json.put("rows", new Object[0]);
		}

		return json;
	}

	/**
	 * Return a JSON representation of the entity with the datashape, the first 3
	 * entries and then up to the last 3 entries in reverse order. If there are 6
	 * rows or fewer, all rows are returned
	 * 
	 * @param options - JSON control options
	 * @see SerializationOptions
	 * @return A JSON object with the datashape and a subset of the rows
	 * @throws Exception If there are any errors on serialization
	 * 
	 */
	public final JSONObject toJSONSubset(SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		deserialize();
		JSONObject json = JSONUtilities.createJSON();
		json.put("dataShape", this.getDataShape().toJSON(options));

		// Return only the first and last 3 rows of the infotable (if there are
		// more than 6 rows)
		int rowCount = getRowCount();
		if (rowCount > 0) {
			JSONArray rows = JSONUtilities.createJSONArray();

			// With fewer than 3 rows, all of them are written here and the tail block below is
			// skipped.
			int starterRows = Math.min(rowCount, 3);

			// add the first 3 rows.
			for (int rowIndex = 0; rowIndex < starterRows; rowIndex++) {
				ValueCollection values = getRow(rowIndex);
				JSONObject row = values.toJSONTyped(this.getDataShape(), options);
				rows.put(row);
			}

			// add up to the last 3 rows, last row first, if the infotable has more than 3 rows.
			if (rowCount > 3) {
				// Example: with 8 rows, rows 0, 1 and 2 are written first, then endRows = min(5,
				// 3) = 3 gives rows 7, 6 and 5. With 5 rows, endRows = min(2, 3) = 2 gives rows 4
				// and 3. endRows never exceeds rowCount - 3, so no row is written twice.
				int endRows = Math.min(rowCount - 3, 3);

				for (int rowIndex = rowCount - 1; rowIndex >= rowCount - endRows; rowIndex--) {
					ValueCollection values = getRow(rowIndex);
					JSONObject row = values.toJSONTyped(this.getDataShape(), options);
					rows.put(row);
				}
			}
			json.put("rows", rows);
		} else {
			json.put("rows", new Object[0]);
		}

		return json;
	}

	/**
	 * @param doc      XML document
	 * @param name     root element name
	 * @param options  serialization options
	 * @return Element Complete XML element with name data embedded in
	 * @throws Exception
	 */
	public Element toXML(Document doc, String name, SerializationOptions options) throws Exception {
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		Element element = doc.createElement(name);

		Element eDataShape = this.getDataShape().toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.DataShape.name(), options);
		element.appendChild(eDataShape);

		ValueCollectionList valueCollectionList = getRows();
		DataShapeDefinition dataShapeDefinition = this.getDataShape();
		Element eValues = valueCollectionList.toXMLTyped(doc, dataShapeDefinition, ROWS_ELEMENT_NAME, options);
		element.appendChild(eValues);

		return element;
	}

	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		deserialize();
		DifferenceCollection difference = new DifferenceCollection();
		if (other instanceof InfoTable) {
			InfoTable otherInfoTable = (InfoTable) other;
			DataShapeDefinition thisDatashape = getDataShape();
			DataShapeDefinition otherDatashape = otherInfoTable.getDataShape();
			// A missing datashape on either side is recorded as a REMOVE difference. Row
			// differences are compared in every case.
			if ((thisDatashape != null) && (otherDatashape != null)) {
				difference.addAll(thisDatashape.getFields().getDifferences(otherDatashape.getFields()));
			} else if (thisDatashape == null) {
				difference.add(new Difference(Difference.DiffType.REMOVE, otherInfoTable.getClass().getSimpleName(), otherDatashape));
			} else if (otherDatashape == null) {
				difference.add(new Difference(Difference.DiffType.REMOVE, this.getClass().getSimpleName(), thisDatashape));
			}
			difference.setName(InfoTable.class.getSimpleName());
			difference.addAll(this.getRows().getDifferences(otherInfoTable.getRows()));
		}
		return difference;
	}

	@Override
	public boolean equals(Object obj) {
		// Lazy rows of both tables are built first, so a lazy table compares by its rows, not by
		// its pending strings.
		deserialize();
		if (this == obj) {
			return true;
		}

		if (obj instanceof InfoTable) {
			InfoTable that = (InfoTable) obj;
			that.deserialize();

			boolean dataShapeEqual = false;
			boolean rowsEqual = false;

			if ((_dataShape == null && that._dataShape != null) || (_dataShape != null && that._dataShape == null)) {
				return false;
			}
			
			if (_dataShape != null && that._dataShape != null) {
				dataShapeEqual = _dataShape.equals(that._dataShape);
			}
			
			if (_rows != null && that._rows != null) {
				rowsEqual = CollectionUtilities.isEqual(_rows, that._rows, false);
			}

			return (_rows == null && that._rows == null) || (_dataShape == null && that._dataShape == null)
					|| (dataShapeEqual && rowsEqual);
		}

		return false;
	}

	@Override
	public int hashCode() {
		deserialize();
		// The datashape hash is rotated left 4 bits and the rows hash right 5 bits before both are
		// XORed into the seed. Rotating them differently keeps equal shape and row hashes from
		// cancelling each other out. Lazy rows are built first, so the hash reflects the rows
		// rather than the pending strings.
		int hash = 1295473;
		if (_dataShape != null) {
			hash ^= Integer.rotateLeft(_dataShape.hashCode(), 4);
		}
		if (_rows != null) {
			hash ^= Integer.rotateRight(_rows.hashCode(), 5);
		}
		return hash;
	}

	public ArrayList<String> getSerializedFilenames() {
		return serializedFilenames;
	}

	public void setSerializedFilenames(ArrayList<String> serializedFilenames) {
		this.serializedFilenames = serializedFilenames;
	}

	public void addSerializedFilename(String serializedFilename) {
		// New names go to the front of the list.
		serializedFilenames.add(0, serializedFilename);
	}

	public int getSerializedFileRowCount() {
		return serializedFileRowCount;
	}

	public void setSerializedFileRowCount(int serializedFileRowCount) {
		this.serializedFileRowCount = serializedFileRowCount;
	}

	public InfoTableResponseType getResponseType() {
		return responseType;
	}

	public void setResponseType(InfoTableResponseType responseType) {
		this.responseType = responseType;
	}

	public boolean isSerializedToFile() {
		return serializedToFile;
	}

	public void setSerializedToFile(boolean serializedToFile) {
		this.serializedToFile = serializedToFile;
	}

	public boolean includeCount() {
		return includeCount;
	}

	public void setIncludeCount(boolean includeCount) {
		this.includeCount = includeCount;
	}

}
