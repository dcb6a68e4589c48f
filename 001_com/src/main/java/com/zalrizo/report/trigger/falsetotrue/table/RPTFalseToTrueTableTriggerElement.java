/*
 * Adapts the shared expression trigger element from RPTFalseToTrueExprTriggerElement to table
 * events by overriding only the event filter and the entity iterator factory, leaving the rest of
 * the trigger logic to the superclass. Elements are built from a
 * RPTFalseToTrueTableTriggerElementSpec, either directly through the constructor or through the
 * static creator, which turns structure errors into a report creation exception.
 */
package com.zalrizo.report.trigger.falsetotrue.table;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.trigger.RPTAbstractTriggerEntityIterator;
import com.zalrizo.report.trigger.falsetotrue.RPTFalseToTrueExprTriggerElement;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.report.trigger.util.table.RPTTableTriggerEntityIterator;

public class RPTFalseToTrueTableTriggerElement extends RPTFalseToTrueExprTriggerElement
{
    /**
     * Shared creator returned by getDefaultElementCreator; it pairs this element class with its
     * spec class so that a caller holding only a spec can build the matching element.
     */
    private static IRPTElementCreator defaultElementCreator = new RPTAbstractElementCreator()
    {
        public Class getElementClass()
        {
            return RPTFalseToTrueTableTriggerElement.class;
        }

        public Class getElementSpecClass()
        {
            return RPTFalseToTrueTableTriggerElementSpec.class;
        }

        public IRPTElement createReportElement(IRPTElementSpec elementSpec) 
                throws RPTReportCreationException
        {
            try
            {
                // The cast expects a RPTFalseToTrueTableTriggerElementSpec; any other spec type
                // raises ClassCastException, which this catch does not wrap.
                return new RPTFalseToTrueTableTriggerElement((RPTFalseToTrueTableTriggerElementSpec)elementSpec);
            }
            catch (RPTElementStructureException e)
            {
                // Structure errors from the constructor are rethrown as
                // RPTReportCreationException, the only checked exception this method declares.
                throw new RPTReportCreationException(e);
            }
        }
    }; 
    
    public RPTFalseToTrueTableTriggerElement(RPTFalseToTrueTableTriggerElementSpec spec)
        throws RPTElementStructureException
    {
        super(spec);
    }

    /**
     * @return Returns the defaultElementCreator.
     */
    public static IRPTElementCreator getDefaultElementCreator()
    {
        return defaultElementCreator;
    }
 
    /**
     * @see com.zalrizo.report.trigger.RPTConditionTriggerElement#isAppropriateEvent(com.zalrizo.report.RPTEvent)
     */
    protected boolean isAppropriateEvent(RPTEvent event)
    {
        // Which events this trigger reacts to is decided entirely by
        // RPTTriggerUtilities.isEventForTableTrigger.
        return RPTTriggerUtilities.isEventForTableTrigger(event);
    }

    /**
     * @see com.zalrizo.report.trigger.RPTConditionTriggerElement#createEntityIterator()
     */
    protected RPTAbstractTriggerEntityIterator createEntityIterator()
    {
        // Each call returns a new iterator that takes nothing from the spec, whereas the tree
        // element passes its level identifier.
        return new RPTTableTriggerEntityIterator();
    }
    

}
