package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.engine.esevent.ELTConnectionInfoEvent;
import com.zalrizo.eltrader.engine.esevent.ELTFilteredMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMessageEvent;
import com.zalrizo.eltrader.engine.esevent.ELTMultipleMessageEvent;
import com.zalrizo.eventsrvc.event.ESEventBase;
import com.zalrizo.util.multibin.IBinAssigner;
import com.zalrizo.util.multibin.IMultiBinManager;

/**
 * This class is responsible for grouping by weight engine events being received by engine. There
 * are several types of such groups: messages, multiple messages, state events and non-engine
 * event. These groups have fixed weights with messages and multiple-messages having greater weight
 * than the others.
 */

public class ELTEngineReceivingQueueBinAssigner implements IBinAssigner {

  /**
   * Weight of a group of messages.
   */
  public static final int MESSAGES_BIN_WEIGHT = 20;

  /**
   * Key of a group of multiple messages.
   */
  public static final Object MULTIPLE_MESSAGES_BIN_KEY = ELTEngineEventChannelAssigner.MULTIPLE_MESSAGES_BIN_KEY;

  /**
   * Weight of a group of multiple messages.
   */
  public static final int MULTIPLE_MESSAGES_BIN_WEIGHT = 20;

  /**
   * Key of a group of connection state informing events.
   */
  public static final Object STATE_EVENTS_BIN_KEY = ELTEngineEventChannelAssigner.STATE_EVENTS_BIN_KEY;

  /**
   * Weight of a group of connection state informing events.
   */
  public static final int STATE_EVENTS_BIN_WEIGHT = 10;

  /**
   * Key of a group of non-engine events.
   */
  public static final Object NON_ENGINE_EVENTS_BIN_KEY = ELTEngineEventChannelAssigner.NON_ENGINE_EVENTS_BIN_KEY;

  /**
   * Weight of a group of non-engine events.
   */
  public static final int NON_ENGINE_EVENTS_BIN_WEIGHT = 1;

  /**
   * {@inheritDoc}
   */
  public void setMultiBinManager(IMultiBinManager manager) {
  }

  /**
   * {@inheritDoc}
   */
  public int getInitialNumberOfBins() {
    // Starting bin count; bins can grow without bound since the maximum is Integer.MAX_VALUE.
    return 11;
  }

  /**
   * {@inheritDoc}
   */
  public int getMaxNumberOfBins() {
    return Integer.MAX_VALUE;
  }

  /**
   * {@inheritDoc}
   */
  public int getBinWeight(Object key) {
    // Any key not matched here, including each per-topic message key, gets the message weight of
    // 20, twice the state weight and twenty times the non-engine weight.
    if (STATE_EVENTS_BIN_KEY.equals(key)) {
      return STATE_EVENTS_BIN_WEIGHT;
    } else if (NON_ENGINE_EVENTS_BIN_KEY.equals(key)) {
      return NON_ENGINE_EVENTS_BIN_WEIGHT;
    } else if (MULTIPLE_MESSAGES_BIN_KEY.equals(key)) {
      return MULTIPLE_MESSAGES_BIN_WEIGHT;
    } else {
      return MESSAGES_BIN_WEIGHT;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void removeBin(Object key) {
  }

  /**
   * {@inheritDoc}
   */
  public Object getBinKey(Object object) {
    if (object instanceof ELTMessageEvent || object instanceof ELTFilteredMessageEvent) {
      // Message and filtered-message events are binned by their topic, so a filtered marker shares
      // the bin with its topic's messages and stays ordered with them.
      return ((ESEventBase) object).getTopic();
    } else if (object instanceof ELTConnectionInfoEvent) {
      return STATE_EVENTS_BIN_KEY;
    } else if (object instanceof ELTMultipleMessageEvent) {
      return MULTIPLE_MESSAGES_BIN_KEY;
    } else {
      // Everything unrecognised, including null, falls into the non-engine bin with the lowest
      // weight.
      return NON_ENGINE_EVENTS_BIN_KEY;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void close() {
  }
}
