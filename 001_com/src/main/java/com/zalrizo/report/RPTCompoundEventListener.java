/*
 * Fans one event out to several listeners. createCompoundListener joins two listeners into one;
 * when the first is already compound, it appends the second to that list instead of wrapping
 * again, so chained calls keep one flat list. processEvent passes each event to the listeners in
 * the order they were added.
 */
package com.zalrizo.report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RPTCompoundEventListener implements IRPTEventListener {

    private List listeners = new ArrayList();

    private RPTCompoundEventListener (
            IRPTEventListener listener1,
            IRPTEventListener listener2) {
        listeners.add (listener1);
        listeners.add (listener2);
    }

    public void addListener(IRPTEventListener listener) {
        listeners.add (listener);
    }

    public void processEvent (RPTEvent event) {
        for (Iterator i = listeners.iterator (); i.hasNext ();) {
            ( (IRPTEventListener) i.next ()).processEvent (event);
        }
    }

    /**
     * When listener1 is already compound, this extends it and returns that same object. Otherwise
     * it builds a new compound listener holding listener1, then listener2.
     */
    public static IRPTEventListener createCompoundListener (
            IRPTEventListener listener1,
            IRPTEventListener listener2) {
        RPTCompoundEventListener compoundListener;
        if (listener1 instanceof RPTCompoundEventListener) {
            compoundListener =
                (RPTCompoundEventListener) listener1;
            compoundListener.addListener (listener2);
        }
        else {
            compoundListener = new RPTCompoundEventListener(
                    listener1,
                    listener2);
        }
        return compoundListener;
    }
}
