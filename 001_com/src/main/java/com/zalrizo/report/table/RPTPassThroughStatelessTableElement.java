/*
 * A stateless table element that wraps each source record in a new RPTPassThroughTableRecord. It
 * does not build table data or run any field calculation itself. Instances are made through the
 * static creator or the constructor.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.record.IRPTRecord;

/**
 * Stateless table element that wraps each source record in a pass-through table record.
 */
public class RPTPassThroughStatelessTableElement<Spec extends RPTPassThroughStatelessTableElementSpec> extends RPTStatelessTableElement<Spec> {
    /**
     * Factory hook that casts the generic spec to RPTPassThroughStatelessTableElementSpec and
     * wraps structure errors as creation errors. Any other spec type fails the cast.
     */
    private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator() {
        public Class getElementClass() {
            return RPTPassThroughTableElement.class;
        }

        public Class getElementSpecClass() {
            return RPTPassThroughStatelessTableElementSpec.class;
        }

        public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
            try {
                return new RPTPassThroughStatelessTableElement<>((RPTPassThroughStatelessTableElementSpec)spec);
            } catch (RPTElementStructureException e) {
                throw new RPTReportCreationException(e);
            }
        }
    };

    /**
     * Constructs an instance of RPTPassThroughStatelessTableElement
     *
     * @param elementSpec the specification of the element
     * @throws com.zalrizo.report.RPTElementStructureException -
     */
    public RPTPassThroughStatelessTableElement(Spec elementSpec) throws RPTElementStructureException {
        super(elementSpec);
    }

    /**
     * Returns the creator of RPTPassThroughStatelessTableElement instances.
     *
     * @return element creator
     */
    public static IRPTElementCreator getDefaultElementCreator() {
        return elementCreator;
    }

    protected IRPTTableRecord createTableRecord(IRPTRecord sourceRecord, RPTEvent e) {
        // A new wrapper is made on every call. The event is not used.
        return new RPTPassThroughTableRecord(sourceRecord);
    }
}
