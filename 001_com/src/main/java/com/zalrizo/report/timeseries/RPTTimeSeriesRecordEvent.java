/*
 * Carries a record change event whose value is a time-series record, adding an adjusting flag to
 * what RPTRecordEvent holds. The externalized form holds the action and the flag, then a marker
 * saying whether the value is an RPTTimeSeriesRecord. After the marker comes either that record's
 * own serialized form or a flattened field list. readExternal mirrors writeExternal read for read
 * and rebuilds a flattened list into a new RPTTimeSeriesRecord. Setting an event context points a
 * time-series value at the context's record context before the base class stores the event
 * context.
 */
package com.zalrizo.report.timeseries;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.record.RPTRecordEventContext;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class RPTTimeSeriesRecordEvent extends RPTRecordEvent
{
  static final long serialVersionUID = 3678178315633790077L;
  
  /**
   * Exposed only through isAdjusting and carried through externalization.
   */
  private boolean adjusting;
  

  public RPTTimeSeriesRecordEvent()
  {}

  public RPTTimeSeriesRecordEvent(Object src,
                                  IRPTEventContext context,
                                  int action,
                                  IRPTTimeSeriesRecord value,
                                  boolean validateOnly)
  {
    this(src, context, action, value, validateOnly, false);
  }

  public RPTTimeSeriesRecordEvent(Object src,
                                  IRPTEventContext context,
                                  int action,
                                  IRPTTimeSeriesRecord value,
                                  boolean validateOnly,
                                  boolean adjusting)
  {
    super(src, context, action, value, validateOnly);
    this.adjusting = adjusting;
  }

  public void setEventContext(IRPTEventContext context)
  {
    // The cast below expects the event context to hold an RPTTimeSeriesRecordContext whenever the
    // value is an RPTTimeSeriesRecord; any other record context type throws ClassCastException.
    if (context instanceof RPTRecordEventContext && value_ instanceof RPTTimeSeriesRecord)
    {
      RPTRecordEventContext recordContext = (RPTRecordEventContext)context;
      ((RPTTimeSeriesRecord)value_).context_ = (RPTTimeSeriesRecordContext)recordContext.getRecordContext();
    }
    super.setEventContext(context);     
  }
  
  public boolean isAdjusting()
  {
    return adjusting;
  }
  
  public void writeExternal(ObjectOutput out)
  throws IOException
  {
    // The action, counts and slot indexes go out through writeShort, so they come back unchanged
    // from readShort only within the short range.
    out.writeShort(action_);
    out.writeBoolean(adjusting);
    // readExternal reads this marker to choose which of the two encodings follows.
    boolean isTimeSeriesRecord = value_ instanceof RPTTimeSeriesRecord;
    out.writeBoolean(isTimeSeriesRecord);
    if (isTimeSeriesRecord)
    {
      ((RPTTimeSeriesRecord)value_).writeExternal(out);
    }
    else if (getNewRecord() != null)
    {
      // The fallback encoding for other record types writes the identifier and the numeric and
      // string counts. Then, for each field, it writes a numeric flag, the field's slot in the
      // matching value array, and the value. It requires the record's context to be an
      // RPTTimeSeriesRecordContext.
      IRPTRecord nr = getNewRecord();
      out.writeObject(nr.getIdentifier());
      RPTTimeSeriesRecordContext recordContext = (RPTTimeSeriesRecordContext)nr.getRecordContext();
      int numericFieldCount = recordContext.getNumericFieldCount();
      int stringFieldCount = recordContext.getStringFieldCount();
      
      out.writeShort(numericFieldCount);
      out.writeShort(stringFieldCount);

      int fieldCount = numericFieldCount + stringFieldCount;
      
      for (int i = 0;
           i < fieldCount;
           i++)
      {
        if (recordContext.isFieldNumericAt(i) == true)
        {
          out.writeBoolean(true);
          out.writeShort(recordContext.getNumericFieldValueIndexAt(i));
          out.writeDouble(nr.getNumericFieldValueAt(i));
        }
        else
        {
          out.writeBoolean(false);
          out.writeShort(recordContext.getStringFieldValueIndexAt(i));
          UtilityFunctions.writeString(out, nr.getStringFieldValueAt(i));
        }
      }

    }
  }

  public void readExternal(ObjectInput in,
                           StringBuilder sb)
  throws IOException, ClassNotFoundException
  {
    // The source is not part of the stream, so an event read back has none.
    setSource(null);
    action_ = in.readShort();
    this.adjusting = in.readBoolean();
    
    if (in.readBoolean())
    {
      RPTTimeSeriesRecord rec = new RPTTimeSeriesRecord();
      // sb is passed unchanged to the record reader, as it is to the string reader below.
      rec.readExternal(in, sb);
      value_ = rec;
    }
    else
    {
      Object recordIdentifier = in.readObject();
      short numericFieldCount = in.readShort();
      short stringFieldCount = in.readShort();

      // Both arrays are sized from the stream's counts and filled by each field's stored slot, not
      // by field order. Each value therefore lands where the writer's context placed it.
      double[] numericValues = new double[numericFieldCount];
      String[] stringValues = new String[stringFieldCount];

      int fieldCount = numericFieldCount + stringFieldCount;
      for (int i = 0;
           i < fieldCount;
           i++)
      {
        boolean isNumeric = in.readBoolean();
        short index = in.readShort();
        if (isNumeric)
        {
          numericValues[index] = in.readDouble();
        }
        else
        {
          stringValues[index] = UtilityFunctions.readString(in, sb);
        }
      }

      RPTTimeSeriesRecord nr =
      new RPTTimeSeriesRecord(recordIdentifier,
                    numericValues,
                    stringValues);
      value_ = nr;
    }
    // This goes through the override above, which updates a time-series value's context only when
    // DUMMY_CONTEXT is an RPTRecordEventContext.
    setEventContext(DUMMY_CONTEXT);
  }
}
