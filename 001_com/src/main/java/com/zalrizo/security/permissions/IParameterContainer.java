package com.zalrizo.security.permissions;

import java.io.Serializable;

/**
 * This interface describes the behaviour of the Permission's parameter container.
 *
 */
public interface IParameterContainer extends IRequiredParameterContainer, Serializable, Cloneable
{
  /**
   * Returns value associated with object of this container.
   * @param parameterId the id of parameter
   * @return value associated with parameter; null if there is no appropriate parameter in this container.
   */
  Object getParameterValue(Object parameterId);

  /**
   * Sets value associated with object of this container.
   * @param parameterId the id of parameter.
   * @param parameterValue the value of parameter.
   */
  void setParameterValue(Object parameterId, Object parameterValue);
  
  /**
   * Copies values from defined container.
   * @param copyFromContainer the container to copy values from
   */
  void supplement(IParameterContainer copyFromContainer);
  
  /**
   * Clones parameter container.
   * @return copy of parameter container
   */
  Object clone();
}
