package com.zalrizo.report.converter;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTDefaultElementStats;
import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.util.GlobalSystem;

/**
 * This class provides a converter RPT element
 * 
 */
public class RPTEventConverterElement
    extends RPTDefaultEventSource
    implements IRPTElement {

    private static IRPTElementCreator elementCreator =
        new RPTAbstractElementCreator() {

            public Class getElementClass() {
                return RPTEventConverterElement.class;
            }

            public Class getElementSpecClass() {
                return RPTEventConverterElementSpec.class;
            }

            // A spec that is not an RPTEventConverterElementSpec fails here with
            // ClassCastException; structure errors are wrapped as report creation errors.
            public IRPTElement createReportElement(IRPTElementSpec spec)
                throws RPTReportCreationException {
                try {
                    return new RPTEventConverterElement(
                        (RPTEventConverterElementSpec)spec);
                } catch (RPTElementStructureException e) {
                    throw new RPTReportCreationException(e);
                }
            }

        };

    // description:
    // This method returns a default element creator instance
    public static IRPTElementCreator getDefaultElementCreator() {
        return elementCreator;
    }

    private RPTEventConverterElementSpec spec = null;
    private RPTDefaultElementStats statistics;

    private IRPTEventConverter converter;
    
    // description:
    // This method creates an instance of the RPTEventConverterElement class.
    // arguments:
    // spec - specification of a converter to be created.
    public RPTEventConverterElement(RPTEventConverterElementSpec spec)
        throws RPTElementStructureException {
        // Statistics are created before setSpec so they exist even if the spec is rejected by a
        // subclass override path.
        prepare();
        setSpec(spec);
    }

    protected void prepare() {
        statistics = createElementStatistics();
    }

    protected RPTDefaultElementStats createElementStatistics() {
        return new RPTDefaultElementStats();
    }

    public IRPTElementStats getStatistics() {
        return statistics;
    }

    // description:
    // This method sets specification of the converter element
    // arguments:
    // spec - specification of the converter element to be created
    // result:
    // a boolean value identifying whether the specification has been 
    // successfully applied
    public boolean setSpec(IRPTElementSpec spec)
        throws RPTElementStructureException {
        // Null or wrongly typed specs fail with IllegalArgumentException, not with a structure
        // exception.
        if (spec == null) {
            throw new IllegalArgumentException(
                "converter element specification cannot be null");
        } else if (!(spec instanceof RPTEventConverterElementSpec)) {
            throw new IllegalArgumentException(
                "converter element specification should be an instance of " +
                RPTEventConverterElementSpec.class);
        } else {
            RPTEventConverterElementSpec converterSpec = (RPTEventConverterElementSpec)spec;
            // The converter is resolved once, when the spec is set; later registry changes do not
            // affect this element. A registry that is not yet initialised makes getInstance return
            // null and this call throw NullPointerException.
            IRPTEventConverter newConverter =
                    RPTEventConverterRegistry.getInstance().getConverter(
                        converterSpec.getConverterIdentifier());
            // An unknown identifier leaves the element's spec and converter as they were.
            if (newConverter == null) {
                throw new RPTConverterElementStructureException(
                    converterSpec.getConverterIdentifier());
            } else {
                this.spec = converterSpec;
                converter = newConverter;
                return true;
            }
        }
    }

    // description:
    // This method is invoked when converter element gets notified about any 
    // new event or state event end occurance.
    // arguments:
    // event - event instance
    public void processEvent(RPTEvent event) {
        try {
            // A null result from the converter means the event is dropped and nothing is fired.
            RPTEvent result = convertEvent(event);
            if (result != null) {
                fireRPTEvent(result);
            }
        } catch (RPTEventConversionException e) {
            // Conversion failures are logged and swallowed, so one bad event does not stop
            // processing of later events.
            GlobalSystem.getLogFacility().error().write(e);
        }
    }

    // description:
    // This method provides a specification of the element
    // result:
    // the element's specification.
    public IRPTElementSpec getSpec() {
        return getConverterElementSpec();
    }

    // description:
    // This method provides a specification of the converter element
    // arguments:
    // none
    // result:
    // converter element's specification
    public RPTEventConverterElementSpec getConverterElementSpec() {
        // A copy is returned so callers cannot change the spec this element uses.
        return (RPTEventConverterElementSpec)spec.clone();
    }

    // description:
    // This method is invoked to convert event according to element 
    // specification.
    // arguments:
    // event - event to be converted
    // result:
    // converted event
    protected RPTEvent convertEvent(RPTEvent event)
        throws RPTEventConversionException {
        return converter.convertEvent(event);
    }

}
