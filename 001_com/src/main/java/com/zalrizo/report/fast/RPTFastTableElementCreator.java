package com.zalrizo.report.fast;

import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTReportCreationException;

/**
 * Builds FAST table elements from their specs for the report framework.
 */
public class RPTFastTableElementCreator extends RPTAbstractElementCreator<RPTFastTableElement,RPTFastTableElementSpec> {
    /**
     * Get the specific class of the specification for an element.
     *
     * @return the class
     */
    @Override
    public Class<RPTFastTableElementSpec> getElementSpecClass() {
        return RPTFastTableElementSpec.class;
    }

    @Override
    protected Class<RPTFastTableElement> getElementClass() {
        return RPTFastTableElement.class;
    }

    /**
     * Create the report element with the specified specs.
     * Note that the specifications passed are only guaranteed to have the
     * specific type described by {@link #getElementSpecClass()}.<br>
     * <i><b>
     * The sub elements defined in the provided {@code spec} must be created here.
     * </b></i>
     *
     * @param spec the specs of the element to create
     * @return the element created
     * @throws com.zalrizo.report.RPTReportCreationException
     *          if there is any problem in instantiating the report element from
     *          the provided specs
     */
    @Override
    public RPTFastTableElement createReportElement(RPTFastTableElementSpec spec) throws RPTReportCreationException {
        try {
            return new RPTFastTableElement(spec);
        } catch (RPTElementStructureException e) {
            throw new RPTReportCreationException(e);
        }
    }
}
