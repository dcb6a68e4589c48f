/*
 * Error type for the data shipper, which passes a string error code to InfraException. The
 * constructor is protected, so instances come from factories such as createCannotObtainStartId,
 * which the connectors throw when start ids cannot be read.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.util.InfraException;

public class ELTDataShipperException extends InfraException
{
  private static final long serialVersionUID = 1L;
  final protected static String ERR_CANNOT_OBTAIN_START_ID = "CannotObtainStartId";

  protected ELTDataShipperException(String errCode)
  {
    super(errCode);
  }

  public static ELTDataShipperException createCannotObtainStartId()
  {
    return new ELTDataShipperException(ERR_CANNOT_OBTAIN_START_ID);
  }
}
