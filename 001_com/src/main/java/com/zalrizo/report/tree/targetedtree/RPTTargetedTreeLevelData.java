/*
 * Tree level data that also records field-change marks in a targeted record context helper.
 * setFieldChangedAt and markAllFieldsNonChanged forward to the helper as well as to the base
 * class. This lets the targeted interceptor ask, through getTargetedReportRecordContextHelper,
 * whether any subscription field changed.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.targeting.IRPTTargetedReportRecordContext;
import com.zalrizo.report.targeting.RPTTargetedReportRecordContextHelper;
import com.zalrizo.report.tree.IRPTTreeField;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeLevelData;

public class RPTTargetedTreeLevelData extends RPTTreeLevelData implements
        IRPTTargetedReportRecordContext<IRPTTreeField>
{
    /**
     * Fixes the serialized form's version for this level data.
     */
    private static final long serialVersionUID = 3436032821338026322L;

    /**
     * Transient, so after deserialization it is null; setFieldChangedAt and
     * markAllFieldsNonChanged check for that.
     */
    private transient RPTTargetedReportRecordContextHelper targetedReportRecordContextHelper
        = createTargetedReportRecordContextHelper();

    public RPTTargetedTreeLevelData(RPTTreeElementSpec treeElementSpec, int level,
                                    RPTTreeLevelData owner)
    {
        super(treeElementSpec, level, owner);
    }

    /**
     * Called from the field initializer, which runs only after the superclass constructor returns.
     * Subclasses can override it to supply another helper.
     */
    protected RPTTargetedReportRecordContextHelper createTargetedReportRecordContextHelper()
    {
        return new RPTTargetedReportRecordContextHelper(this);
    }

    public RPTTargetedReportRecordContextHelper getTargetedReportRecordContextHelper()
    {
        // May return null after deserialization.
        return targetedReportRecordContextHelper;
    }

    protected void initialize(RPTTreeElementSpec treeElementSpec, int level, RPTTreeLevelData lowerLevelData)
    {
        super.initialize(treeElementSpec, level, lowerLevelData);
    }

    /**
     * The null check also covers calls made while the superclass constructor is still running,
     * before the helper exists.
     */
    public void setFieldChangedAt(int fieldIndex)
    {
        if (this.targetedReportRecordContextHelper != null)
        {
            // The helper is marked before the base class.
            this.targetedReportRecordContextHelper.setFieldChangedAt(fieldIndex);
        }
        super.setFieldChangedAt(fieldIndex);
    }

    public void markAllFieldsNonChanged()
    {
        // The base marks are cleared first, then the helper's.
        super.markAllFieldsNonChanged();
        if (this.targetedReportRecordContextHelper != null)
        {
            this.targetedReportRecordContextHelper.markAllFieldsNonChanged();
        }
    }
}
