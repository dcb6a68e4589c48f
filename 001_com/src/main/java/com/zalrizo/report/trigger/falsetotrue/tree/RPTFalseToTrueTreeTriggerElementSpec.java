/*
 * Tree spec that extends the expression trigger spec with a level identifier, exposed through
 * IRPTTreeTriggerSpec. The identifier is folded into hashCode, equals and clone, so two specs that
 * differ only in level do not compare equal.
 */
package com.zalrizo.report.trigger.falsetotrue.tree;

import com.zalrizo.report.trigger.falsetotrue.RPTFalseToTrueExprTriggerElementSpec;
import com.zalrizo.report.trigger.util.tree.IRPTTreeTriggerSpec;

public class RPTFalseToTrueTreeTriggerElementSpec extends RPTFalseToTrueExprTriggerElementSpec 
    implements IRPTTreeTriggerSpec
{
    static final long serialVersionUID = -5196174622824579983L;
    /**
     * May be null; both equals and hashCode handle that case.
     */
    private Object levelIdentifier;

    public RPTFalseToTrueTreeTriggerElementSpec(
        Object id, String matchExpr, String execExpr, String template, 
        String matchingTemplate, String firingTemplate,
        Object metaDataId, Object [] outputFieldIds,
        int [] acceptedSourceActions, Object levelIdentifier)
    {
        super(id, matchExpr, execExpr, template, matchingTemplate, firingTemplate, metaDataId, outputFieldIds, acceptedSourceActions);
        this.levelIdentifier = levelIdentifier;
    }

    /**
     * @see com.zalrizo.report.trigger.util.tree.IRPTTreeTriggerSpec#getLevelIdentifier()
     */
    public Object getLevelIdentifier()
    {
        return levelIdentifier;
    }

    public int hashCode()
    {
        // For example, a superclass hash of 10 with a null level gives 10*31+1234 = 1544. The
        // constant 1234 is used for a null level so that it still affects the result, and the int
        // arithmetic wraps on overflow.
        return (super.hashCode() * 31 + 
            (levelIdentifier != null ? levelIdentifier.hashCode() : 1234));
    }
    
    public boolean equals(Object o)
    {
        boolean isEquals = super.equals(o);
        if (isEquals)
        {
            // This is reached only when super.equals returned true, and the cast then assumes o is
            // this spec type.
            RPTFalseToTrueTreeTriggerElementSpec spec =
                (RPTFalseToTrueTreeTriggerElementSpec)o;
            // Two null levels count as equal; null and non-null do not.
            isEquals =
                levelIdentifier != null ? 
                levelIdentifier.equals(spec.levelIdentifier) :
                spec.levelIdentifier == null;
        }
        return isEquals;
    }

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        // The level identifier is passed along with the inherited fields so that the copy keeps
        // its level.
        return new RPTFalseToTrueTreeTriggerElementSpec(
            triggerId_,
            matchingExpr_,
            firingExpr_,
            triggerOutputTemplate_,
            matchedEntityOutputTemplate_,
            firingInfoOutputTemplate_,
            metaDataId_, 
            outputFieldIds_, 
            acceptedSourceActions_,
            levelIdentifier);
    }
    
}
