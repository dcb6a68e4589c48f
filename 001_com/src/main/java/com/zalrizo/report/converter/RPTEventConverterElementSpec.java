package com.zalrizo.report.converter;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;

import java.util.ArrayList;

/**
 * This class specifies the RPT event converter element.
 * 
 */
public class RPTEventConverterElementSpec
    extends RPTAbstractElementSpec {

    private static final long serialVersionUID = 1L;

    protected Object converterId_;

    // description:
    // This method constructs a RPTEventConverterElementSpec instance.
    // arguments:
    // converterId - converter identifier
    public RPTEventConverterElementSpec(Object converterId) {
        converterId_ = converterId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.zalrizo.report.RPTAbstractElementSpec#addOutgoingEventClasses(java
     * .util.ArrayList, com.zalrizo.report.IRPTStateQuery)
     */
    protected void addOutgoingEventClasses(ArrayList list,
        IRPTStateQuery query) {
        super.addOutgoingEventClasses(list, query);
        // Whatever the converter produces, the outgoing class is declared as the base RPTEvent.
        list.add(RPTEvent.class);
    }

    // description:
    // This method provides an identifier of the converter
    // result:
    // an identifier of the converter
    public Object getConverterIdentifier() {
        return converterId_;
    }

    // description:
    // This method clones this event converter element specification.
    // result:
    // the clone of this event converter element specification.
    public Object clone() {
        // The clone shares the identifier object itself; it is not copied.
        return new RPTEventConverterElementSpec(getConverterIdentifier());
    }

    /**
     * Checks whether the specification stucture is valid. Any derivative overwrites
     * this method to check its structure. Throws subclass of RPTElementStructureException
     * if this spec structure is invalid, otherwise does nothing.
     *
     * @throws RPTElementStructureException if specification structure is invalid
     */
    public void checkStructure()
        throws RPTElementStructureException {
        // nothing to check
    }

    /**
     * Returns string representation of this specification
     *
     * @return string representation of this specification
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Converter Element Specification: [ ");
        buf.append(" Converter identifier: ");
        buf.append(converterId_);
        buf.append(" ]");
        return buf.toString();
    }
}
