package com.zalrizo.util.test.scenario;

import com.zalrizo.util.FieldsContainer;
import com.zalrizo.util.IFieldsMetaData;

import java.util.List;
import java.util.Map;

/**
 * Raw, name-keyed access to scenario action parameters; the typed getters are deprecated in favour
 * of map.
 */
public interface IScenarioActionParameters
{
  @Deprecated
  String getStringValue(String name) throws InvalidActionParameterException;

  @Deprecated
  String getStringValue(String name, String defaultValue) throws InvalidActionParameterException;

  @Deprecated
  String[] getStringArrayValue(String name) throws InvalidActionParameterException;

  @Deprecated
  String[] getStringArrayValue(String name, String[] defaultValue) throws InvalidActionParameterException;

  @Deprecated
  int getIntegerValue(String name) throws InvalidActionParameterException;

  @Deprecated
  int getIntegerValue(String name, int defaultValue) throws InvalidActionParameterException;

  @Deprecated
  boolean getBooleanValue(String name, boolean defaultValue) throws InvalidActionParameterException;

  @Deprecated
  long getLongValue(String name) throws InvalidActionParameterException;

  @Deprecated
  long getLongValue(String name, long defaultValue) throws InvalidActionParameterException;

  @Deprecated
  long[] getLongArrayValue(String name) throws InvalidActionParameterException;

  @Deprecated
  long getTimeValue(String name, long defaultValue) throws InvalidActionParameterException;

  @Deprecated
  long getTimeValue(String name) throws InvalidActionParameterException;

  @Deprecated
  Map getMapValue(String name) throws InvalidActionParameterException;

  @Deprecated
  Map getMapValue(String name, Map defaultValue) throws InvalidActionParameterException;

  @Deprecated
  List getListValue(String name) throws InvalidActionParameterException;

  @Deprecated
  List getListValue(String name, List defaultValue) throws InvalidActionParameterException;

  FieldsContainer getFieldsContainer(String name, IFieldsMetaData metaData, FieldsContainer defaultValue) throws InvalidActionParameterException;

  /**
   * Fills fields from action parameters
   * @param target object to fill
   * @return the same object with filled fields
   * @throws InvalidActionParameterException if not all required fields was filled
   */
  <T> T map(T target) throws InvalidActionParameterException;

  /**
   * Fills fields from action parameters; parameters not mapped to object fields are sent to action values
   * @param scenarioActionValues values receiving unmapped parameters; if null, InvalidActionParameterException is thrown for them
   * @return the same object with filled fields
   * @throws InvalidActionParameterException if not all required fields was filled
   */
  <T>T map(T target, IScenarioActionValues scenarioActionValues) throws InvalidActionParameterException;

}
