package com.zalrizo.security.permissions;

/**
 * This interface describes read only behaviour of the Permission's parameter container.
 * 
 *
 */
public interface IRequiredParameterContainer
{
  /**
   * Returns parameters count in this container.
   * @return parameters count in this container.
   */
  int getParameterCount();

  /**
   * Returns object identifier of containing parameter by index.
   * @param index the index of indentifiers's array.
   * @return object identifier of containing parameter.
   */
  Object getParameterIdentifierAt(int index);

  /**
   * Returns class of parameter associated with defined identifier.
   * @param parameterId associated with parameter.
   * @return class of parameter associated with parameterId; null if no such parameter in this container.
   */
  Class getParameterClass(Object parameterId);

  /**
   * Returns default value of parameter associated with defined identifier.
   * @param parameterId associated with parameter.
   * @return default value of parameter associated with parameterId; null if no such parameter in this container.
   */
  Object getParameterDefaultValue(Object parameterId);
}
