package com.brilabex.common.utils;

import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;
import com.brilabex.metadata.annotations.BrilabexExtensionApiMethod;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * The class provides Extension APIs for creating generic {@link ValueCollection} that
 * conveys metric information to BrilaBex 
 * 
 */
@BrilabexExtensionApiClass( since = { 6, 6 }, canInstantiate = true )
public final class BrilabexMetric
{
    /**
     * Private constructor to prevent instantiation
     */
    private BrilabexMetric()
    {

    }

    /**
     * Utility method to create a {@link ValueCollection} formatted as a BrilaBex metric
     * @param metricName - The metric name
     * @param metricDescription - The metric description
     * @param metricValue - the metric value
     * @return A {@link ValueCollection} container with metric properties. 
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static ValueCollection create( String metricName, String metricDescription, long metricValue )
    {
        // Every overload builds the same three entries, "name", "description" and "value". Keep
        // the keys identical across overloads so readers of any metric find the same fields.
        ValueCollection metric = new ValueCollection();

        metric.put("name", new StringPrimitive(metricName));
        metric.put("description", new StringPrimitive(metricDescription));
        metric.put("value", new NumberPrimitive(metricValue));

        return metric;
    }
    
    /**
     * Utility method to create a {@link ValueCollection} formatted as a BrilaBex metric
     * @param metricName - The metric name
     * @param metricDescription - The metric description
     * @param metricValue - the metric value
     * @return A {@link ValueCollection} container with metric properties. 
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static ValueCollection create( String metricName, String metricDescription, int metricValue )
    {
        // int arguments resolve here, as do byte, short and char by widening.
        ValueCollection metric = new ValueCollection();

        metric.put("name", new StringPrimitive(metricName));
        metric.put("description", new StringPrimitive(metricDescription));
        metric.put("value", new NumberPrimitive(metricValue));

        return metric;
    }
    
    /**
     * Utility method to create a {@link ValueCollection} formatted as a BrilaBex metric
     * @param metricName - The metric name
     * @param metricDescription - The metric description
     * @param metricValue - the metric value
     * @return A {@link ValueCollection} container with metric properties. 
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static ValueCollection create( String metricName, String metricDescription, double metricValue )
    {
        // float arguments widen to this double overload.
        ValueCollection metric = new ValueCollection();

        metric.put("name", new StringPrimitive(metricName));
        metric.put("description", new StringPrimitive(metricDescription));
        metric.put("value", new NumberPrimitive(metricValue));

        return metric;
    }
    
    /**
     * Utility method to create a {@link ValueCollection} formatted as a BrilaBex metric
     * @param metricName - The metric name
     * @param metricDescription - The metric description
     * @param metricValue - the metric value
     * @return A {@link ValueCollection} container with metric properties. 
     */
    @BrilabexExtensionApiMethod( since = { 6, 6 } )
    public static ValueCollection create( String metricName, String metricDescription, NumberPrimitive metricValue )
    {
        ValueCollection metric = new ValueCollection();

        metric.put("name", new StringPrimitive(metricName));
        metric.put("description", new StringPrimitive(metricDescription));
        // Puts the passed NumberPrimitive itself, while the other overloads wrap the number in a
        // new one.
        metric.put("value", metricValue);

        return metric;
    }

}
