package com.zalrizo.util;

import java.util.EventObject;

/**
 * A generic Event class to signal a state change in an object. It takes
 * an optional data object which may be used to transfer additional information
 * when the event is dispatched.
 */
@SuppressWarnings("all")
public class Event extends EventObject {
  private static final long serialVersionUID = 1L;

  /**
   * Default value of the event id.
   */
  protected final static int UNKNOWN = 0;

  /**
   * Used to identify the nature of this <code>Event</code>. It could for
   * example be used by classes that extend this class as a switch to indicate a
   * particular state change.
   */
  protected int id_;

  /**
   * Use this data member to have callback methods transfer any additional
   * information necessary to process the event. This is supposed to be set at
   * construction time.
   */
  protected Object data_;

  /**
   * Store the triggering for this event in this Event if the current Event is
   * triggerred by another Event.
   */
  private Event triggeringEvent;

  /**
   * Construct a generic Event with no event id and data value.
   * 
   * @param source The source of the event
   */
  public Event(Object source) {
    super(source);
    // The id is set explicitly to UNKNOWN; data_ stays null unless the two-argument constructor
    // assigns it after this one returns.
    id_ = UNKNOWN;
  }

  /**
   * Construct a generic Event with no event id and the given data value.
   * 
   * @param source The source of the event
   * @param data The data object to be transferred
   */
  public Event(Object source, Object data) {
    this(source);
    data_ = data;
  }

  /**
   * Construct an Event with the given value for the id field.
   * 
   * @param source The source of the event
   * @param id The event id
   */
  public Event(Object source, int id) {
    // This constructor does not chain to this(source), so data_ stays null here and is set only by
    // the three-argument constructor that calls it.
    super(source);
    id_ = id;
  }

  /**
   * Construct an Event with the given value for the id field and the given data value.
   * 
   * @param source The source of the event
   * @param id The event id
   * @param data The data object to be transferred
   */
  public Event(Object source, int id, Object data) {
    this(source, id);
    data_ = data;
  }

  /**
   * Sets the <tt>Event</tt> that triggered this one.
   * 
   * @param event the <tt>Event</tt> that triggered the current one.
   */
  public final void setTriggeringEvent(Event event) {
    triggeringEvent = event;
  }

  /**
   * @return the value of the id field of this Event
   */
  public final int getId() {
    return id_;
  }

  /**
   * @return the data object for this Event
   */
  public final Object getData() {
    return data_;
  }

  /**
   * Returns the <tt>Event</tt> that caused the current one to
   * be created. If such event does not exists <tt>null</tt> is returned.
   * 
   * @return the <tt>Event</tt> that triggered the current one;
   * <tt>null</tt> if no such <tt>Event</tt>.
   */
  public final Event getTriggeringEvent() {
    return triggeringEvent;
  }

  /**
   * @return a string describing the Event. This may be used for debugging or
   *         logging purposes.
   */
  public String paramString() {
    // The base form is empty, so toString yields "ClassName[] on source", or "ClassName[; data: x]
    // on source" when data is present.
    return "";
  }

  /**
   * Returns a String representation of the values of this <code>Event</code> object's
   * fields.
   * 
   * @return a String representation of this <code>Event</code> object.
   */
  public String toString() {
    StringBuffer message = new StringBuffer();
    message.append(this.getClass().getName());
    message.append('[').append(paramString());
    // The data part is left out entirely when data_ is null.
    if (null != this.data_) {
      message.append("; data: ").append(this.data_);
    }
    message.append("] on ").append(this.getSource());
    return message.toString();
  }

  /**
   * EventQueue calls this for Event instances only when it has no custom dispatcher and the source
   * is not an IEventDispatcher.
   */
  public void dispatch() {
    // default does nothing
  }

}
