/*
 * Holds a query either as raw JSON or as parsed filter and sort objects, and applies them to
 * InfoTables. The raw JSON stays in _query until parseQuery builds _filters and _sorters through
 * FilterParser and SortParser and then clears it. Later parseQuery calls only re-resolve the held
 * objects' fields against a data shape. The setters replace one part and drop the raw JSON, so
 * toJSON then rebuilds from the objects. processQuery reads only the parsed objects, so parsing
 * must happen first.
 */
package com.brilabex.types.data.queries;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.InfoTable;
import com.brilabex.types.data.filters.FilterParser;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortParser;
import com.brilabex.types.primitives.JSONPrimitive;

import org.json.JSONException;
import org.json.JSONObject;

@BrilabexExtensionApiClass(since={6,6}, canInstantiate = true)
public final class Query {
	private ISort _sorters;
	private IFilter _filters;
	private JSONObject _query;
	private boolean shouldHaveFilters = false;
	private boolean shouldHaveSorters = false;
	
	@BrilabexExtensionApiMethod(since={6,6})
	public Query(JSONObject rawQuery) {
		_query = rawQuery;
	}
	
	
	@BrilabexExtensionApiMethod(since={6,6})
	public Query() {

	}

	public boolean shouldHaveFilters() {
		return this.shouldHaveFilters;
	}
	public boolean shouldHaveSorters() {
		return this.shouldHaveSorters;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public boolean isUnparsed() {
		return _query != null;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public void parseQuery(DataShapeDefinition dataShape) throws Exception {
		if(_query != null) {
			shouldHaveFilters = _query.optJSONObject("filters") != null;
			// Any non-null "sorts" value sets this flag, while only a JSON array is parsed below.
			shouldHaveSorters = _query.opt("sorts") != null;
			
			_filters = FilterParser.ParseFilters(_query.optJSONObject("filters"), dataShape);


			_sorters = SortParser.ParseSorts(_query.optJSONArray("sorts"), dataShape);


			// Clearing the raw JSON means parsing happens once; a repeat call skips straight to
			// field resolution.
			_query = null;
		}
		if(dataShape != null) {
			if(_filters != null)
				_filters.resolveFields(dataShape);
			if(_sorters != null)
				_sorters.resolveFields(dataShape);
		}
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public void parseQuery(InfoTable infoTable) throws Exception {
		DataShapeDefinition dataShape = infoTable != null ? infoTable.getDataShape() : null; 
		parseQuery(dataShape);
	}

	@BrilabexExtensionApiMethod(since={6,6})
	public void parseQuery() throws Exception {
		parseQuery((DataShapeDefinition)null);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public ISort getSorters() {
		return _sorters;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public void setSorters(ISort sorters) {
		// Any raw definition not yet parsed is dropped here, filters included.
		_query = null;
		this._sorters = sorters;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public IFilter getFilters() {
		return _filters;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public void setFilters(IFilter filters) {
		_query = null;
		this._filters = filters;
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public JSONObject toJSON() throws JSONException {
		// When unparsed, a deep copy of the raw JSON is returned. Otherwise putOpt leaves out the
		// null parts, so a query with neither part set yields {}.
		if(_query != null)
			return JSONPrimitive.deepClone(_query);
		else
			return new JSONObject()
				.putOpt("filters", _filters != null ? _filters.toJSON() : null)
				.putOpt("sorts", _sorters != null ? _sorters.toJSONArray() : null);
	}
	
	@BrilabexExtensionApiMethod(since={6,6})
	public InfoTable processQuery(InfoTable input) throws Exception {
		InfoTable result;
		if(_filters != null) {
			// Filtering yields a new table, so sorting it in place leaves the input untouched.
			// With neither part set, the input instance itself is returned.
			result = input.filterRowsToNewTable(_filters);
			if(_sorters != null)
				result.sortRows(_sorters);
		} else {
			result = _sorters != null ? input.sortRowsToNewTable(_sorters) : input;
		}
		
		return result;
	}	
}
