package com.zalrizo.protocol.fast.error;

import com.zalrizo.protocol.fast.IFastSessionHandle;

/**
 * <p>An exception signalling a "session reset" error, carrying the
 * affected sessions.</p>
 * 
 */
public class FastSessionResetException extends Exception 
{
  /** Generated serialVersionUID */
  static final long serialVersionUID = 1L;

  /** the affected sessions */
  protected final IFastSessionHandle[] affectedSessions_;
  
  /**
   * Construct a {@link FastSessionResetException} with the given message 
   * and affected sessions.
   * 
   * @param s The message.
   * @param affectedSessions The affected sessions.
   * @see Exception#Exception(String)
   */
  public FastSessionResetException(final String s, 
                                   final IFastSessionHandle[] affectedSessions) 
  {
    super(s);
    
    // The array is kept as passed, not copied. getAffectedSessions returns this same array, so
    // changes to its elements are seen by every holder.
    affectedSessions_ = affectedSessions;
  }

  /**
   * Retrieves the affected sessions.
   * 
   * @return the affected sessions.
   */
  public final IFastSessionHandle[] getAffectedSessions() 
  {
    return affectedSessions_;
  }
}
