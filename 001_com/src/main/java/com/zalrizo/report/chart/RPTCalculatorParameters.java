/*
 * Holds calculator parameters in an ordered map, so identifiers can be read by position and values
 * by identifier. Because it implements both the coordinate and the label parameter types, one
 * instance can be handed to either kind of calculator.
 */
package com.zalrizo.report.chart;

import com.zalrizo.util.map.OrderedMap;

public class RPTCalculatorParameters implements IRPTCoordinateCalculatorParameters, IRPTLabelCalculatorParameters {

    private OrderedMap parameterMap = new OrderedMap();

    public RPTCalculatorParameters() {
    }

    /**
     * Each identifier is stored with a null value.
     */
    public RPTCalculatorParameters(Object[] parameterIds) {
        this();
        addParameters(parameterIds);
    }

    public RPTCalculatorParameters(Object[] parameterIds, Object[] parameterValues) {
        this();
        addParameters(parameterIds, parameterValues);
    }

    protected void addParameters(Object[] parameterIds) {
        int count = parameterIds.length;
        for(int i = 0; i < count; i++) {
            parameterMap.put(parameterIds[i], null);
        }
    }

    /**
     * Lengths are checked before any entry is stored, so a mismatch leaves the map unchanged; for
     * example, two ids with three values throws at once.
     */
    protected void addParameters(Object[] parameterIds, Object[] parameterValues) {
        int count = parameterIds.length;
        if(count != parameterValues.length) {
            throw new IllegalArgumentException("Count of parameter ids and parameter values should be the same");
        }

        for(int i = 0; i < count; i++) {
            parameterMap.put(parameterIds[i], parameterValues[i]);
        }
    }

    public int getParameterCount() {
        return parameterMap.size();
    }

    public Object getParameterIdentifierAt(int index) {
        return parameterMap.getKey(index);
    }

    public Object getParameterValue(Object parameterId) {
        return parameterMap.get(parameterId);
    }

    /**
     * Equality depends only on the map contents, as judged by OrderedMap.equals.
     */
    public boolean equals(Object obj) {
        if (obj instanceof RPTCalculatorParameters) {
            RPTCalculatorParameters parameters = (RPTCalculatorParameters) obj;
            return parameterMap.equals(parameters.parameterMap);
        }
        else {
            return false;
        }
    }
}
