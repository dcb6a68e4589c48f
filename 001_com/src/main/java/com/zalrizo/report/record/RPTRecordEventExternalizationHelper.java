package com.zalrizo.report.record;

import com.zalrizo.report.RPTEventExternalizationHelper;

/**
 *
 * An implementation of {@code RPTEventExternalizationHelper} that wraps a 
 * {@code RPTRecordExternalizationHelper}
 * 
 */
public class RPTRecordEventExternalizationHelper extends RPTEventExternalizationHelper {
	
    RPTRecordExternalizationHelper recordHelper_;

	/**
	 * Ctor
	 * 
	 * @param context the full event context
	 * @param clientInterest the context gotten by intersecting the full schema 
	 * with the client's interest schema
	 * @see RPTRecordEventContext#createEventExternalizationHelper(com.zalrizo.report.IRPTEventContext)
	 */
	public RPTRecordEventExternalizationHelper(RPTRecordEventContext context,
											   RPTRecordEventContext clientInterest) {
		// The base helper is given the intersected context, while the record helper also gets the
		// full context to translate indices from it.
		super(clientInterest);
		this.recordHelper_ = new RPTRecordExternalizationHelper(context.getRecordContext(),
				                                                clientInterest.getRecordContext());
	}
	
	/**
	 * @return the wrapped {@code RPTRecordExternalizationHelper}
	 */
	public RPTRecordExternalizationHelper getRecordExternalizationHelper() {
		return recordHelper_;
	}
}
