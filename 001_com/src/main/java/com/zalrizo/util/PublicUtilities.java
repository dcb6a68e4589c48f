/*
 * Copies changed field values from a record update into a mutable record and reports whether any
 * value actually changed. Both public entry points check argument types, turn null or unsupported
 * types into IllegalArgumentException, and delegate to applyUpdateFields. Fields are matched by
 * index when both sides share one record context object, otherwise by field identifier, and update
 * fields missing from the target are skipped.
 */
package com.zalrizo.util;

import com.zalrizo.report.record.IRPTMutableRecord;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;

import javax.annotation.Nonnull;

public class PublicUtilities
{
	public static boolean applyUpdateToRecord(@Nonnull final IRecord updatedRecord,@Nonnull final IRecordUpdate update)
		throws	IllegalArgumentException
	{
		final boolean updated;
		// instanceof is false for null, so null arguments also reach the else branch, which
		// reports the first failing check.
		if(	(updatedRecord instanceof IRPTMutableRecord)&&
			(update instanceof IRPTRecordUpdate)	)
			updated=applyUpdateFields(	(IRPTMutableRecord)updatedRecord,
										(IRPTRecordUpdate)update );
		else
		{
			if(null==updatedRecord)
				throw new IllegalArgumentException("Cannot apply update to null.");
			else if(null==update)
				throw new IllegalArgumentException("Cannot apply null update to record.");
			else if(!(updatedRecord instanceof IRPTMutableRecord))
				throw new IllegalArgumentException(
					"Can only apply update to the "+IRPTMutableRecord.class+" instances."+
					" The record is of "+updatedRecord.getClass()+" class.");
			else if(!(update instanceof IRPTRecordUpdate))
				throw new IllegalArgumentException(
					"Can only apply update of "+IRPTRecordUpdate.class+" instances."+
					" The update is of "+update.getClass()+" class.");
			else
				updated=false;
		}
		return updated;
	}
	
	public static boolean applyUpdateToRecord(@Nonnull final IRPTRecord updatedRecord,@Nonnull final IRPTRecordUpdate update)
		throws	IllegalArgumentException
	{
		final boolean updated;
		if(updatedRecord instanceof IRPTMutableRecord)
			updated=applyUpdateFields(	(IRPTMutableRecord)updatedRecord,
										update );
		else
		{
			if(null==updatedRecord)
				throw new IllegalArgumentException("Cannot apply update to null.");
			else
				throw new IllegalArgumentException(
					"Can only apply update to the "+IRPTMutableRecord.class+" instances."+
					" The record is of "+updatedRecord.getClass()+" class.");
		}
		return updated;
	}

	private static boolean applyUpdateFields(	final @Nonnull IRPTMutableRecord updatedRecord,
												final @Nonnull IRPTRecordUpdate update	)
	{
		// Enumerate the changed numeric and string fields.
		final boolean updated;
		// Numeric and string entries share one index range. For example, 2 numeric plus 1 string
		// update give entries 0 to 2, and each entry is asked whether it is numeric.
		final int updatedFieldCount =	update.getUpdatedNumericFieldCount()+
										update.getUpdatedStringFieldCount();
		boolean localUpdated = false;
		final IRPTRecordContext targetRecordCtxt=updatedRecord.getRecordContext();
		final IRPTRecordContext updateRecordCtxt=update.getRecordContext();
		for(int iNum=0;iNum<updatedFieldCount;++iNum)//Check all fields
		{
			// Contexts are compared by reference. When they differ, the update's field index
			// becomes an identifier that is looked up in the target, so the two field orders may
			// differ.
			final int iupdatedFieldIdx=	updateRecordCtxt!=targetRecordCtxt?
										targetRecordCtxt.getFieldIndex(
											updateRecordCtxt.getFieldIdentifierAt(update.getUpdatedFieldIndexInRecord(iNum))):
										update.getUpdatedFieldIndexInRecord(iNum);
			// A negative index means the target has no such field, so that entry is ignored.
			if(iupdatedFieldIdx<0)
				continue;
			else if(update.isUpdatedFieldNumericAt(iNum))
			{
				double updateValue=update.getUpdatedNumericFieldValueAt(iNum);
				// Comparing bit patterns treats NaN as equal to NaN and 0.0 as different from
				// -0.0, so only a real bit change sets the field and marks the record updated.
				if(	Double.doubleToLongBits(updateValue)!=
					Double.doubleToLongBits(updatedRecord.getNumericFieldValueAt(iupdatedFieldIdx))	)
				{
					localUpdated=true;
					updatedRecord.setNumericFieldValueAt(	updateValue,
															iupdatedFieldIdx	);
				}
			}
			else
			{
				String ssupdateValue=update.getUpdatedStringFieldValueAt(iNum);
				if(!UtilityFunctions.eq(ssupdateValue,updatedRecord.getStringFieldValueAt(iupdatedFieldIdx)))
				{
					localUpdated=true;
					updatedRecord.setStringFieldValueAt(	ssupdateValue,
															iupdatedFieldIdx		);
				}
			}
		}
		updated=localUpdated;
		return updated;
	}

}
