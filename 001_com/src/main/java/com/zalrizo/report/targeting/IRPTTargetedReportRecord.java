/*
 * Report record that holds a subscription identifier for each field position and can clear a
 * targeted field's value for a given report element.
 */
package com.zalrizo.report.targeting;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.record.IRPTRecord;

public interface IRPTTargetedReportRecord<ReportElement extends IRPTElement> extends IRPTRecord {
    
    void setSubscriptionId(int position, Object subscriptionId);
    
    Object getSubscriptionId(int position);

    /**
     * Cleans the targeted field's attached value. 
     */
    void cleanTargetedFieldValueAt(int position, ReportElement  target);
}
