/*
 * Report table field that resolves its record field identifier to a market data field index once,
 * at construction, and then returns that fixed index for every record and context object.
 */
package com.zalrizo.marketdata.report;

import com.zalrizo.marketdata.MDUtilityFunctions;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.table.fields.IRPTTableFieldMetaData;
import com.zalrizo.report.table.fields.RPTTableRecordValueField;
import com.zalrizo.util.GlobalSystem;

public class MDTableRecordValueField extends RPTTableRecordValueField
{

  public MDTableRecordValueField(IRPTTableFieldMetaData fieldMetaData)
  {
    super(fieldMetaData);

    try
    {
      fieldIndex_ = MDUtilityFunctions.getRecordContext().getFieldIndex(getRecordFieldIdentifier());
    }
    catch(RDException e)
    {
      fieldIndex_ = -1;
      GlobalSystem.getLogFacility().error().write(e);
    }

    // A failed lookup is logged and mapped to -1, so both a failure and a negative index end in
    // IllegalStateException and no instance exists without a valid index.
    if(fieldIndex_ < 0)
      throw new IllegalStateException(getRecordFieldIdentifier() +
                                      " does not have a corresponding market data field tag");
  }

  final protected int getFieldIndex(IRPTRecord contextRecord, Object contextObject)
  {
    return fieldIndex_;
  }

  private int fieldIndex_;
}
