/*
 * Groups trigger elements into one report element. It hands each incoming event to every child and
 * re-fires whatever the children emit as its own events. setSpec builds the children from a group
 * spec through the element creator registry and attaches to each the forwarding listener made in
 * prepare. getSpec rebuilds a group spec from the children. A state request is answered by
 * collecting each child's state events and rewrapping them as one ordered flow sourced from the
 * group.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.RPTAbstractElement;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementCreatorRegistry;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTFlushEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.util.GlobalSystem;

import java.util.ArrayList;

public class RPTTriggerGroupElement extends RPTAbstractElement implements IRPTElement
{

    /**
     * Factory for this element class: it pairs the element with RPTTriggerGroupElementSpec and
     * turns a structure error from the constructor into a report creation error.
     */
    private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator()
                                                     {
                                                         public Class getElementClass()
                                                         {
                                                             return RPTTriggerGroupElement.class;
                                                         }

                                                         public Class getElementSpecClass()
                                                         {
                                                             return RPTTriggerGroupElementSpec.class;
                                                         }

                                                         public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException
                                                         {
                                                             try {
                                                                 return new RPTTriggerGroupElement((RPTTriggerGroupElementSpec) spec);
                                                             } catch (RPTElementStructureException ex) {
                                                                 throw new RPTReportCreationException(ex);
                                                             }
                                                         }
                                                     };

    /**
     * Child trigger elements in spec order; setSpec replaces the whole list.
     */
    private ArrayList         triggerElements;
    /**
     * One listener shared by every child; it re-fires each child event from this group.
     */
    private IRPTEventListener triggerListListener;

    public RPTTriggerGroupElement(RPTTriggerGroupElementSpec spec) throws RPTElementStructureException
    {
        // Passes a clone so the element does not share the caller's spec object.
        super((IRPTElementSpec) spec.clone());
    }

    public static IRPTElementCreator getDefaultElementCreator()
    {
        return elementCreator;
    }

    protected void prepare()
    {
        super.prepare();

        // Created here because addTriggerElement attaches it to each child, so it has to exist
        // before children are added.
        triggerListListener = createTriggerListListener();
    }

    protected IRPTEventListener createTriggerListListener()
    {
        return new IRPTEventListener()
               {
                   public void processEvent(RPTEvent evt)
                   {
                       fireRPTEvent(evt);
                   }
               };
    }

    public synchronized IRPTElementSpec getSpec()
    {
        int sii = getTriggerElementCount();
        // Snapshots each child's current spec; if a child refuses access, the error is logged and
        // that slot stays null in the returned group spec.
        IRPTTriggerElementSpec[] specs = new IRPTTriggerElementSpec[sii];

        for (int ii = 0; ii != sii; ii++) {
            try {
                specs[ii] = (IRPTTriggerElementSpec) getTriggerElementAt(ii).getSpec();
            } catch (RPTAccessException ex) {
                GlobalSystem.getLogFacility().error().write(ex);
            }
        }

        return new RPTTriggerGroupElementSpec(specs);
    }

    public synchronized boolean setSpec(IRPTElementSpec spec) throws RPTElementStructureException
    {
        if (spec instanceof RPTTriggerGroupElementSpec) {
            RPTTriggerGroupElementSpec tspec = (RPTTriggerGroupElementSpec) spec;
            // Starts a new children list; the registry turns each nested spec into a new element,
            // and the elements are added in spec order.
            triggerElements = new ArrayList();

            try {
                int sii = tspec.getTriggerElementSpecCount();

                for (int ii = 0; ii != sii; ii++) {
                    addTriggerElement((IRPTTriggerElement) RPTElementCreatorRegistry.getInstance().createReportElement(tspec
                        .getTriggerElementSpecAt(ii)));
                }
            } catch (RPTReportCreationException ex) {
                // If any child cannot be created, the whole call fails as a structure error, and
                // children added before it stay in the new list.
                throw new RPTElementStructureException(ex);
            }

            return true;
        }

        // Reached only for a spec that is not a group spec; null and other classes raise different
        // structure errors.
        if (spec == null) {
            throw RPTElementStructureException.createElementIsNull("specification");
        }

        throw RPTElementStructureException.createElementIsWrong("specification of class " + spec.getClass());
    }

    /**
     * Does nothing; setSpec already builds the children directly from the spec.
     */
    protected void applySpec(IRPTElementSpec spec)
    {
    }

    protected synchronized void addTriggerElement(IRPTTriggerElement trigger)
    {
        triggerElements.add(trigger);

        try {
            // Subscribes the group's forwarding listener so this child's output reaches the
            // group's listeners; a registration failure is only logged, and the child stays in the
            // list.
            trigger.addListener(triggerListListener, null);
        } catch (RPTException ex) {
            GlobalSystem.getLogFacility().error().write(ex);
        }
    }

    protected synchronized void removeTriggerElement(IRPTTriggerElement trigger)
    {
        try {
            trigger.removeListener(triggerListListener);
        } catch (RPTAccessException ex) {
            ex.printStackTrace();
        }

        triggerElements.remove(trigger);
    }

    public int getTriggerElementCount()
    {
        return triggerElements.size();
    }

    public IRPTTriggerElement getTriggerElementAt(int idx)
    {
        return (IRPTTriggerElement) triggerElements.get(idx);
    }

    public void processEvent(RPTEvent evt)
    {
        // Hands the same event to each child in list order; the children's reactions come back
        // through the forwarding listener.
        int sii = getTriggerElementCount();

        for (int ii = 0; ii != sii; ii++) {
            getTriggerElementAt(ii).processEvent(evt);
        }
    }

    /**
     * Left empty; processEvent delivers events to the children.
     */
    protected void processSingleEvent(RPTEvent evt)
    {
    }

    protected RPTStateEvent[] createFullStateEventFlow(RPTCompleteStateQuery query)
    {
        // Asks each child for its state through a collecting listener and rewraps every returned
        // state event with this group as its source, keeping child order. The first flag is true
        // only for the first event of the first child, and the last flag only for the last event
        // of the last child. For two children giving two events and one event, the flags run
        // (true,false), (false,false), (false,true).
        int sii = getTriggerElementCount();
        final ArrayList collectedEvents = new ArrayList();
        final ArrayList retrievedStates = new ArrayList();

        if (sii > 0) {
            for (int ii = 0; ii != sii; ii++) {
                try {
                    getTriggerElementAt(ii).requestState(new IRPTEventListener()
                                                         {
                                                             public void processEvent(RPTEvent evt)
                                                             {
                                                                 if ((evt instanceof RPTStateEvent)) {
                                                                     retrievedStates.add(evt);
                                                                 } else {
                                                                     // A child's state request may only produce state
                                                                     // events; any other event is rejected at once.
                                                                     throw new IllegalStateException("Only state events allowed in this event flow");
                                                                 }
                                                             }
                                                         }, query);
                } catch (RPTAccessException ex5) {
                    ex5.printStackTrace();
                } catch (RPTIllegalListenerException ex5) {
                    ex5.printStackTrace();
                }

                int rii = retrievedStates.size();

                for (int jj = 0; jj != rii; jj++) {
                    // Always reads index 0 and removes it below, so the list is empty again before
                    // the next child is asked.
                    RPTStateEvent evt = (RPTStateEvent) retrievedStates.get(0);

                    collectedEvents.add(new RPTStateEvent(this, evt.getEvents(), query, (ii == 0) && (jj == 0), (ii == (sii - 1)) && (jj == (rii - 1)),
                        evt.isEventDataVolatile()));
                    retrievedStates.remove(0);
                }
            }
        } else {
            // With no children, a single state event built from just the group and the query is
            // returned.
            collectedEvents.add(new RPTStateEvent(this, query));
        }

        RPTStateEvent[] res = new RPTStateEvent[collectedEvents.size()];
        collectedEvents.toArray(res);

        return res;
    }

    protected void clearState()
    {
        // Clears state by sending a flush event from this group to each child.
        int sii = getTriggerElementCount();

        for (int ii = 0; ii != sii; ii++) {
            getTriggerElementAt(ii).processEvent(new RPTFlushEvent(this));
        }
    }

    protected IRPTEventContext createEventContext()
    {
        throw new UnsupportedOperationException("Not yet implemneted");
    }
}
