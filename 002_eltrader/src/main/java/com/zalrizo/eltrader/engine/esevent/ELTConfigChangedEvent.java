package com.zalrizo.eltrader.engine.esevent;

import com.zalrizo.eventsrvc.event.ESEventBase;

/**
 * An event signalling that the engine configuration has changed.
 */
public final class ELTConfigChangedEvent extends ESEventBase {

  // -2 while not yet resolved
  private static int cachedImplId = -2;

  /** Returns an id that will match other ELTConfigChangedEvent-s and subclasses. */
  @Override
  public int getImplId() {
    // Asked of the parent on the first call only, then kept in the static field for every
    // instance.
    if (-2 == cachedImplId) {
      cachedImplId = super.getImplId();
    }

    return cachedImplId;
  }
}
