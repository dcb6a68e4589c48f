/*
 * Holds the shared error type and error code instances the codec reports; each code ties a type to
 * a number, a short name, a message and a severity. The numbers follow the type: dynamic codes
 * keep their FAST number, reportable ones add 100 to theirs, and general ones start at 1000.
 */
package com.zalrizo.protocol.fast.error;

/**
 * The error types and codes of the FAST protocol that the codec reports.
 */
public final class FastConstants
{
  public static final ErrorType STATIC = new ErrorType("Static");
  public static final ErrorType DYNAMIC = new ErrorType("Dynamic");
  public static final ErrorType REPORTABLE = new ErrorType("Reportable");
  public static final ErrorType GENERAL = new ErrorType("General");

  public static final ErrorCode D9_TEMPLATE_NOT_REGISTERED =
    new ErrorCode(DYNAMIC, 9, "D9", "Template not registered", FastAlertSeverity.ERROR);
  /**
   * R1 becomes 101 by that rule, as R8 becomes 108; the reportable codes here carry WARN, all the
   * others ERROR.
   */
  public static final ErrorCode R1_LARGE_DECIMAL =
    new ErrorCode(REPORTABLE, 101, "R1", "Decimal exponent does not fit into range", FastAlertSeverity.WARN);
  public static final ErrorCode R8_PMAP_TOO_MANY_BITS =
    new ErrorCode(REPORTABLE, 108, "R8", "Presence map has more bits than required", FastAlertSeverity.WARN);
  public static final ErrorCode R9_STRING_OVERLONG =
    new ErrorCode(REPORTABLE, 109, "R9", "String is overlong", FastAlertSeverity.WARN);
  /**
   * Codes for failures outside the FAST list, numbered from 1000 under the GENERAL type.
   */
  public static final ErrorCode GENERAL_ERROR =
    new ErrorCode(GENERAL, 1000, "GENERAL", "General error", FastAlertSeverity.ERROR);
  public static final ErrorCode TEMPLATE_ALREADY_REGISTERED =
    new ErrorCode(GENERAL, 1001, "TEMPLATE_REG", "Template already registered", FastAlertSeverity.ERROR);

  /**
   * Private so the class only serves as a holder of constants.
   */
  private FastConstants()
  {
  }
}
