/*
 * Names a category of error codes; ErrorCode.equals compares these by identity.
 */
package com.zalrizo.protocol.fast.error;

public class ErrorType
{
  private final String name;

  public ErrorType(final String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
