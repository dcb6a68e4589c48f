/*
 * Holds the ordered list of nested trigger specs that describes a trigger group. The list is
 * copied from an array on construction and can be edited by index or by value. Cloning is deep,
 * since each nested spec is cloned as well. Structure checks, equality and the text form all walk
 * the list in order, and base trigger events are declared among the group's outgoing event
 * classes.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractElementSpec;
import com.zalrizo.report.RPTElementStructureException;

import java.util.ArrayList;

public class RPTTriggerGroupElementSpec extends RPTAbstractElementSpec
{
    static final long serialVersionUID = 5891775332063320141L;

    /**
     * Nested specs in group order; entries may be null when null is added or set directly.
     */
    ArrayList         triggerSpecs_    = new ArrayList();

    public RPTTriggerGroupElementSpec()
    {
        this(new IRPTTriggerElementSpec[0]);
    }

    public RPTTriggerGroupElementSpec(IRPTTriggerElementSpec[] triggerSpecs)
    {
        this.setTriggerSpecs(triggerSpecs);
    }

    protected void addOutgoingEventClasses(ArrayList classes, IRPTStateQuery query)
    {
        super.addOutgoingEventClasses(classes, query);
        // Adds base trigger events after the parent's classes, since the group re-fires what its
        // triggers emit.
        classes.add(RPTBaseTriggerEvent.class);
    }

    protected void setTriggerSpecs(IRPTTriggerElementSpec[] triggerSpecs)
    {
        // A null array is rejected; otherwise the entries are copied into a fresh list, so later
        // changes to the array do not affect this spec.
        if (triggerSpecs == null) {
            throw new IllegalArgumentException("Trigger specification array cannot be null");
        } else {
            this.triggerSpecs_ = new ArrayList(triggerSpecs.length);

            for (int i = 0; i != triggerSpecs.length; i++) {
                this.triggerSpecs_.add(triggerSpecs[i]);
            }
        }
    }

    /**
     * Returns trigger element specification count
     * 
     * @return trigger specs count
     */
    public int getTriggerElementSpecCount()
    {
        return triggerSpecs_.size();
    }

    /**
     * Returns trigger element specification at an index
     * 
     * @param idx index
     * @return trigger spec at an index
     */
    public IRPTTriggerElementSpec getTriggerElementSpecAt(int idx)
    {
        return (IRPTTriggerElementSpec) triggerSpecs_.get(idx);
    }

    /**
     * Adds trigger element specification
     * 
     * @param spec trigger spec
     */
    public void addTriggerElementSpec(IRPTTriggerElementSpec spec)
    {
        triggerSpecs_.add(spec);
    }

    /**
     * Removes trigger element specification
     * @param spec trigger spec
     */
    public void removeTriggerElementSpec(IRPTTriggerElementSpec spec)
    {
        // Removes the first entry that equals the given spec; nothing changes if none matches.
        triggerSpecs_.remove(spec);
    }

    public void removeTriggerElementSpec(int idx)
    {
        // Removes by position and shifts later entries down by one.
        triggerSpecs_.remove(idx);
    }

    public IRPTTriggerElementSpec setTriggerElementSpec(int idx, IRPTTriggerElementSpec spec)
    {
        // Returns the spec that was replaced; an index outside the list throws before anything
        // changes.
        IRPTTriggerElementSpec origSpec = (IRPTTriggerElementSpec) triggerSpecs_.get(idx);

        triggerSpecs_.set(idx, spec);

        return origSpec;
    }

    public Object clone()
    {
        // Each nested spec is cloned too, so the copy shares no nested spec objects with this one.
        int sii = getTriggerElementSpecCount();

        IRPTTriggerElementSpec[] triggers = new IRPTTriggerElementSpec[sii];

        for (int ii = 0; ii != sii; ii++) {
            triggers[ii] = (IRPTTriggerElementSpec) getTriggerElementSpecAt(ii).clone();
        }

        return new RPTTriggerGroupElementSpec(triggers);
    }

    public void checkStructure() throws RPTElementStructureException
    {
        // Checks each nested spec in order; the first failure propagates and the remaining specs
        // are not checked.
        int sii = getTriggerElementSpecCount();

        for (int ii = 0; ii != sii; ii++) {
            getTriggerElementSpecAt(ii).checkStructure();
        }
    }

    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof RPTTriggerGroupElementSpec)) {
            return false;
        }

        RPTTriggerGroupElementSpec triggers = (RPTTriggerGroupElementSpec) obj;

        if (getTriggerElementSpecCount() != triggers.getTriggerElementSpecCount()) {
            return false;
        }

        for (int ii = 0; ii != getTriggerElementSpecCount(); ii++) {
            IRPTTriggerElementSpec spec1 = getTriggerElementSpecAt(ii);
            IRPTTriggerElementSpec spec2 = triggers.getTriggerElementSpecAt(ii);

            // Specs are compared pairwise by position, so the same specs in another order are
            // unequal; a null entry matches only null.
            if (((spec1 == null) && (spec2 != null)) || ((spec1 != null) && !spec1.equals(spec2))) {
                return false;
            }
        }

        return true;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("Trigger Group Specification");

        for (int i = 0; i != triggerSpecs_.size(); i++) {
            buffer.append("\n" + triggerSpecs_.get(i));
        }

        return buffer.toString();
    }
}
