/*
 * Tree counterpart of the table trigger element. It filters events with
 * RPTTriggerUtilities.isEventForTreeTrigger and walks entities with an
 * RPTTreeTriggerEntityIterator bound to the spec's level identifier, and it appends that same
 * identifier to the default firing info. Both reads go through getTriggerSpec, which casts the
 * inherited spec_ field back to the tree spec type. Elements are created directly or through the
 * static creator.
 */
package com.zalrizo.report.trigger.falsetotrue.tree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.trigger.RPTAbstractTriggerEntityIterator;
import com.zalrizo.report.trigger.RPTConditionTriggerElement;
import com.zalrizo.report.trigger.falsetotrue.RPTFalseToTrueExprTriggerElement;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.report.trigger.util.tree.RPTTreeTriggerEntityIterator;

public class RPTFalseToTrueTreeTriggerElement extends RPTFalseToTrueExprTriggerElement
{
    /**
     * Shared creator returned by getDefaultElementCreator; it maps this element class to the tree
     * spec class so that an element can be built from a spec alone.
     */
    private static IRPTElementCreator defaultElementCreator = new RPTAbstractElementCreator()
    {
        public Class getElementClass()
        {
            return RPTFalseToTrueTreeTriggerElement.class;
        }

        public Class getElementSpecClass()
        {
            return RPTFalseToTrueTreeTriggerElementSpec.class;
        }

        public IRPTElement createReportElement(IRPTElementSpec elementSpec) 
                throws RPTReportCreationException
        {
            try
            {
                // A spec that is not a RPTFalseToTrueTreeTriggerElementSpec raises
                // ClassCastException here, outside the wrapping below.
                return new RPTFalseToTrueTreeTriggerElement((RPTFalseToTrueTreeTriggerElementSpec)elementSpec);
            }
            catch (RPTElementStructureException e)
            {
                // Structure errors are rethrown as the declared RPTReportCreationException.
                throw new RPTReportCreationException(e);
            }
        }
    }; 
    
    public RPTFalseToTrueTreeTriggerElement(RPTFalseToTrueTreeTriggerElementSpec spec)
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
        return RPTTriggerUtilities.isEventForTreeTrigger(event);
    }

    /**
     * @see com.zalrizo.report.trigger.RPTConditionTriggerElement#createEntityIterator()
     */
    protected RPTAbstractTriggerEntityIterator createEntityIterator()
    {
        // Each call builds a new iterator restricted to the spec's level identifier, which is null
        // if the spec was built with null.
        return new RPTTreeTriggerEntityIterator(getTriggerSpec().getLevelIdentifier());
    }

    /**
     * @see com.zalrizo.report.trigger.RPTConditionTriggerElement#createDefaultFiringInfo(com.zalrizo.report.trigger.RPTConditionTriggerElement.EventInfoValueFiller)
     */
    protected String createDefaultFiringInfo(RPTConditionTriggerElement.EventInfoValueFiller valueFiller)
    {
        // The superclass text is extended with the level. For example, "fired" with level id 3
        // gives "fired on level 3"; a null id appends the text null.
        return super.createDefaultFiringInfo(valueFiller) + 
            " on level " + getTriggerSpec().getLevelIdentifier(); 
    }
    

    private RPTFalseToTrueTreeTriggerElementSpec getTriggerSpec()
    {
        // The cast holds while spec_ is the spec given to the single constructor, whose parameter
        // type is this tree spec.
        return (RPTFalseToTrueTreeTriggerElementSpec)spec_;
    }
}
