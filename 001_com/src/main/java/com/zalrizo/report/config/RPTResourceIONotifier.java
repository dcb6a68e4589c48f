/*
 * Process-wide registry that passes resource IO events on to listeners. The shared instance is
 * created lazily on the first getInstance call, and load or save code reports each outcome through
 * one of the three notify methods. Listeners are called in the order they were registered.
 */
package com.zalrizo.report.config;

import java.util.ArrayList;

/**
 * Notifier for the resource IO listeners
 *
 *
 */

public class RPTResourceIONotifier {

    private static RPTResourceIONotifier instance = null;
    private ArrayList listeners = new ArrayList();


    private RPTResourceIONotifier() {

    }


    public static RPTResourceIONotifier getInstance() {

        if (instance == null)
            instance = new RPTResourceIONotifier();

        return instance;
    }


    /**
     * The list is not checked for duplicates, so a listener added twice receives each event twice
     * and needs two removals.
     */
    public synchronized void addResourceIOListener(
        IRPTResourceIOListener listener) {

        listeners.add(listener);
    }


    public synchronized void removeResourceIOListener(
        IRPTResourceIOListener listener) {

        listeners.remove(listener);
    }


    /**
     * The notifier's lock is held for the whole loop, and an exception thrown by a listener ends
     * the loop before the remaining listeners are called.
     */
    public synchronized void notifyResourceSaved(RPTResourceIOEvent event) {

        for (int i=0; i<listeners.size(); i++)
            ((IRPTResourceIOListener)listeners.get(i)).resourceWasSaved
                (event);
    }


    public synchronized void notifyResourceNotSaved(
        RPTResourceIOEvent event) {

        for (int i=0; i<listeners.size(); i++)
            ((IRPTResourceIOListener)listeners.get(i)).resourceWasNotSaved
                (event);
    }


    public synchronized void notifyResourceLoaded(RPTResourceIOEvent event) {

        for (int i=0; i<listeners.size(); i++)
            ((IRPTResourceIOListener)listeners.get(i)).resourceWasLoaded
                (event);
    }
}
