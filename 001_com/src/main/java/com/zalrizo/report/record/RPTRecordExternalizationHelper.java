package com.zalrizo.report.record;

public class RPTRecordExternalizationHelper {

	private IRPTRecordContext limitedRecordContext;
	/** The cached field indices */
	private int[] cachedLimitedFieldIndices;
	
	/**
	 * Ctor
	 * @param context the full report schema
	 * @param limitedRecordContext the schema limited to the remote client
	 */
	public RPTRecordExternalizationHelper(IRPTRecordContext context, IRPTRecordContext limitedRecordContext) {
		this.limitedRecordContext = limitedRecordContext;
		
		// One slot per field of the full schema, numeric and string together, so valid indices run
		// from 0 to count - 1.
		int count = context.getNumericFieldCount()
		          + context.getStringFieldCount();
		
		this.cachedLimitedFieldIndices = new int[count];
		for(int i = 0; i < count; i++) {
			// Stores the field's index in the limited schema. Fields absent from the limited
			// schema keep whatever getFieldIndex returns for unknown ids.
			this.cachedLimitedFieldIndices[i] = limitedRecordContext.getFieldIndex(context.getFieldIdentifierAt(i));
		}
	}
	
	/**
	 * @param index
	 * @return cached limited index
	 */
	public int getCachedLimitedFieldIndex(int index) {
		// The index is in the full schema; out-of-range values throw
		// ArrayIndexOutOfBoundsException.
		return this.cachedLimitedFieldIndices[index];
	}
	
	/**
	 * @return client's record context 
	 */
	public IRPTRecordContext getLimitedRecordContext() {
		return this.limitedRecordContext;
	}
}
