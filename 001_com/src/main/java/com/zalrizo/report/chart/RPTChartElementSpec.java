/*
 * Describes a chart element: one coordinate calculator identifier and one parameter set per
 * coordinate, an optional label calculator with its parameters, and a chart metadata identifier.
 * The element reads these by index when it builds each point, and checkStructure rejects a spec
 * with no coordinates. Copying, cloning and equality all work over the same five fields, so any
 * new field has to be added to each of them.
 */
package com.zalrizo.report.chart;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class RPTChartElementSpec extends RPTAbstractElementSpec {

    private static final long serialVersionUID = 1L;

    /**
     * Name reported in the structure error when no coordinates are configured.
     */
    private static final String dataFieldListName = "Data field list";

    private Object[] coordinateCalculatorIdentifiers;
    private IRPTCoordinateCalculatorParameters[] coordinateCalculatorParameters;
    private Object labelCalculatorIdentifier;
    private IRPTLabelCalculatorParameters labelCalculatorParameters;
    private Object chartMetaDataIdentifier;

    public RPTChartElementSpec(RPTChartElementSpec chartSpec) {
        // Cloning the arrays gives the copy its own arrays, but the identifiers and parameter
        // objects inside them are shared with the source, as are the label and metadata
        // references.
        this.coordinateCalculatorIdentifiers = chartSpec.coordinateCalculatorIdentifiers.clone();
        this.coordinateCalculatorParameters = chartSpec.coordinateCalculatorParameters.clone();
        this.labelCalculatorIdentifier = chartSpec.labelCalculatorIdentifier;
        this.labelCalculatorParameters = chartSpec.labelCalculatorParameters;
        this.chartMetaDataIdentifier = chartSpec.getChartMetaDataIdentifier();
    }

    public RPTChartElementSpec(Object[] coordinateCalculatorIdentifiers,
                            IRPTCoordinateCalculatorParameters[] coordinateCalculatorParameters,
                            Object labelCalculatorIdentifier,
                            IRPTLabelCalculatorParameters labelCalculatorParameters,
                            Object chartMetaDataIdentifier)
    {
        super();

        // The two arrays are paired by index, so their lengths have to match; for example, two
        // identifiers with one parameter set throws here. The arrays are then stored as passed,
        // without copying.
        if(coordinateCalculatorIdentifiers.length != coordinateCalculatorParameters.length) {
            throw new IllegalArgumentException("Count of calculators and parameters should be the same");
        }

        this.coordinateCalculatorIdentifiers = coordinateCalculatorIdentifiers;
        this.coordinateCalculatorParameters = coordinateCalculatorParameters;
        this.labelCalculatorIdentifier = labelCalculatorIdentifier;
        this.labelCalculatorParameters = labelCalculatorParameters;
        this.chartMetaDataIdentifier = chartMetaDataIdentifier;
    }

    /**
     * Adds chart events to the event classes this element declares, after those of the parent
     * spec.
     */
    protected void addOutgoingEventClasses(ArrayList lst, IRPTStateQuery stateQuery) {
        super.addOutgoingEventClasses(lst, stateQuery);
        lst.add(RPTChartEvent.class);
    }

    public int getCoordinateCount() {
        return coordinateCalculatorIdentifiers.length;
    }

    public Object getCoordinateCalculatorIdentifierAt(int index) {
        return coordinateCalculatorIdentifiers[index];
    }

    public IRPTCoordinateCalculatorParameters getCoordinateCalculatorParametersAt(int index) {
        return coordinateCalculatorParameters[index];
    }

    public Object getLabelCalculatorIdentifier() {
        return labelCalculatorIdentifier;
    }

    public IRPTLabelCalculatorParameters getLabelCalculatorParameters() {
        return labelCalculatorParameters;
    }

    public Object getChartMetaDataIdentifier() {
        return chartMetaDataIdentifier;
    }

    public void checkStructure() throws RPTElementStructureException {
        // A zero-length identifier array fails here; the count comes from the identifier array
        // alone.
        if(getCoordinateCount() <= 0) {
            throw RPTElementStructureException.createElementIsEmpty(dataFieldListName);
        }
    }

    /**
     * Delegates to the copy constructor, so the clone gets its own arrays.
     */
    public Object clone() {
        return new RPTChartElementSpec(this);
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "Chart Specification:" );

        return buffer.toString();
    }

    public boolean equals(Object obj)
    {
        // Arrays.equals compares element by element, so specs built from different but equal
        // arrays are equal; the metadata identifier is compared with its own equals.
        if( obj instanceof RPTChartElementSpec )
        {
            RPTChartElementSpec chartSpec = ( RPTChartElementSpec )obj;

            // the label calculator is optional, so its identifier and parameters may be null
            return Arrays.equals( coordinateCalculatorIdentifiers, chartSpec.coordinateCalculatorIdentifiers )
                    && Arrays.equals( coordinateCalculatorParameters, chartSpec.coordinateCalculatorParameters )
                    && Objects.equals( labelCalculatorIdentifier, chartSpec.labelCalculatorIdentifier )
                    && Objects.equals( labelCalculatorParameters, chartSpec.labelCalculatorParameters )
                    && chartMetaDataIdentifier.equals( chartSpec.chartMetaDataIdentifier );
        }
        else
        {
            return false;
        }
    }
}
