package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.report.RPTEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The object event is used to obtain initial data from RPTPrimarySubscriber (obtained from primary
 * topic) and later from RPTStateSubscriber after subscribing (obtained from state topic). Thus
 * to obtain all necessary data only two such events being sent. The instance of the class is send
 * by RPTESOutwardEventListenerAdapter.
 */
public class RPTInitialEvent extends RPTEvent {

  /**
   * Kept fixed so serialized events stay compatible between publisher and subscriber.
   */
  static final long serialVersionUID = 2315831859190109329L;
  /**
   * When initial data goes to the state subscriber there is no necessity to reconnect listeners
   * or to mark updates as true.
   */
  public static final int STATE_INITIALIZATION = 0;
  /**
   * When initial event being sent to the primary subscriber it means that state caches have
   * to be cleared and listeners have to be reconnect and updates have to marked as true in real-time.
   * And also the parameter values have to distributed to all subscribers.
   */
  public static final int REGULAR_INITIALIZATION = 0x01;
  /**
   * Kind of this initial event.
   */
  private int initialEventKind;

  /**
   * Used for serialization.
   */
  public RPTInitialEvent() {}

  /**
   * Constructor. Initialize all properties of the instance.
   *
   * @param source the source of that event. Typically publishing adapter.
   * @param kind the kind of that event.
   *          Could be <tt>STATE_INITIALIZATION</tt> or
   *          <tt>REGULAR_INITIALIZATION</tt>.
   */
  public RPTInitialEvent(Object source, int kind) {
    // Forwards false to the base constructor for both initialization kinds.
    super(source, false);
    this.initialEventKind = kind;
  }

  /**
   * Returns the kind of the event.
   * @return One of the following values.
   *         <tt>STATE_INITIALIZATION</tt> or <tt>REGULAR_INITIALIZATION</tt>
   */
  public int getInitialEventKind() {
    return initialEventKind;
  }

  /**
   * Serializes object.
   * @param out the stream to write the object into.
   * @throws IOException if an I/O error occurs while writing object.
   */
  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // The kind is written as a short and read back with readShort, so only values in the short
    // range survive the round trip; both defined kinds fit.
    out.writeShort(initialEventKind);
  }

  /**
   * Deserializes object.
   * @param in the stream to read object from.
   * @param inputErrors the StringBuilder to add error messages into.
   *
   * @throws IOException if an I/O error occurs while reading object.
   */
  @Override
  public void readExternal(ObjectInput in, StringBuilder inputErrors) throws IOException, ClassNotFoundException {
    super.readExternal(in, inputErrors);
    // Must read in the same order and width as writeExternal: base fields first, then one short.
    initialEventKind = in.readShort();
  }

  @Override
  public String toString(int fullMode) {
    // Any kind other than STATE_INITIALIZATION is printed as REGULAR_INITIALIZATION.
    return super.toString(fullMode) + (initialEventKind == STATE_INITIALIZATION ? " kind_ = STATE_INITIALIZATION"
        : " kind_ = REGULAR_INITIALIZATION");
  }

  @Override
  public String toString() {
    return toString(2);
  }
}
