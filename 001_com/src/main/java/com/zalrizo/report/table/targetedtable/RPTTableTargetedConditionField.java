/*
 * Expression table field that also exposes targeted unsubscribe-condition settings: the data
 * source name, the subscription field and the clear-on-unsubscribe flag, each read from its
 * RPTTableTargetedConditionFieldMetaData. The constructor rejects any other metadata type, so the
 * getters can rely on getFieldMetaData returning that class.
 */
package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;
import com.zalrizo.report.table.fields.RPTTableExprField;
import com.zalrizo.report.targeting.IRPTTargetedConditionField;

public class RPTTableTargetedConditionField extends RPTTableExprField<RPTTableTargetedConditionFieldMetaData>
        implements IRPTTargetedConditionField {


    /**
     * Constructor
     *
     * @param tableFieldMetaData Field metadata
     * @throws Exception if any error occurs during schema configuration.
     */
    public RPTTableTargetedConditionField(IRPTTableFieldMetaData tableFieldMetaData) throws Exception {
        super(tableFieldMetaData);
        // The check runs after the super constructor has taken the metadata; metadata of the wrong
        // type ends construction with IllegalArgumentException.
        if (!(tableFieldMetaData instanceof RPTTableTargetedConditionFieldMetaData)) {
          throw new IllegalArgumentException("wrong metadata for the targeted field, " +
                  "should be " + RPTTableTargetedConditionFieldMetaData.class.getName());
        }
    }

  /**
   * {@inheritDoc}
   */
  public String getDataSourceName()
  {
    return getFieldMetaData().getDataSourceName();
  }

  /**
   * {@inheritDoc}
   */
  public String getSubscriptionField()
  {
    return  getFieldMetaData().getSubscriptionField();
  }

  /**
   * {@inheritDoc}
   */
  public boolean getClearOnUnsubscribe()
  {
    return getFieldMetaData().getClearOnUnsubscribe();
  }
}
