/*
 * Checked exception for missing, wrongly typed or unusable scenario action parameters, with each
 * constructor building its own message.
 */
package com.zalrizo.util.test.scenario;

import javax.annotation.Nonnull;

public class InvalidActionParameterException extends Exception {

  private static final long serialVersionUID = -8520670509209640005L;

  public InvalidActionParameterException( @Nonnull String parameterName ) {
    super( "Parameter '" + parameterName + "' is not defined" ); 
  }

  public InvalidActionParameterException( @Nonnull String parameterName, @Nonnull String expectedClassName, @Nonnull String presentClassName ) {
    super( "Value of wrong class specified for param '" + parameterName + "',"
            + " expectedClass: " + expectedClassName
            + ", presentClass: " + presentClassName );
  }

  /**
   * Also chosen for two-String calls, as in ScenarioActionParameters.map, since there is no
   * (String, String) constructor; the second text then appears as fieldValue.
   */
  public InvalidActionParameterException( @Nonnull Object fieldId, @Nonnull Object fieldValue ) {
    super( "Invalid fieldId or incompatible value specified. fieldId: " + fieldId + ", fieldValue: " + fieldValue );
  }

}
