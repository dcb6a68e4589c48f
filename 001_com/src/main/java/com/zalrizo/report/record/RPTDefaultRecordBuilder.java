/*
 * Supplies the base builder with RPTDefaultRecord instances over its context, each created with an
 * empty-string identifier.
 */
package com.zalrizo.report.record;

public final class RPTDefaultRecordBuilder extends RPTRecordBuilder<RPTDefaultRecord, IRPTRecordContext> {

	public RPTDefaultRecordBuilder(IRPTRecordContext context) {
		super(context);
	}

	@Override
	protected RPTDefaultRecord createRecord(IRPTRecordContext context) {
		return new RPTDefaultRecord("", context);
	}
	
}
