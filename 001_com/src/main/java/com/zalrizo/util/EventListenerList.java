/*
 * Extends Swing's listener list so that add rejects null or wrongly typed listeners and skips a
 * listener already found among getListeners(cls), while toString lists every stored type and
 * listener pair.
 */
package com.zalrizo.util;

import java.util.EventListener;

/**
 * A class that holds a list of EventListeners
 */
public class EventListenerList extends javax.swing.event.EventListenerList {

  private static final long serialVersionUID = 1L;

  @Override
  public synchronized <T extends EventListener> void add(Class<T> cls, T listener) {
    if (listener == null) {
      throw new NullPointerException("Event listener of type " + cls + " is null");
    }
    // Generic types are erased at runtime, so a raw or unchecked caller could pass a mismatched
    // listener without this explicit check.
    if (!cls.isInstance(listener)) {
      throw new IllegalArgumentException("Listener " + listener + " is not of type " + cls);
    }

    // A listener that is already registered for this type is not added again.
    if (listenerList.length > 0 && UtilityFunctions.indexOfInArray(listener, getListeners(cls)) >= 0) {
      return;
    }
    super.add(cls, listener);
  }

  public String toString() {
    Object[] lList = listenerList;
    String s = getClass().getName() + ": size=" + (lList.length / 2) + "; listeners: [";
    // listenerList holds alternating class and listener entries, so the loop steps by two; a
    // length of 4 prints two pairs, from indices 0 and 2.
    for (int i = 0; i <= lList.length - 2; i += 2) {
      s = s + "\ntype=" + ((Class) lList[i]).getName();
      s = s + " --> listener=" + lList[i + 1];
    }
    return s + ']';
  }
}
