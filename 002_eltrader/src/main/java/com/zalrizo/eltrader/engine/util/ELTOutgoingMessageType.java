package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.value.ELTValue;

import javax.annotation.Nonnull;

/**
 * Utility enumeration for detailed outgoing message type classification.
 */
public enum ELTOutgoingMessageType {

  /**
   * Message sent with Pending flag which is not yet released
   */
  PENDING_ONLY,
  /**
   * Message sent with Pending flag which was released
   */
  RELEASED_AFTER_PENDING,
  /**
   * Simply sent message without pending flag
   */
  SENT_WITHOUT_PENDING,
  /**
   * Message was posted to outgoing message queue but no pending flags applied
   */
  POSTED,
  /**
   * Message cannot be clearly classified
   */
  UNDEFINED;

  @Nonnull
  public static final ELTOutgoingMessageType valueOf(@Nonnull ELTMessage msg) {
    return valueOf(msg.getFields());
  }

  @SuppressWarnings({"MethodWithMultipleReturnPoints"})
  @Nonnull
  public static final ELTOutgoingMessageType valueOf(@Nonnull ELTFieldGroup msgFG) {
    // A set and true secondary flag makes the message UNDEFINED whatever the other fields hold.
    ELTValue secondaryMsg = msgFG.getFieldValueIfSet(16575);

    if (secondaryMsg != null && secondaryMsg.booleanValue()) {
      return UNDEFINED;
    }

    ELTValue sequenceNumberValue = msgFG.getFieldValueIfSet(34);

    // Without a sequence number or a pending value the message cannot be classified.
    if (sequenceNumberValue == null) {
      return UNDEFINED;
    }

    ELTValue pendingValue = msgFG.getFieldValueIfSet(16591);

    if (pendingValue == null) {
      return UNDEFINED;
    }

    return resolveType(sequenceNumberValue.intValue(), pendingValue.intValue());
  }

  @Nonnull
  private static final ELTOutgoingMessageType resolveType(final int msgNumber, final int pendingNumber) {

    if (msgNumber > 0 && pendingNumber == 0) {
      return SENT_WITHOUT_PENDING;
    }

    if (msgNumber < 0 && pendingNumber == 0) {
      return PENDING_ONLY;
    }

    if (msgNumber > 0 && pendingNumber < 0) {
      return RELEASED_AFTER_PENDING;
    }

    if (msgNumber == 0 && pendingNumber == 0) {
      return POSTED;
    }

    return UNDEFINED;
  }
}
