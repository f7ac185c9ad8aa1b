/*
 * Tests querying InfoTables: finding and filtering rows by example values or RangeFilter, deleting
 * and updating matched rows, sorting, top-N and reverse, and parsing JSON queries with
 * GenericQuery, Query, FilterParser and SortParser. Three fixture builders give small tables whose
 * contents are listed in the comments above them. The names helper joins each row's name into one
 * string so that row order compares as text, for example "bAca" for people() as built.
 */
package com.brilabex.types.data;

import static org.junit.jupiter.api.Assertions.*;

import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.FilterParser;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.projections.GenericQuery;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.data.sorters.SortParser;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class QueryTest {
	// name, city, age: b/Oslo/30, A/Rome/25, c/Oslo/25, a/Rome/40
	static InfoTable people() throws Exception {
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("city", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("age", BaseTypes.INTEGER));
		InfoTable table = new InfoTable(shape);
		String[][] rows = { { "b", "Oslo", "30" }, { "A", "Rome", "25" }, { "c", "Oslo", "25" }, { "a", "Rome", "40" } };
		for (String[] r : rows)
			table.AddRow(new JSONObject().put("name", r[0]).put("city", r[1]).put("age", Integer.parseInt(r[2])));
		return table;
	}

	// id (LONG), data (BLOB): 9007199254740992/{1,2,3}, 9007199254740993/{4,5}
	static InfoTable idsAndData() throws Exception {
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(new FieldDefinition("id", BaseTypes.LONG));
		shape.addFieldDefinition(new FieldDefinition("data", BaseTypes.BLOB));
		InfoTable table = new InfoTable(shape);
		// 9007199254740992 is 2^53, and the next id is one higher, a gap a double cannot
		// represent.
		table.AddRow(new JSONObject().put("id", 9007199254740992L).put("data", "AQID"));
		table.AddRow(new JSONObject().put("id", 9007199254740993L).put("data", "BAU="));
		return table;
	}

	// name, doc (XML), tab (INFOTABLE): pump/<cfg><rpm>1200</rpm></cfg>/{x:a}, pump/900/{x:b}, fan/1200/{x:c}
	static InfoTable docsAndTables() throws Exception {
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(new FieldDefinition("name", BaseTypes.STRING));
		shape.addFieldDefinition(new FieldDefinition("doc", BaseTypes.XML));
		shape.addFieldDefinition(new FieldDefinition("tab", BaseTypes.INFOTABLE));
		InfoTable table = new InfoTable(shape);
		String[][] rows = { { "pump", "1200", "a" }, { "pump", "900", "b" }, { "fan", "1200", "c" } };
		for (String[] r : rows) {
			ValueCollection row = values("name", r[0]);
			// The XML text is converted to an XML primitive, and the nested table is wrapped as an
			// InfoTablePrimitive.
			row.setValue("doc", BaseTypes.ConvertToPrimitive("<cfg><rpm>" + r[1] + "</rpm></cfg>", BaseTypes.XML));
			row.setValue("tab", new InfoTablePrimitive(x(r[2])));
			table.addRow(row);
		}
		return table;
	}

	// one STRING field x holding one row
	static InfoTable x(String value) {
		return InfoTableUtilities.createInfoTableFromPrimitive("x", new StringPrimitive(value));
	}

	static ValueCollection values(String field, Object value) throws Exception {
		ValueCollection values = new ValueCollection();
		// Integer values are stored as INTEGER; every other value is converted as STRING.
		values.setValue(field, BaseTypes.ConvertToPrimitive(value, value instanceof Integer ? BaseTypes.INTEGER : BaseTypes.STRING));
		return values;
	}

	static String names(InfoTable table) {
		StringBuilder sb = new StringBuilder();
		for (ValueCollection row : table.getRows())
			sb.append(row.getStringValue("name"));
		return sb.toString();
	}

	@Test
	void findFilterDeleteUpdate() throws Exception {
		InfoTable table = people();
		ValueCollection young = values("age", 25);
		// find returns the first row that matches every value: the first row aged 25 is A.
		assertEquals("A", table.find(young).getStringValue("name"));
		young.SetStringValue("city", "Oslo");
		// Matching on age and city together picks c, the row at position 2.
		assertEquals("c", table.find(young, new String[] { "age", "city" }).getStringValue("name"));
		assertEquals(2, table.findIndex(young));
		// A range of 0 means an exact match, so only a, aged 40, matches.
		assertEquals("a", table.find(new RangeFilter("age", 0, 40)).getStringValue("name"));
		// The filtered copy keeps the Oslo rows, while the delete copy keeps the rows left after
		// removing them; the table itself keeps all 4 rows for the calls that follow.
		assertEquals("bc", names(table.filterRowsToNewTable(new RangeFilter("city", 0, "Oslo"))));
		assertEquals("Aa", names(table.deleteRowsToNewTable(new RangeFilter("city", 0, "Oslo"))));
		// The update copy holds only the matched Rome rows, with age set to 99.
		InfoTable updated = table.updateRowsToNewTable(new RangeFilter("city", 0, "Rome"), values("age", 99));
		assertEquals("Aa", names(updated));
		assertEquals(99, updated.getRow(1).getValue("age"));
		assertEquals("bc", names(table.FilterToNewTable(new JSONObject("{\"city\":\"Oslo\"}"))));

		InfoTable filtered = people();
		// filter works in place and keeps only the rows aged 25.
		filtered.filter(values("age", 25));
		assertEquals("Ac", names(filtered));
		filtered = people();
		filtered.filterRows(new RangeFilter("age", 5, 27)); // a tolerance of 5 around 27
		// The range 22 to 32 keeps b, A and c and drops a, aged 40.
		assertEquals("bAc", names(filtered));
		// range 0 is exact even where doubles cannot tell two LONG values apart
		assertEquals(1, idsAndData().filterRowsToNewTable(new RangeFilter("id", 0, 9007199254740993L)).getRowCount());
		filtered = people();
		// delete returns how many rows it removed.
		assertEquals(2, filtered.delete(values("city", "Rome")));
		assertEquals("bc", names(filtered));
		// XML and InfoTable values match when equal, not when their compare (an order) says 0
		InfoTable docs = docsAndTables();
		Object doc = docs.getRow(0).getValue("doc");
		// Rows 0 and 2 hold the same XML text, so both match row 0's document.
		assertEquals("pumpfan", names(docs.filterRowsToNewTable(new RangeFilter("doc", 0, doc))));
		assertEquals("pump", names(docs.filterRowsToNewTable(new RangeFilter("tab", 0, x("b")))));
		// Deleting by a full row removes only the row equal to it.
		assertEquals(1, docs.delete(docs.getRow(1)));
		assertEquals("pumpfan", names(docs));

		// example values that name no field of the shape set no condition
		filtered = people();
		filtered.filter(values("zip", "x"));
		assertEquals(4, filtered.getRowCount());
		// With no condition, delete matches every row, so all 4 go.
		assertEquals(4, filtered.delete(values("zip", "x")));
		assertEquals(0, filtered.getRowCount());
	}

	@Test
	void sortTopNReverse() throws Exception {
		InfoTable table = people();
		table.quickSort("age");
		// A and c are both 25 and keep their original order, A before c.
		assertEquals("Acba", names(table)); // stable for equal ages
		table.quickSort("age", false);
		// Descending order keeps equal ages in their original order as well.
		assertEquals("abAc", names(table));
		table = people();
		table.sortRows(new GenericSorter("name", false, true));
		// Descending and case-sensitive, 'a' sorts above 'A', which gives c, b, a, A.
		assertEquals("cbaA", names(table));
		table = people();
		table.sortRows(new GenericSorter("name", false, false));
		assertEquals("cbAa", names(table)); // A and a equal ignoring case: kept in place

		SortCollection byCityThenAgeDown = new SortCollection();
		byCityThenAgeDown.addSort(new GenericSorter("city", true));
		byCityThenAgeDown.addSort(new GenericSorter("age", false));
		// Oslo rows come first with age descending (b 30, c 25), then Rome (a 40, A 25).
		assertEquals("bcaA", names(table.sortRowsToNewTable(byCityThenAgeDown)));
		table.Sort(new JSONObject("{\"name\":\"age\",\"ascending\":false}"));
		// c and A are both 25 and keep their current order, c before A.
		assertEquals("abcA", names(table));
		assertEquals("ab", names(table.topNToNewTable(2)));
		// topN keeps a, b, c, and reverse flips them.
		table.topN(3);
		table.reverse();
		assertEquals("cba", names(table));

		// a row without a value sorts first ascending, last descending
		table.AddRow(new JSONObject("{\"name\":\"x\"}"));
		table.quickSort("age");
		assertEquals("xcba", names(table));
		table.quickSort("age", false);
		assertEquals("abcx", names(table));
	}

	@Test
	void jsonQuery() throws Exception {
		JSONObject json = new JSONObject("{\"filters\":{\"type\":\"And\",\"filters\":[{\"type\":\"Range\",\"fieldName\":\"city\",\"value\":\"Oslo\"}]},"
				+ "\"sorts\":[{\"fieldName\":\"age\"}]}");
		InfoTable table = people();
		// GenericQuery keeps the Oslo rows, sorted by age ascending: c 25, then b 30.
		assertEquals("cb", names(GenericQuery.query(table, json)));
		// The query returns a new table; the source keeps its order.
		assertEquals("bAca", names(table));

		Query parsed = new Query(json);
		parsed.parseQuery();
		Query reread = new Query(parsed.toJSON());
		// The reread query parses against the table, so its filter values take the shape's types.
		reread.parseQuery(table);
		assertEquals("cb", names(reread.processQuery(table)));

		AndFilterCollection filters = new AndFilterCollection();
		filters.addFilter(new RangeFilter("age", 0, 25));
		// The name filter "a" matches row A, so this string comparison ignores case. Row a fails
		// on age.
		filters.addFilter(new RangeFilter("name", 0, "a"));
		Query built = new Query();
		built.setFilters(filters);
		built.setSorters(SortParser.ParseSorts(new GenericSorter("name", false).toJSONArray(), null));
		JSONObject builtJson = built.toJSON();
		IFilter filterBack = FilterParser.ParseFilters(builtJson.getJSONObject("filters"), table.getDataShape());
		assertEquals("A", names(table.filterRowsToNewTable(filterBack)));
		// Writing the parsed filters and sorts back out gives the same JSON text.
		assertEquals(builtJson.toString(), new JSONObject().put("filters", filterBack.toJSON())
				.put("sorts", SortParser.ParseSorts(builtJson.getJSONArray("sorts"), null).toJSONArray()).toString());
		assertNull(FilterParser.ParseFilters(null, null));

		InfoTable binary = idsAndData();
		// Passing the shape lets the parser restore the filter value as bytes, which match the
		// second row.
		IFilter blobBack = FilterParser.ParseFilters(new RangeFilter("data", 0, new byte[] { 4, 5 }).toJSON(), binary.getDataShape());
		assertEquals(9007199254740993L, binary.filterRowsToNewTable(blobBack).getFirstRow().getValue("id"));
		InfoTable docs = docsAndTables();
		// The filter values for the XML and INFOTABLE fields must survive the JSON round trip and
		// select the same rows.
		for (String field : new String[] { "doc", "tab" }) {
			IFilter filter = new RangeFilter(field, 0, docs.getRow(2).getValue(field));
			assertEquals(names(docs.filterRowsToNewTable(filter)), names(docs.filterRowsToNewTable(FilterParser.ParseFilters(filter.toJSON(), docs.getDataShape()))));
		}
	}
}
