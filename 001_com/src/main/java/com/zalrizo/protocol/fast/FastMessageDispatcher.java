/*
 * Holds the session and spec shared by dispatcher implementations and takes the open state from
 * the session. It also supplies the overflow shutdown, which closes the session's protocol stack
 * only if the session is still open and then calls the subclass's close.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.util.GlobalSystem;

/**
 * Abstract base class for all IFastMessageDispatcher implementations.
 */
public abstract class FastMessageDispatcher implements IFastMessageDispatcher
{
  protected final FastServerSessionSpec spec_;
  protected final FastServerSession session_;

  public FastMessageDispatcher(FastServerSession session, FastServerSessionSpec spec)
  {
    session_ = session;
    spec_ = spec;
  }

  public final boolean isOpen()
  {
    return session_.isOpen();
  }

  /**
   * Handle session closing after an output buffer overflow.
   */
  protected void closeSessionOnOverflow() {
    if( isOpen() ) {
      String sessionDesc = session_.toString();
      GlobalSystem.getLogFacility().info().write("Closing server session "+sessionDesc+" due to sender buffer overflow");
      try {
        session_.getProtocolStack().close();
      }
      catch (Exception e) {
        GlobalSystem.getLogFacility().error().write(e);
      }
    }
    // The dispatcher itself is closed even when the session was already closed.
    close();
  }

  public final String toString()
  {
    return session_.toString() + " dispatcher";
  }
}
