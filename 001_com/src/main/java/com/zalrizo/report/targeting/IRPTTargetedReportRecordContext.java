/*
 * Record context giving field access and change flags by position plus a helper; by default
 * createFieldSet simply delegates to the builder, and implementations may override it.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.fields.IRPTField;
import com.zalrizo.report.record.IRPTRecordContext;

public interface IRPTTargetedReportRecordContext<Field extends IRPTField> extends IRPTRecordContext {

    Field getFieldAt(int position);

    boolean isFieldChangedAt(int position);

    RPTTargetedReportRecordContextHelper getTargetedReportRecordContextHelper();

    default RPTTargetingFieldSet createFieldSet(RPTTargetingFieldSetBuilder builder) {
        return builder.createFieldSet();
    }
}
