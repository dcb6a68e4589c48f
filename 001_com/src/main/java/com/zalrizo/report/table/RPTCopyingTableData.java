/*
 * Tracks which of the table's fields also exist in the context of the current source record.
 * Fields found there count as copied, and the rest are local and get calculated.
 * setSourceRecordContext switches the presence array and the targeted context helper to values
 * built once per context and cached in a weak identity map. A second cache keeps one targeting
 * field set per builder.
 */
package com.zalrizo.report.table;

import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.table.targetedtable.RPTTargetedTableData;
import com.zalrizo.report.targeting.IRPTTargetedField;
import com.zalrizo.report.targeting.IRPTTargetedReportRecordContext;
import com.zalrizo.report.targeting.RPTTargetedReportRecordContextHelper;
import com.zalrizo.report.targeting.RPTTargetingFieldSet;
import com.zalrizo.report.targeting.RPTTargetingFieldSetBuilder;
import com.zalrizo.util.map.WeakIdentityHashMap;

import java.util.HashMap;
import java.util.Map;

public class RPTCopyingTableData extends RPTTargetedTableData {
  private static final long serialVersionUID = 44069290394525797L;

    /**
     * After init this is all false, so every field is local until a context is set. After a switch
     * it is the same array that the cached SourceContextInfo holds.
     */
    private boolean[] presentInSource;
    private transient IRPTRecordContext sourceRecordContext;
    /**
     * Transient fields come back null after deserialization, and field initializers do not run
     * then, so setSourceRecordContext recreates this map when needed.
     */
    private transient Map<IRPTRecordContext, SourceContextInfo> sourceContextInfos = new WeakIdentityHashMap<IRPTRecordContext, SourceContextInfo>();
    private transient Map<RPTTargetingFieldSetBuilder, RPTTargetingFieldSet> fieldSets;

    public RPTCopyingTableData(RPTTableElementSpec spec) {
        super(spec);
    }

    protected void init(RPTTableElementSpec spec) {
        super.init(spec);
        presentInSource = new boolean[getFieldCount()];
    }

    /**
     * Sets source record context
     *
     * @param sourceRecordContext - context
     */
    protected void setSourceRecordContext(IRPTRecordContext sourceRecordContext) {
        // Contexts are compared by identity, both here and as map keys. Setting the same context
        // again does nothing.
        if (this.sourceRecordContext != sourceRecordContext) {
            this.sourceRecordContext = sourceRecordContext;
            if (sourceContextInfos == null) {
                sourceContextInfos = new WeakIdentityHashMap<IRPTRecordContext, SourceContextInfo>();
            }
            // The presence flags and the helper are computed only the first time a given context
            // instance is seen.
            SourceContextInfo contextInfo = sourceContextInfos.get(sourceRecordContext);
            if (contextInfo == null) {
                contextInfo = new SourceContextInfo(sourceRecordContext);
                sourceContextInfos.put(sourceRecordContext, contextInfo);
            }
            presentInSource = contextInfo.getIsPresentInSource();
            // Replaces the inherited helper so that targeted-field processing follows the presence
            // flags of the current context.
            targetedReportRecordContextHelper_ = contextInfo.getTargetedContextHelper();
        }
    }

    /**
     * @param index - field index
     * @return returns true if field is absent in source report
     */
    public boolean isFieldLocalAt(int index) {
        // A null array is read as "no source fields", so every field counts as local.
        if (presentInSource == null) return true;
        return !presentInSource[index]; // field should be calculated if it is local only
    }

    public RPTTargetingFieldSet createFieldSet(RPTTargetingFieldSetBuilder builder) {
        if (fieldSets == null) {
            fieldSets = new HashMap<RPTTargetingFieldSetBuilder, RPTTargetingFieldSet>();
        }
        // Each builder's createFieldSet runs once, and later calls with an equal builder return
        // the cached set.
        return fieldSets.computeIfAbsent(builder, RPTTargetingFieldSetBuilder::createFieldSet);
    }

    /**
     * Holds the presence flags and helper for one source context. They are derived from the
     * table's field identifiers at the time it is built.
     */
    private class SourceContextInfo {
        private boolean[] presentInSource;
        private RPTTargetedReportRecordContextHelper targetedContextHelper;

        public SourceContextInfo(IRPTRecordContext sourceRecordContext) {
            presentInSource = new boolean[RPTCopyingTableData.this.getFieldCount()];
            for (int i = 0; i < presentInSource.length; i++) {
                final Object fieldIdentifier = RPTCopyingTableData.this.getFieldIdentifierAt(i);
                // Example: table fields A, B, C against a source with A and C give [true, false,
                // true], so only B is local.
                presentInSource[i] = sourceRecordContext.getFieldIndex(fieldIdentifier) >= 0;
            }
            targetedContextHelper = new RPTTargetedReportRecordContextHelper(RPTCopyingTableData.this) {
                protected void processTargetedField(IRPTTargetedReportRecordContext context, int index, IRPTTargetedField field) {
                    // Targeted fields are processed only when they are absent from the source,
                    // because present fields are copied instead.
                    if (!SourceContextInfo.this.presentInSource[index]) {
                        super.processTargetedField(context, index, field);
                    }
                }
            };
        }

        public boolean[] getIsPresentInSource() {
            return presentInSource;
        }

        public RPTTargetedReportRecordContextHelper getTargetedContextHelper() {
            return targetedContextHelper;
        }
    }
}
