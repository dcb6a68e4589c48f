/*
 * Keeps a list of listeners and passes each progress-change event to them in registration order;
 * subclasses decide when to fire.
 */
package com.zalrizo.util;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class RunnableProgressNotifier implements IRunnableProgressNotifier {

  protected ArrayList listeners_;

  public RunnableProgressNotifier() {
    super();
    listeners_ = new ArrayList(10);
  }

  public void addExecutionPercentageChangesListener(IEventListener listener) {
    // Duplicates are allowed and each copy is called; remove drops only the first match.
    listeners_.add(listener);
  }

  public void removeExecutionPercentageChangesListener(IEventListener listener) {
    listeners_.remove(listener);
  }

  public void fireExecutionPercentageChangedEvent(ExecutionPercentageChangedEvent event) {
    // Adding or removing a listener during delivery makes the iterator throw
    // ConcurrentModificationException. An exception thrown by one listener stops delivery to the
    // rest.
    Iterator i = listeners_.iterator();
    while (i.hasNext()) {
      ((IEventListener) i.next()).onEvent(event);
    }
  }
}
