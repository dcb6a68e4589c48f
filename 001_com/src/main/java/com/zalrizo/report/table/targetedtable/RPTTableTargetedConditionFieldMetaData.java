package com.zalrizo.report.table.targetedtable;

import com.zalrizo.report.table.fields.RPTTableExprFieldMetaData;
import com.zalrizo.report.targeting.ITargetedUnsubscribeCondition;

public class RPTTableTargetedConditionFieldMetaData extends RPTTableExprFieldMetaData implements
        ITargetedUnsubscribeCondition
{
  private String dataSourceName;
  private String subscriptionField;
  /**
   * Defaults to true when the setter is never called.
   */
  private boolean clearOnUnsubscribe = true;

  /**
   * Public constructor. Creates blank metadata to be populated with values.
   */
  public RPTTableTargetedConditionFieldMetaData()
  {
  }

  /**
   * Public constructor. Creates metadata with ID. The ID should be a non-null, unique reference to the metadata.
   *
   * @param id Metadata identifier.
   */
  public RPTTableTargetedConditionFieldMetaData(Object id)
  {
    super(id);
  }

  /**
   * Set service name of this field data source
   *
   * @param serviceName new service name
   */
    public void setDataSourceName(String serviceName)
    {
        this.dataSourceName = serviceName;
    }

  /**
   * Return service name of this field data source
   */
  public String getDataSourceName()
  {
      return dataSourceName;
  }

  /**
   * {@inheritDoc}
   */
  public String getSubscriptionField()
  {
    return subscriptionField;
  }

  /**
   * Set name of the subscription field, which listener will use
   *
   * @param subscriptionField name.
   */
  public void setSubscriptionField(String subscriptionField)
  {
    this.subscriptionField = subscriptionField;
  }

  /**
   * {@inheritDoc}
   */
  public boolean getClearOnUnsubscribe()
  {
    return clearOnUnsubscribe;
  }
/**
   * Set flag to clear on unsubscribe
   *
   * @param flag true - if need to clear on unsubscribe.
   */
  public void setClearOnUnsubscribe(String flag)
  {
    // Any text other than a case-insensitive "true", including null, sets this to false.
    clearOnUnsubscribe = Boolean.parseBoolean(flag);
  }
}
