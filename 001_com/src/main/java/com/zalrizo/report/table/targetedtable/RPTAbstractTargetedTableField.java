package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;
import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;
import com.zalrizo.report.table.fields.RPTTableFieldBase;
import com.zalrizo.report.targeting.RPTTargetingEventSourceDependency;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for targeted fields in a table.
 */
public abstract class RPTAbstractTargetedTableField<MetaData extends IRPTTableFieldMetaData> extends RPTTableFieldBase<MetaData>
        implements IRPTTargetedTableField
{
  /**
   * Constructor.
   *
   * @param metaData field metadata.
   */
  public RPTAbstractTargetedTableField(IRPTTableFieldMetaData metaData)
  {
    super(metaData);
  }

  /**
   * {@inheritDoc}
   */
  public abstract RPTTargetingEventSourceDependency[] getTargetingEventSourceDependencies();

  /**
   * Returns default value (NaN) which should be set when source field which the field
   * depends from is changed. It is recorded but has no appropriate data source.
   * Override this method to replace NaN value to another appropriate value for field.
   *
   * @param record table record.
   * @return double value.
   */
  protected double getNumericResultOnSubscriptionIdFieldWasChanged(IRPTTableRecord record)
  {
    // NaN is returned until a subclass supplies a real value.
    return Double.NaN;
  }

  /**
   * Returns default value (NULL) which should be set when source field which the field
   * depends from is changed. It is recorded but has no appropriate data source.
   * Override this method to replace NULL value to another appropriate value for field.
   *
   * @param record table record.
   * @return string.
   */
  protected String getStringResultOnSubscriptionIdFieldWasChanged(IRPTTableRecord record)
  {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  public String getStringValue(IRPTTableRecord tableRecord, RPTAbstractTableElement tableElement, RPTEvent event)
  {
    // The base field ignores the element and the event; the value depends only on this hook.
    return getStringResultOnSubscriptionIdFieldWasChanged(tableRecord);
  }

  /**
   * {@inheritDoc}
   */
  public double getNumericValue(IRPTTableRecord tableRecord, RPTAbstractTableElement tableElement, RPTEvent event)
  {
    return getNumericResultOnSubscriptionIdFieldWasChanged(tableRecord);
  }


  /**
   * {@inheritDoc}
   */
  public Object[] getDependencies(RPTTableElementSpec tableSpec)
  {
    RPTTargetingEventSourceDependency[] dependencies = getTargetingEventSourceDependencies();
    // The check uses reference identity: only the ALL_TARGETING_SOURCE_DEPENDENCIES sentinel maps
    // to all field dependencies.
    if (dependencies != ALL_TARGETING_SOURCE_DEPENDENCIES)
    {
      // collect the subscription field identifiers of all dependencies and use them as dependencies
      Set<Object> fieldIdentifiers = new HashSet<Object>();
      // The set removes subscription field identifiers that appear in more than one dependency;
      // the array order is not defined.
      for (RPTTargetingEventSourceDependency dependency : dependencies)
      {
        Collections.addAll(fieldIdentifiers, dependency.getSubscriptionFieldIdentifiers());
      }
      return fieldIdentifiers.toArray();
    }
    return ALL_FIELD_DEPENDENCIES;
  }
}
