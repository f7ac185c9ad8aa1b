/*
 * Holds an ordered list of ValueCollection rows with a forward-only cursor, lookup helpers, typed
 * XML and JSON conversion, and row-by-row diffing. The cursor in _currentRow starts at -1, so
 * moveToFirst has to be called before currentRow or nextRow return anything. Every lookup scans
 * rows in order and returns the first hit. Conversion methods hand each row to the matching
 * ValueCollection method with the same DataShapeDefinition and options, wrapping rows in "Row"
 * elements for XML or in a JSONArray for JSON.
 */
package com.brilabex.types.collections;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationOptions;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.InfoTable;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since={6, 6}, canInstantiate = true)
public final class ValueCollectionList extends ArrayList<ValueCollection> implements IDiffableObject {

	// Element name for each row on both read and write, so fromXMLTyped picks up the rows
	// toXMLTyped emits.
	public final static String ROW_ELEMENT_NAME = "Row";

	// Cursor index, where -1 means no current row; only moveToFirst and nextRow change it.
	private int _currentRow = -1;

	@BrilabexExtensionApiMethod(since={6, 6})
	public int getLength() {
		return size();
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public int getRowCount() {
		return size();
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public ValueCollection currentRow() {		

		// An out-of-range cursor, including -1 before moveToFirst or a stale index after rows are
		// removed, gives null instead of throwing.
		if (_currentRow >= 0 && _currentRow < size())
			return this.get(_currentRow);
		else
			return null;
	}

	@BrilabexExtensionApiMethod(since={6, 6})
	public ValueCollection nextRow() {		

		// The cursor advances only from a valid position, so with -1 this returns null without
		// moving.
		if (_currentRow >= 0 && _currentRow < size()) {
			// At the last row the cursor stays put; with 3 rows and cursor 2, nextRow returns null
			// and currentRow still returns row 2.
			if (_currentRow + 1 < size()) {
				_currentRow++;
				return this.get(_currentRow);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public ValueCollection getRow(int index) {
		// Only the upper bound is checked, so an index equal to or past size gives null.
		if (index < size()) {
			return this.get(index);
		} else {
			return null;
		}
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public ValueCollection getLastRow() {
		if (size() > 0) {
			return this.get(size() - 1);
		} else {
			return null;
		}
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public IPrimitiveType getRowValue(String name) {
		// Reads from the first row only; an empty list gives null.
		ValueCollection values = getFirstRow();
		if (values != null) {
			return values.get(name);
		} 
		return null;	
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public ValueCollection getFirstRow() {
		if (size() > 0) {
			return this.get(0);
		} else {
			return null;
		}
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public void moveToFirst() {
		if (size() > 0) {
			// An empty list resets the cursor to -1 so currentRow keeps returning null.
			_currentRow = 0;
		} else {
			_currentRow = -1;
		}
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public ValueCollection find(ValueCollection values) {
		for (ValueCollection row : this) {
			// The argument is the receiver of matches, and the first matching row wins.
			if (values.matches(row)) {
				return row;
			}
		}
		return null;
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public ValueCollection find(ValueCollection values, String[] columns){
		for (ValueCollection row : this) {
			// A row is accepted only if every listed column agrees; an empty columns array accepts
			// the first row.
			boolean bMatched = true;
			for(String key : columns){
				IPrimitiveType myValue = row.getPrimitive(key);
				IPrimitiveType otherValue = values.getPrimitive(key);
				// Absent on both sides counts as equal and absent on one side as a mismatch; with
				// columns {"a"} and "a" missing from both values and the first row, the first row
				// is returned.
				if(myValue == null){
					if(otherValue != null){
						bMatched = false;
						break;
					}
				} else {
					if(otherValue == null){
						bMatched = false;
						break;
					}
					// Non-null values are compared with compare, and any nonzero result rejects
					// the row.
					if(myValue.compare(myValue, otherValue) != 0){
						bMatched = false;
						break;
					}
				}
			}
			if(bMatched){
				return row;
			}
		}
		return null;
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public int findIndex(ValueCollection values) {
		// Same rule as find, but returns the position, or -1 when no row matches.
		int nRows = size();
		for (int nRow = 0; nRow < nRows; nRow++) {
			ValueCollection row = this.get(nRow);
			if (values.matches(row)) {
				return nRow;
			}
		}
		return -1;
	}
	
	public static ValueCollectionList fromXMLTyped(Element element, DataShapeDefinition td, SerializationOptions options) throws Exception {
		ValueCollectionList rows = new ValueCollectionList();
		// Each element returned for "Row" becomes one row typed by td.
		ArrayList <Element> nlElements = XMLUtilities.getChildElementsByTagName(element, ROW_ELEMENT_NAME);
		for (int i = 0; i < nlElements.size(); i++) {
			Element eValues = nlElements.get(i);
			ValueCollection values = ValueCollection.fromXMLTyped(eValues, td, options);
			rows.add(values);
		}
		
		return rows;
	}

	public static ValueCollectionList fromJSONTyped(JSONArray jsonArray, DataShapeDefinition td, SerializationOptions options) throws Exception {
		ValueCollectionList rows = new ValueCollectionList();
		int nRows = jsonArray.length();
		for (int rowNo = 0; rowNo < nRows; rowNo++) {
			// getJSONObject is used for every entry, so each array entry is read as an object.
			JSONObject jsonRow = jsonArray.getJSONObject(rowNo);
			ValueCollection values = ValueCollection.fromJSONTyped(jsonRow, td, options);
			rows.add(values);
		}		
		return rows;
	}
	
	@BrilabexExtensionApiMethod(since={6, 6})
	public InfoTable convertToTypedInfoTable(DataShapeDefinition td) {
				 
		InfoTable it = new InfoTable(td);
		// The InfoTable receives this list through setRows with the shape td.
		it.setRows(this);
 		return it;
	}
	
	public Element toXMLTyped(Document doc, DataShapeDefinition dataShapeDefinition, String name, SerializationOptions options) throws Exception  {
		
		// Arguments are checked before any element is built.
		ArgumentValidator.validateNotNull(doc, "Argument [doc] can not be null.");
		ArgumentValidator.validateNotNull(dataShapeDefinition, "Argument [dataShapeDefinition] can not be null.");
		ArgumentValidator.validateNotNullOrEmpty(name, "Argument [name] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		// The outer element takes the caller's name while each child row is named "Row".
		Element eRows = doc.createElement(name);
		for (ValueCollection values : this) {
			Element eRow = values.toXMLTyped(doc, dataShapeDefinition, ROW_ELEMENT_NAME, options);				
			eRows.appendChild(eRow);
		}
		return eRows;		
	}
	
	public JSONArray toJSONTyped(DataShapeDefinition dataShapeDefinition, SerializationOptions options) throws Exception {
		
		ArgumentValidator.validateNotNull(dataShapeDefinition, "Argument [dataShapeDefinition] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONArray rows = JSONUtilities.createJSONArray();
		for (ValueCollection values : this) {
			JSONObject row = values.toJSONTyped(dataShapeDefinition, options);
			rows.put(row);		
		} 
		
		return rows;
	}
	
	// Same as toJSONTyped, except that each row goes through toJSONTypedLite.
	public JSONArray toJSONTypedLite(DataShapeDefinition dataShapeDefinition, SerializationOptions options) throws Exception {
		
		ArgumentValidator.validateNotNull(dataShapeDefinition, "Argument [dataShapeDefinition] can not be null or empty.");
		ArgumentValidator.validateNotNull(options, "Argument [options] can not be null.");
		
		JSONArray rows = JSONUtilities.createJSONArray();
		for (ValueCollection values : this) {
			JSONObject row = values.toJSONTypedLite(dataShapeDefinition, options);
			rows.put(row);		
		} 
		
		return rows;
	}

	
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = new DifferenceCollection();
		// Any other kind of object yields an empty DifferenceCollection.
		if (other instanceof ValueCollectionList) {
			ValueCollectionList otherList = (ValueCollectionList)other;
			// The shorter list is padded with this empty row; with 3 rows here and 1 in other, row
			// 0 is diffed against other's row 0 and rows 1 and 2 against empty.
			ValueCollection empty = new ValueCollection();
			for (int i = 0; i < this.size(); i++) {
				if (otherList.size() > i) {
					difference.addAll(this.get(i).getDifferences(otherList.get(i)));
				} else {
					difference.addAll(this.get(i).getDifferences(empty));
				}
			}
			// Extra rows in other are diffed with empty as the receiver, so their direction
			// mirrors the loop above.
			if (otherList.size() > this.size()) {
				for (int i = this.size(); i < otherList.size(); i++) {
					difference.addAll(empty.getDifferences(otherList.get(i)));
				}
			}
		}
		return difference;
	}

}
