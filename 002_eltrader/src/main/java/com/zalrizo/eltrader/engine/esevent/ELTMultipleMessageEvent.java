/*
 * An event that carries an array of messages, held either as parsed ELTMessage objects or as their
 * serialized strings. writeExternal writes a count (-1 for null) followed by one string per entry.
 * readExternal restores the strings and marks them as unconverted, so the first getMessages call
 * converts and caches them. Every method that touches the array or its flag is synchronized, so
 * conversion and flag stay consistent.
 */
package com.zalrizo.eltrader.engine.esevent;

import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class ELTMultipleMessageEvent extends ESEventBase {

  protected Object[] msgs_;
  /**
   * True when msgs_ is null or already an ELTMessage[]; false means its entries still need
   * converting.
   */
  protected boolean hasBeenDeserialized_;

  public ELTMultipleMessageEvent() {
    // intentionally empty
  }

  public ELTMultipleMessageEvent(Object[] msgs) {
    this();
    setMessages(msgs);
  }

  public final synchronized void setMessages(Object[] msgs) {
    msgs_ = msgs;
    // The check is on the array's type, not its contents: an Object[] holding ELTMessage entries
    // still leaves the flag false.
    hasBeenDeserialized_ = (null == msgs || msgs instanceof ELTMessage[]);
  }

  public final synchronized Object[] getMessagesWithoutDeserializing() {
    return msgs_;
  }

  public final synchronized ELTMessage[] getMessages() {
    if (!hasBeenDeserialized_) {
      if (null != msgs_) {
        // Serialized forms read by readExternal are converted lazily
        Object[] oldMsgs = msgs_;
        // A fresh ELTMessage[] is needed because the cast below checks the array's runtime type.
        msgs_ = new ELTMessage[oldMsgs.length];
        for (int i = 0; i < msgs_.length; i++) {
          msgs_[i] = ELTEngineUtil.convertToMessage(oldMsgs[i]);
        }
        hasBeenDeserialized_ = true;
      }
    }

    return (ELTMessage[]) msgs_;
  }

  /** Serialization */
  @Override
  public synchronized void writeExternal(ObjectOutput out) throws IOException {
    if (null == msgs_) {
      out.writeInt(-1);
    } else {
      out.writeInt(msgs_.length);
      for (int i = 0; i < msgs_.length; i++) {
        if (msgs_[i] instanceof ELTMessage) {
          UtilityFunctions.writeString(out, ((ELTMessage) msgs_[i]).stringValueUnordered());
        } else if (msgs_[i] instanceof String) {
          UtilityFunctions.writeString(out, (String) msgs_[i]);
        } else if (msgs_[i] instanceof ELTFieldGroup) {
          UtilityFunctions.writeString(out, ((ELTFieldGroup) msgs_[i]).stringValueUnordered());
        }
      }
    }
  }

  @Override
  public synchronized void readExternal(ObjectInput in, StringBuilder rb) throws IOException,
      ClassNotFoundException {
    int msgsLen = in.readInt();

    if (msgsLen > 0) {
      // Grow with the data actually read rather than trusting the declared length
      List<String> readMsgs = new ArrayList<String>();
      for (int i = 0; i < msgsLen; i++) {
        readMsgs.add(UtilityFunctions.readString(in, rb));
      }
      msgs_ = readMsgs.toArray(new String[readMsgs.size()]);

      hasBeenDeserialized_ = false;
    } else if (-1 == msgsLen) {
      msgs_ = null;
      hasBeenDeserialized_ = true;
    } else if (0 == msgsLen) {
      msgs_ = ELTEngineUtil.EMPTY_MESSAGE_ARRAY;
      hasBeenDeserialized_ = true;
    }
  }

  /**
   * Weight is the message count, so an empty array gives 0 and a null array gives 1.
   */
  protected int calculateWeight() {
    if (msgs_ != null) {
      return msgs_.length;
    } else {
      return 1;
    }
  }

}
