/*
 * Exposes the string values of a case and whether the case is unconditional, single-valued or
 * multi-valued.
 */
package com.zalrizo.util.defaulting.rules.conditions;

public interface IDefaulterCase {
  public String[] getValues();
  public CaseType getType();
  
  public enum CaseType {
    Unconditional,
    SingleValue,
    MultipleValues
  }
}
