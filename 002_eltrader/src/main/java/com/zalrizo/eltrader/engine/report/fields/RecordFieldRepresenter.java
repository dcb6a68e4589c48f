package com.zalrizo.eltrader.engine.report.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.fields.IRPTTreeFieldMetaData;
import com.zalrizo.report.tree.fields.RPTTreeRecordValueField;

/**
 * Instances of this class are tree fields that represents value of
 * copied record field.
 */
public class RecordFieldRepresenter extends RPTTreeRecordValueField {

    public RecordFieldRepresenter(IRPTTreeFieldMetaData meta_) {
        super(meta_);
    }

    /**
     * The <code>RecordFieldRepresenter</code> can take
     * value from original record payload or from not-applied one.
     */
    public String getStringValue(RPTNode node_, RPTTreeElement element_, RPTEvent ev_) {
        // If the node has no record yet, the value is read from the event's new record, which is
        // not yet applied. This assumes ev_ is an RPTRecordEvent; any other event type throws a
        // ClassCastException.
        String result = null;
        if (this.getRecordFromNode(node_) == null) {
            IRPTRecord rec = ((RPTRecordEvent)ev_).getNewRecord();
            if (rec != null) {
                // The field index is resolved against this particular record, because the new
                // record may have a different layout.
                result = rec.getStringFieldValueAt(this.getFieldIndex(rec, this.getRecordFieldIdentifier()));
            }
        }
        else {
            result = super.getStringValue(node_, element_, ev_);
        }
        return result;
    }

    /**
     * The <code>RecordFieldRepresenter</code> can take
     * value from original record payload or from not-applied one.
     */
    public double getNumericValue(RPTNode node_, RPTTreeElement element_, RPTEvent ev_) {
        // NaN is returned when the node has no record and the event carries no new record either.
        double result = Double.NaN;
        if (this.getRecordFromNode(node_) == null) {
            IRPTRecord rec = ((RPTRecordEvent)ev_).getNewRecord();
            if (rec != null) {
                result = rec.getNumericFieldValueAt(this.getFieldIndex(rec, this.getRecordFieldIdentifier()));
            }
        }
        else {
            result = super.getNumericValue(node_, element_, ev_);
        }
        return result;
    }

    /**
     * Returns the calculation mode of this field, which
     * can take its value from a not-applied record.
     */
    public int getCalculationMode() {
        // Returns 1, the same mode as LocalAddr.
        return 1;
    }

}
