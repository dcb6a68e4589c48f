package com.zalrizo.util;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Thread-safe class that manages a set of listeners
 * with no duplicates, and no requirement for the listeners to be serializable.
 * <p>
 * Every change replaces the internal listener array and set with new copies,
 * so firing an event works on a snapshot of the listeners.
 */
public abstract class EventListenerSet<EventListenerType, EventType> {
  private final Class<EventListenerType> elementType;
  private EventListenerType[] listenerArray;
  private Set<EventListenerType> listenerSet;

  /**
   * @return the result of calling {@code new elementType[length]},
   *         cast as {@code E[]}
   */
  private static <EventListenerType> EventListenerType[] newArray(Class<EventListenerType> elementType, int length) {
    // Array.newInstance gives the array the runtime type elementType, so the cast holds and
    // toArray fills an array of that type.
    return (EventListenerType[]) Array.newInstance(elementType, length);
  }

  @SuppressWarnings("unchecked")
  public EventListenerSet(Class<EventListenerType> elementType) {
    this.elementType = elementType;
    listenerArray = newArray(this.elementType, 0);
    // Starts empty. Every later change builds a new set and array rather than mutating these.
    listenerSet = Collections.unmodifiableSet(new LinkedHashSet<>(0));
  }

  /**
   * Adds a listener to the set if it wasn't already present.
   * That is, the listener is present after the method has been called.
   * 
   * @param listener the listener to add (ignored if {@code null})
   */
  public synchronized final void addListener(EventListenerType listener) {
    if (listener == null) {
      return;
    }
    // Duplicates are detected with the set's equals/hashCode, not identity.
    if (listenerSet.contains(listener)) {
      return;
    }
    // Copy-on-write keeps arrays already handed to fireEvent unchanged. LinkedHashSet keeps
    // insertion order, which becomes the firing order.
    Set<EventListenerType> newSet = new LinkedHashSet<EventListenerType>(listenerSet);
    newSet.add(listener);
    // Array and set are replaced together under the lock, so readers never see them out of step.
    listenerArray = newSet.toArray(newArray(elementType, newSet.size()));
    listenerSet = Collections.unmodifiableSet(newSet);
  }

  /**
   * Removes a listener from the set if it was present.
   * That is, the listener is not present after the method has been called.
   * 
   * @param listener the listener to remove
   */
  public synchronized final void removeListener(EventListenerType listener) {
    if (listener == null) {
      return;
    }
    if (listenerSet.contains(listener)) {
      Set<EventListenerType> newSet = new LinkedHashSet<EventListenerType>(listenerSet);
      newSet.remove(listener);
      listenerArray = newSet.toArray(newArray(elementType, newSet.size()));
      listenerSet = Collections.unmodifiableSet(newSet);
    }
  }

  /**
   * Sends the specified event to all listeners in the set,
   * in the order in which they were added.
   * <p>
   * No attempt is made to pass the event to the listener inside a
   * try/catch block; that is left to the implementation of
   * {@link #fireSingleEvent fireSingleEvent}.
   * 
   * @param event the event
   */
  public final void fireEvent(EventType event) {
    Object[] set;
    // Only the read of the array reference is locked. Listeners run outside the lock, and a
    // listener that adds or removes listeners affects only the next fireEvent.
    synchronized (this) {
      set = listenerArray;
    }
    for (Object listener : set) {
      // An exception escaping fireSingleEvent stops delivery to the remaining listeners.
      fireSingleEvent((EventListenerType) listener, event);
    }
  }

  /**
   * Sends the specified event to a single listener.
   * This method is called for each component of this set when
   * {@link #fireEvent fireEvent} is invoked.
   * <p>
   * To send an event, implementations should call the {@code @Listener.method},
   * passing {@code event} as the method's argument.
   * 
   * <blockquote>
   * 
   * <pre>
   * class SampleEventSet
   *     extends EventListenerSet&lt;SampleListener, SampleEvent&gt; {
   *   public void fireSingleEvent(SampleListener listener,
   *       SampleEvent event) {
   *     listener.sampleMethod(event);
   *   }
   * }
   * </pre>
   * 
   * </blockquote>
   * 
   * <h4>Exception Behavior</h4>
   * Implementations can either catch exceptions thrown by the
   * listener and do something smart in a {@code catch} block, or
   * make no attempt to capture the exception and let it fall to the
   * caller of the {@code fireEvent} method.
   */
  public abstract void fireSingleEvent(EventListenerType listener, EventType event);

  /**
   * Returns an unmodifiable {@code Set} with all listeners in this
   * {@code EventListenerSet}.
   */
  public final synchronized Set<EventListenerType> getListeners() {
    // The returned set is never mutated afterwards; later changes replace the field, so callers
    // keep a snapshot.
    return listenerSet;
  }

  /**
   * Removes all listeners from the set.
   */
  public final synchronized void removeAllListeners() {
    listenerArray = newArray(elementType, 0);
    // The next addListener copies this into a LinkedHashSet, so insertion order is kept from then
    // on.
    listenerSet = Collections.unmodifiableSet(new HashSet<EventListenerType>());
  }

}
