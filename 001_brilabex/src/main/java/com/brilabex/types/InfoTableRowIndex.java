/*
 * Groups an InfoTable's rows under a text key built from chosen key fields, keeping each key's
 * rows in a list inside this HashMap. index records the key fields from the table's shape and then
 * calls reindex, which clears the map and rebuilds it from every row. generateKey joins the key
 * fields' string values in the order the fields were added. Rows are added as the same objects the
 * table holds, so reindex must run again whenever rows or key values change.
 */
package com.brilabex.types;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.HashMap;

@BrilabexExtensionApiClass(since = {6, 6}, canInstantiate = true)
public class InfoTableRowIndex extends HashMap<String, ValueCollectionList>
{
    // Stays empty until index runs; with no key fields, generateKey returns an empty string for
    // every row, so all rows share one key.
    private DataShapeDefinition _indexFields = new DataShapeDefinition();

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void index(InfoTable data, ArrayList<String> fields, boolean isUnique) throws Exception
    {
        DataShapeDefinition dsd = data.getDataShape();

        // The field list is replaced before each field is checked, so an unknown field throws and
        // leaves a partial key list beside the old map contents.
        _indexFields = new DataShapeDefinition();

        for (String field : fields)
        {
            FieldDefinition fieldDefinition = dsd.getFieldDefinition(field);
            if (fieldDefinition == null)
                throw new InvalidRequestException("Key field [" + field + "] is not in this table", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            _indexFields.addFieldDefinition(fieldDefinition);
        }
        // Things look good, reindex
        reindex(data, isUnique);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public void reindex(InfoTable data, boolean isUnique) throws Exception
    {
        // With isUnique, the first repeated key throws after the earlier rows have already been
        // stored, leaving the map partly rebuilt.
        clear();

        for (ValueCollection values : data.getRows())
        {
            String key = generateKey(values);

            // Got a unique key, just store the reference, add it under the list
            ValueCollectionList rows = get(key);
            if (rows == null)
            {
                rows = new ValueCollectionList();
                put(key, rows);
            }
            else if (isUnique)
                throw new InvalidRequestException("A Duplicate Key [" + key + "] was encountered", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            // One or more rows, add to collection
            rows.add(values);
        }
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ArrayList<String> getKeys() throws Exception
    {
        ArrayList<String> keys = new ArrayList<String>();
        for (String key : keySet())
        {
            keys.add(key);
        }
        return keys;
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ValueCollectionList getRowsForKey(String key) throws Exception
    {
        return get(key);
    }

    @BrilabexExtensionApiMethod(since = {6, 6})
    public ValueCollection getUniqueRow(String key) throws Exception
    {
        ValueCollectionList values = getRowsForKey(key);
        if (values != null)
        {
            if (values.size() > 1)
                throw new InvalidRequestException("A Duplicate Key [" + key + "] was encountered", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            // Returns null when the key is absent and throws when more than one row shares the
            // key.
            return values.get(0);
        }
        else
            return null;
    }

    public String generateKey(ValueCollection values) throws Exception
    {
        // Build the key from the values of the index fields
        StringBuilder sbKey = new StringBuilder();
        ArrayList<FieldDefinition> fields = _indexFields.getFields().getOrderedList();
        for (int i = 0; i < fields.size(); i++)
        {
            FieldDefinition field = fields.get(i);

            IPrimitiveType value = values.get(field.getName());
            if (value == null)
                throw new InvalidRequestException("Key field [" + field.getName() + "] had no value", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            // Values are joined with no separator, so key fields holding "ab","c" and "a","bc"
            // both produce the key "abc".
            sbKey.append(value.getStringValue());
        }
        return sbKey.toString();

    }
}
