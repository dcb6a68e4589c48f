/*
 * Describes one error condition by type, numeric code, short name, description and severity, and
 * records every instance in a static map keyed by its code as it is constructed. throwException
 * raises an unchecked FastException that carries the caller's message and this code.
 */
package com.zalrizo.protocol.fast.error;

import com.zalrizo.util.map.IntToObjectHashMap;

public class ErrorCode
{
  private static final IntToObjectHashMap<ErrorCode> codeRegistry =
    new IntToObjectHashMap<ErrorCode>();
  
  private final int code;  
  private final String shortName, description;
  private final FastAlertSeverity severity;
  private final ErrorType type;
  
  public ErrorCode(final ErrorType type,
                   final int code, 
                   final String shortName, 
                   final String description,
                   final FastAlertSeverity severity)
  {
    // Registration happens before the fields are assigned, so the map holds this object from the
    // start of construction.
    codeRegistry.put(code, this);
    this.type = type;
    this.code = code;
    this.shortName = shortName;
    this.description = description;
    this.severity = severity;
  }
  
  public void throwException(final String messageString)
  {
    throw new FastException(messageString, this);
  }

  public int getCode()
  {
    return code;
  }
  
  public int hashCode()
  {
    return code;
  }

  public String getDescription()
  {
    return description;
  }
  
  public String getShortName()
  {
    return shortName;
  }

  public FastAlertSeverity getSeverity()
  {
    return severity;
  }

  public ErrorType getType()
  {
    return type;
  }

  public String toString()
  {
    return shortName + ": " + description;
  }
  
  public boolean equals(final Object that)
  {
    if(that == this)
    {
      return true;
    }
    
    if(null == that || !(that instanceof ErrorCode))
    {
      return false;
    }
    
    final ErrorCode consteq = (ErrorCode)that;
    
    // ErrorType does not override equals, so this compares types by identity. hashCode uses the
    // code alone, which stays consistent because equal instances share a code.
    return consteq.code == code && consteq.getType().equals(getType());
  }
}
