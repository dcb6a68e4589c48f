/*
 * Rebuilds a nested field group from a flat series of start, field and end calls. A stack holds
 * the open groups, and fields go into the group on top. Each end pops a group and keeps it as the
 * result, so after the outermost end getResult returns the root.
 */
package com.zalrizo.eltrader.engine.cppgate;

import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.value.ELTValue;

import java.util.Stack;

public class ELTFieldGroupBuilder {

    protected Stack groupStack_;
    protected ELTFieldGroup resultGroup_ = null;


    public ELTFieldGroupBuilder()
    {
        groupStack_ = new Stack();

    }

    public void fieldGroupStartMet(int groupTag)
    {
        // A tag of 0 gives an untagged group through the no-argument constructor.
        ELTFieldGroup gr = ((groupTag == 0) ? new ELTFieldGroup() : new ELTFieldGroup(groupTag));

        // A nested group is added to its parent before it is pushed; the first group has no parent
        // and becomes the root.
        if(!groupStack_.empty())
            currentGroup().addFieldGroup(gr);

        groupStack_.push(gr);
    }

    public void fieldMet(int elementValueType, int elementTag,
                         String elementValue)
    {
        ELTValue val = new ELTValue(elementValueType);
        val.setValue(elementValue);
        currentGroup().setFieldValue(elementTag, val);
    }

    public void fieldMet(int elementValueType, int elementTag,
                         double elementValue)
    {
        ELTValue v = new ELTValue(elementValueType);
        v.setValue(elementValue);
        currentGroup().setFieldValue(elementTag,v);
    }

    /**
     * The tag is ignored and the top group is always popped. For start(0), start(5), end, end, the
     * result is first the tag-5 group and then the root.
     */
    public void fieldGroupEndMet(int groupTag)
    {
        resultGroup_ = (ELTFieldGroup)groupStack_.pop();
    }

    public ELTFieldGroup getResult()
    {
        // Returns null until the first end call.
        return resultGroup_;
    }

    private ELTFieldGroup currentGroup()
    {
        // Stack.peek throws EmptyStackException when no group is open, so a fieldMet before any
        // start fails.
        return (ELTFieldGroup)groupStack_.peek();
    }

}
