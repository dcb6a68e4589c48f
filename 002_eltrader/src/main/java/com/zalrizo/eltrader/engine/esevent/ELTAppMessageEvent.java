package com.zalrizo.eltrader.engine.esevent;

import com.zalrizo.eltrader.message.ELTAppMessage;

public final class ELTAppMessageEvent extends ELTMessageEvent {
  // -2 while not yet resolved
  private static int cachedImplId = -2;

  public ELTAppMessageEvent() {
    // intentionally empty
  }

  public ELTAppMessageEvent(ELTAppMessage msg) {
    super(msg);
  }

  public final ELTAppMessage getMessage() {
    // Throws ClassCastException if msg_ was replaced, via setDataFromExternal or readExternal, by
    // a message that is not an ELTAppMessage.
    return (ELTAppMessage) getBaseMessage();
  }

  /** Returns an id that will match other ELTAppMessageEvent-s and subclasses. */
  @Override
  public int getImplId() {
    // Resolved once, then reused by all instances.
    if (-2 == cachedImplId) {
      cachedImplId = super.getImplId();
    }

    return cachedImplId;
  }
}
