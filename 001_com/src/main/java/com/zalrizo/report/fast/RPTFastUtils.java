/*
 * Formats report records and record updates as log text, and builds the manager:report adapter
 * names used in presence checks.
 */
package com.zalrizo.report.fast;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.util.RPTUtilityFunctions;

import javax.annotation.Nonnull;

public final class RPTFastUtils
{

   public static final String recordToString(IRPTRecord record)
   {
      return RPTUtilityFunctions.recordToString(record);
   }

   /**
    * Walks the update's changed fields in update order: position i maps to a record field index,
    * whose key comes from the record context, giving ", [i-index]key=value". An update with id 7
    * changing record fields 2 and 5 yields "id=7, [0-2]key=value, [1-5]key=value". The numeric and
    * string counts are summed, and isUpdatedFieldNumericAt picks the getter for each position.
    */
   public static final String recordUpdateToString(@Nonnull IRPTRecordUpdate recordUpdate)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("id=").append(recordUpdate.getIdentifier());

      IRPTRecordContext context = recordUpdate.getRecordContext();
      int fieldCount = recordUpdate.getUpdatedNumericFieldCount() + recordUpdate.getUpdatedStringFieldCount();
      for (int i = 0; i < fieldCount; i++)
      {
         int index = recordUpdate.getUpdatedFieldIndexInRecord(i);
         Object fieldKey = context.getFieldIdentifierAt(index);

         sb.append(", [").append(i).append('-').append(index).append("]"); 
         sb.append(fieldKey).append('=');

         if (recordUpdate.isUpdatedFieldNumericAt(i))
         {
            sb.append(recordUpdate.getUpdatedNumericFieldValueAt(i));
         }
         else
         {
            sb.append(recordUpdate.getUpdatedStringFieldValueAt(i));
         }
      }

      return sb.toString();
   }

   /**
    * A String plus a char concatenates, so ("BogusMgr", "BogusRpt") gives "BogusMgr:BogusRpt"; a
    * null argument appears as the text null.
    */
   public static final String createReportAdapterName(String rptManagerIdentifier, String rptIdentifier)
   {
      return rptManagerIdentifier + ':' + rptIdentifier;
   }
}
