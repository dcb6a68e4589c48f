package com.zalrizo.report.table.targetedtable;

import com.zalrizo.recorddata.report.RDTargetedTableField;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;

/**
 * Targeted table field which takes its value from a single data source.
 */
public class RPTSingleSourceTargetedTableField extends RDTargetedTableField implements IRPTStatefulField
{

  /**
   * The value -2 means not yet computed. It is distinct from -1, which a failed lookup can return,
   * so a missing field is cached too.
   */
  private int cachedFieldIndex;
  private int subscriptionFieldIndex;
  private int identifierFieldIndex;

  /**
   * Constructor
   *
   * @param tableFieldMetaData Metadata for this field
   */
  public RPTSingleSourceTargetedTableField(IRPTTableFieldMetaData tableFieldMetaData)
  {
    super(tableFieldMetaData);
    // Reset sets the -2 sentinels before first use.
    reset();
  }

  /**
   * Configures filed with metadata and returns the record field index
   *
   * @param tag      RECORD tag for this field source.
   * @param fieldCtx Parent record context
   * @return Record field index
   */
  protected int getFieldIndex(IRPTRecord tag, Object fieldCtx)
  {
    if (cachedFieldIndex == -2)
    {
            cachedFieldIndex = super.getFieldIndex(tag, fieldCtx);
    }
    return cachedFieldIndex;

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public double getNumericValueBasedOnRecordFromDataSource(String svcName, IRPTRecord tag, IRPTTableRecord tableRecord, RPTAbstractTableElement tableElement)
  {
    initFieldIndexes(tableRecord);
    // When the tag's subscription differs from the row's subscription value, the row's current
    // value is returned unchanged instead of data from a stale source.
    return isSubscriptionDifferent(tag, tableRecord) ?
            tableRecord.getNumericFieldValueAt(identifierFieldIndex)
            : super.getNumericValueBasedOnRecordFromDataSource(svcName, tag, tableRecord, tableElement);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStringValueBasedOnRecordFromDataSource(String svcName, IRPTRecord tag, IRPTTableRecord tableRecord, RPTAbstractTableElement tableElement)
  {
    initFieldIndexes(tableRecord);
    return isSubscriptionDifferent(tag, tableRecord) ?
            tableRecord.getStringFieldValueAt(identifierFieldIndex)
            : super.getStringValueBasedOnRecordFromDataSource(svcName, tag, tableRecord, tableElement);
  }

  /**
   * {@inheritDoc}
   */
  public Object clone()
  {
    RPTSingleSourceTargetedTableField clone = (RPTSingleSourceTargetedTableField) super.clone();
    // The clone resets its cached indexes, so it looks them up again against its own record
    // context.
    clone.reset();
    return clone;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {
    super.reset();
    cachedFieldIndex = -2;
    identifierFieldIndex = -2;
    subscriptionFieldIndex = -2;
  }

  /**
   * Lazy initialization of field indices: must be called before creating resulting string value
   *
   * @param tableRecord table records.
   */
  private void initFieldIndexes(IRPTRecord tableRecord)
  {
    if (subscriptionFieldIndex == -2 && tableRecord != null)
    {
      identifierFieldIndex = tableRecord.getRecordContext().getFieldIndex(getIdentifier());
      // Only the first targeting dependency is used, and only if it has exactly one subscription
      // field.
      Object[] dependencies = getFieldMetaData().getTargetingSourceDependencies()[0].getSubscriptionFieldIdentifiers();

      // If there are several subscription fields, subscriptionFieldIndex stays -2 and the
      // subscription check is always false. The lookup is then retried on every call.
      if (dependencies.length == 1)
            {
                subscriptionFieldIndex = tableRecord.getRecordContext().getFieldIndex(dependencies[0]);
            }
    }
  }

  /**
   * Checks that getting subscription is different from id of record.
   *
   * @param tag      record.
   * @param tableRecord ijnput table record.
   * @return true - if record id and subscription are _NOT_ equals.
   */
  private boolean isSubscriptionDifferent(IRPTRecord tag, IRPTTableRecord tableRecord)
  {
    //FIXME: have to do some more intelligent feching of record id from record context.
    return (subscriptionFieldIndex != -2 && tag != null &&
            !tag.getIdentifier().equals(tableRecord.getRecordContext().
                    isFieldNumericAt(subscriptionFieldIndex) ?
                    String.valueOf(tableRecord.getNumericFieldValueAt(subscriptionFieldIndex)) :
                    tableRecord.getStringFieldValueAt(subscriptionFieldIndex)));
  }

}
