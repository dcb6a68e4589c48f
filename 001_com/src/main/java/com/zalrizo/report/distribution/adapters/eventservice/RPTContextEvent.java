package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * A class to transfer the report layout context to the local proxy.
 * 
 */
public class RPTContextEvent extends RPTEvent {

    /**
     * The version UID.
     */
    static final long serialVersionUID = -6443029815653342616L;

    /**
     * IRPTEventContext field.
     */
    private IRPTEventContext context;

    /**
     * Empty constructor is given for serialization purpose.
     */
    public RPTContextEvent() {
        // empty constructor
    }

    /**
     * Creates an instance of the event object to "wrap" the context.
     * 
     * @param source
     *            Event source object
     * @param context
     *            The report context
     */
    public RPTContextEvent(Object source, IRPTEventContext context) {
        super(source, false);
        this.context = context;
    }

    /**
     * Gets the report context.
     * 
     * @return The context that was passed to the event object at its creation
     */
    public IRPTEventContext getContext() {
        // This is null for an instance made by the no-arg constructor until readExternal has run.
        return context;
    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        // The context is written after the superclass fields, and readExternal must read them back
        // in the same order.
        out.writeObject(this.context);
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal(ObjectInput in, StringBuilder STRING_BUILDER) throws IOException, ClassNotFoundException {
        super.readExternal(in, STRING_BUILDER);
        // The cast fails if the stream does not hold an IRPTEventContext at this position.
        this.context = (IRPTEventContext) in.readObject();
    }
}
