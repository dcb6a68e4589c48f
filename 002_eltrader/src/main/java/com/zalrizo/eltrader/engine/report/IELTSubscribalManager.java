package com.zalrizo.eltrader.engine.report;

import com.zalrizo.eltrader.engine.ELTConnectionName;

/**
 * This interface defines a subscription mechanism for all attributes
 * required to present ELT Engine State Report
 */
public interface IELTSubscribalManager {

  /**
   * Subscribe and unsubscribe calls are expected to be paired per connection or process name.
   */
  void subscribeForMessageInfo(ELTConnectionName[] names);

  void unsubscribeForMessageInfo(ELTConnectionName[] names);

  void subscribeForProcessInfo(String[] names);

  void unsubscribeForProcessInfo(String[] names);
}
