/*
 * Describes a state query that replays state through a trigger element built from a trigger spec.
 * The state extractor gets state with an inner query, either through that query's own extractor
 * when it does custom processing or from the helper's event source. That state goes to a lazily
 * created container around the trigger. The container passes input to the trigger and re-fires the
 * trigger's output only while firing is enabled, so state primes the trigger silently unless
 * triggerOnState is set. When the inner query supplies a flow converter, it is chained in front of
 * the trigger.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.IRPTCustomProcessingStateQuery;
import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTElementStats;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractStateQuery;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTDefaultEventSource;
import com.zalrizo.report.RPTElementCreatorRegistry;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventSourceStatusEvent;
import com.zalrizo.report.RPTException;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.chainreport.RPTChainReport;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

public class RPTTriggerQuery extends RPTAbstractStateQuery implements IRPTCustomProcessingStateQuery
{
    private static final long serialVersionUID = 2628093999202378601L;

    private IRPTTriggerElementSpec   triggerSpec;
    private IRPTStateQuery           stateQuery;
    private boolean                  triggerOnState;
    /**
     * Created on first use by getTriggerElement and not serialized, so a deserialized query builds
     * a new one.
     */
    private transient TriggerContainer triggerContainer;

    public RPTTriggerQuery(IRPTTriggerElementSpec triggerSpec)
    {
        this(triggerSpec, false);
    }

    public RPTTriggerQuery(IRPTTriggerElementSpec triggerSpec, boolean triggerOnState)
    {
        this(triggerSpec, triggerOnState, RPTCompleteStateQuery.getDefaultInstance());
    }

    public RPTTriggerQuery(IRPTTriggerElementSpec triggerSpec, boolean triggerOnState, IRPTStateQuery stateQuery)
    {
        super(false);
        this.triggerSpec = triggerSpec;
        this.triggerOnState = triggerOnState;
        this.stateQuery = stateQuery;
    }

    public IRPTStateExtractor getStateExtractor()
    {
        return new IRPTStateExtractor()
               {
                   public void extractState(final IRPTEventListener listener, IRPTStateExtractorHelper helper)
                   {
                       // Without triggerOnState the trigger still sees the state events, but its
                       // output is suppressed until firing is enabled again at the end.
                       if (!shouldTriggerOnState()) {
                           getTriggerElement().setFiringEnabled(false);
                       }

                       if (stateQuery instanceof IRPTCustomProcessingStateQuery) {
                           IRPTStateExtractor xtor = ((IRPTCustomProcessingStateQuery) stateQuery).getStateExtractor();

                           // The state goes to the trigger container, which passes it on to the
                           // trigger.
                           xtor.extractState(getTriggerElement(), helper);
                       } else {
                           try {
                               helper.getEventSource().requestState(getTriggerElement(), stateQuery);
                           } catch (RPTException ex5) {
                               GlobalSystem.getLogFacility().error().write(ex5);
                           }
                       }

                       // Firing is enabled again after extraction in both branches, including when
                       // the request failed and was logged.
                       getTriggerElement().setFiringEnabled(true);
                   }
               };
    }

    public IRPTElement createFlowConverterElement(IRPTStateExtractorHelper helper) throws RPTIllegalListenerException
    {
        IRPTElement converter = null;
        IRPTElement res = getTriggerElement();
        IRPTCustomProcessingStateQuery customQuery = null;

        // When the inner query supplies a converter, the result is a chain with the converter
        // first and the trigger container second; otherwise the container alone is returned.
        if (stateQuery instanceof IRPTCustomProcessingStateQuery) {
            customQuery = (IRPTCustomProcessingStateQuery) stateQuery;
        }

        if (customQuery != null) {
            converter = customQuery.createFlowConverterElement(helper);

            if (converter != null) {
                res = new RPTChainReport(null, new IRPTElement[] { converter, res })
                      {
                          protected void processEventSourceStatusEvent(RPTEventSourceStatusEvent evt)
                          {
                              // Sends a copy of the status event, built with the converter as its
                              // second argument, only to the converter.
                              getReportElementAt(0).processEvent((new RPTEventSourceStatusEvent(evt.getSource(), getReportElementAt(0), evt.getQuery(), evt
                                  .getAction())));
                          }
                      };
            }
        }

        return res;
    }

    protected TriggerContainer getTriggerElement()
    {
        // Built once from the spec through the registry; if creation fails, the error is logged
        // and null is returned, and the next call tries again.
        if (triggerContainer == null) {
            try {
                triggerContainer = new RPTTriggerQuery.TriggerContainer(RPTElementCreatorRegistry.getInstance()
                    .createReportElement(triggerSpec));
            } catch (RPTException ex5) {
                GlobalSystem.getLogFacility().error().write("Trigger element cannot be created. Trigger spec:" + triggerSpec);
                GlobalSystem.getLogFacility().error().write(ex5);
            }
        }

        return triggerContainer;
    }

    public boolean shouldTriggerOnState()
    {
        return triggerOnState;
    }

    public int hashCode()
    {
        // XORs the three parts, using constants for a null state query and for each flag value;
        // triggerSpec must not be null here.
        return triggerSpec.hashCode() ^ (stateQuery != null ? stateQuery.hashCode() : 1234) ^ (triggerOnState ? 12345 : 6789);
    }

    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        // Requires exactly the same class, so a subclass instance never equals a plain
        // RPTTriggerQuery.
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }

        return UtilityFunctions.propertiesEqual(triggerSpec, ((RPTTriggerQuery) obj).triggerSpec) &&
               UtilityFunctions.propertiesEqual(stateQuery, ((RPTTriggerQuery) obj).stateQuery) &&
               (triggerOnState == ((RPTTriggerQuery) obj).triggerOnState);
    }

    /**
     * Subscribes to the wrapped trigger in its constructor, so it is both the trigger's listener
     * and the route by which input reaches the trigger.
     */
    private static class TriggerContainer extends RPTDefaultEventSource implements IRPTElement
    {
        private IRPTElement element;
        private boolean     firingEnabled = true;

        TriggerContainer(IRPTElement element) throws RPTAccessException, RPTIllegalListenerException
        {
            this.element = element;
            this.element.addListener(this, null);
        }

        public void processEvent(RPTEvent evt)
        {
            // Events sourced from the wrapped element are its output and are re-fired only while
            // firing is enabled; any other event is input and is passed on to the element.
            if (evt.getSource() == element) {
                if (firingEnabled) {
                    fireRPTEvent(evt);
                }
            } else {
                element.processEvent(evt);
            }
        }

        public void setFiringEnabled(boolean flag)
        {
            firingEnabled = flag;
        }

        /**
         * Exposes no spec and no statistics, and setSpec turns down every change by returning
         * false.
         */
        public IRPTElementSpec getSpec() throws RPTAccessException
        {
            return null;
        }

        public boolean setSpec(IRPTElementSpec spec) throws RPTAccessException, RPTElementStructureException
        {
            return false;
        }

        public IRPTElementStats getStatistics() throws RPTAccessException
        {
            return null;
        }
    }
}
