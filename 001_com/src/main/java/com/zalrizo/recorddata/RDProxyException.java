/*
 * Exception for record data proxy failures, carrying a string error code set through RDException's
 * setErrorCode.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.IValueProvider;

public class RDProxyException extends RDException
{
  private static final long serialVersionUID = 1L;
  
  public static final String UNKNOWN_ERROR         = "UnknownError";
  public static final String NOT_CONNECTED_ERROR   = "NotConnectedError";
  public static final String NULL_RECORD_NAME_ERROR = "NullRecordNameError";

  /**
   * A bare exception starts with the UnknownError code; the factory methods below then overwrite
   * it.
   */
  public RDProxyException()
  {
    setErrorCode(UNKNOWN_ERROR);
  }

  /**
   * Wraps a cause and sets no error code in this constructor.
   */
  public RDProxyException(Throwable r)
  {
    super(r);
  }
  
  public static RDProxyException createNotConnectedException()
  {
    RDProxyException ex = new RDProxyException();
    ex.setErrorCode(NOT_CONNECTED_ERROR);
    
    return ex;
  }
  
  public static RDProxyException createNullRecordNameException()
  {
    RDProxyException ex = new RDProxyException();
    ex.setErrorCode(NULL_RECORD_NAME_ERROR);
    
    return ex;
  }
  
  /**
   * Returns the value provider inherited from RDException unchanged.
   */
  public IValueProvider getValueProvider()
  {
    return super.getValueProvider();
  }

}
