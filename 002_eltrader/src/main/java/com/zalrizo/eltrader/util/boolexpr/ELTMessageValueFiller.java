package com.zalrizo.eltrader.util.boolexpr;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.value.Value;

/**
 * Value filler for getting field values from Message object (ELTMessage).
 */
public class ELTMessageValueFiller implements IValueFiller {
  
  private ELTMessage message = null;

  /**
   * Constructs value filler without a message.
   */
  public ELTMessageValueFiller() {
  }

  /**
   * Constructs value filler for the given message
   * @param message message instance to set to
   */
  public ELTMessageValueFiller(ELTMessage message) {
    setMessage(message);
  }


  /**
   * Replaces current message instance with specified one
   * @param newMessage new message to return
   * @return previously set message
   */
  public ELTMessage setMessage(ELTMessage newMessage) {
    // Returns the previous message so a caller can restore it after a nested evaluation.
    ELTMessage r = message;
    message = newMessage;
    return r;
  }

  /**
   * Getter for property 'message'.
   * @return Value for property 'message'.
   */
  public ELTMessage getMessage() {
    return message;
  }

  /* (non-Javadoc)
   * @see com.zalrizo.util.IValueFiller#fillValue(java.lang.Object, com.zalrizo.util.value.Value)
   */
  public boolean fillValue(Object key, Value value) {
    boolean handled = false;
    ELTMessage m = getMessage();
    // Non-numeric keys and a missing message are left unhandled (false), so other fillers or
    // defaults may supply the value.
    if(m != null && key instanceof Number) {
      int tag = ((Number) key).intValue();
      // An unset field clears the value instead of leaving the previous evaluation's content in
      // it, and still counts as handled.
      Value v = m.getFieldValueIfSet(tag);
      if(v != null) {
        value.setType(v.type());
        value.setValue(v);
      } else {
        value.clear();
      }
      handled = true;
    }
    return handled;
  }

}
