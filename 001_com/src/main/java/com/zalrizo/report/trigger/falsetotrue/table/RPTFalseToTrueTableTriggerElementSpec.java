/*
 * Table spec that adds no fields to RPTFalseToTrueExprTriggerElementSpec; the table converter and
 * element creator test for this class and cast to it.
 */
package com.zalrizo.report.trigger.falsetotrue.table;

import com.zalrizo.report.trigger.falsetotrue.RPTFalseToTrueExprTriggerElementSpec;

public class RPTFalseToTrueTableTriggerElementSpec extends RPTFalseToTrueExprTriggerElementSpec
{
    static final long serialVersionUID = -6595178535972444800L;

    public RPTFalseToTrueTableTriggerElementSpec(Object id, String matchExpr, String execExpr,
            String template, String matchingTemplate, String firingTemplate,
            Object metaDataId, Object [] outputFieldIds,
            int [] acceptedSourceActions)
    {
        super(id, matchExpr, execExpr, template, matchingTemplate, firingTemplate, metaDataId, outputFieldIds, acceptedSourceActions);
    }

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        // The copy is rebuilt from the inherited fields so that it keeps this subclass. The arrays
        // are passed to the constructor as references.
        return new RPTFalseToTrueTableTriggerElementSpec(
                triggerId_,
                matchingExpr_,
                firingExpr_,
                triggerOutputTemplate_,
                matchedEntityOutputTemplate_,
                firingInfoOutputTemplate_,
                metaDataId_, 
                outputFieldIds_, 
                acceptedSourceActions_);
    }

}
