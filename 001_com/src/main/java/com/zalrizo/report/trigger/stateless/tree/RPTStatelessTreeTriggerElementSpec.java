/*
 * Holds the tree trigger settings: the base expression and output settings kept by the parent
 * spec, plus a "matched" expression and a tree level identifier. The matched expression is
 * compiled lazily into a transient field, so a deserialized spec compiles it again on first use.
 * equals, hashCode and clone all take both extra fields into account.
 */
package com.zalrizo.report.trigger.stateless.tree;

import com.zalrizo.report.fields.RPTCompilableExpression;
import com.zalrizo.report.trigger.stateless.RPTStatelessExprTriggerElementSpec;
import com.zalrizo.report.trigger.util.tree.IRPTTreeTriggerSpec;

/**
 *
 * Stateless Condition Trigger Element Specification.
 * Returns true if Iteration Matched the Condition.
 *
 */
@SuppressWarnings({"RedundantIfStatement"})
public class RPTStatelessTreeTriggerElementSpec extends RPTStatelessExprTriggerElementSpec implements IRPTTreeTriggerSpec {
    private static final long serialVersionUID = 4818137937531989285L;
    private Object levelIdentifier;
    private String matchedExpression;
    // Transient, so it is not serialized and is null after deserialization until
    // getMatchedCondition rebuilds it.
    private transient RPTCompilableExpression compiledCondition2;


    public RPTStatelessTreeTriggerElementSpec(Object id, String expr, String outputTemplate,
                                String firingInfoTemplate, Object metadataId1,
                                Object[] outputFields, int[] accepted, String matchedExpr, Object levelIdentifier) {
        super(id, expr, outputTemplate, firingInfoTemplate, metadataId1, outputFields, accepted);
        this.matchedExpression = matchedExpr;
        this.levelIdentifier = levelIdentifier;
    }

    public int hashCode() {
        // A null field contributes 1234. For a parent hash h with both fields null, the result is
        // (h*31+1234)*31+1234.
        return ((super.hashCode() * 31 +
                (levelIdentifier != null ? levelIdentifier.hashCode() : 1234)) * 31
                + (matchedExpression != null ? matchedExpression.hashCode() : 1234));
    }

    public boolean equals(Object o) {
        // The extra fields are compared only after the parent fields match. A false from super is
        // returned unchanged.
        boolean result = super.equals(o);
        if (result) {
            RPTStatelessTreeTriggerElementSpec spec = (RPTStatelessTreeTriggerElementSpec) o;
            if (levelIdentifier != null ? !levelIdentifier.equals(spec.levelIdentifier) : spec.levelIdentifier != null) return false;
            if (matchedExpression != null ? !matchedExpression.equals(spec.matchedExpression) : spec.matchedExpression != null) return false;
        }
        return result;
    }

    public RPTCompilableExpression getMatchedCondition() {
        // The first call compiles through createCondition and caches the result. Every later call
        // returns that same object, since matchedExpression has no setter.
        if (compiledCondition2 == null) {
            compiledCondition2 = createCondition(matchedExpression);
        }
        return compiledCondition2;
    }

    public Object getLevelIdentifier() {
        return levelIdentifier;
    }

    public String getMatchedExpression() {
        return matchedExpression;
    }

    public Object clone() {
        // Builds a new spec from the same field values; the compiled condition is not carried
        // over, so the copy compiles its own on first use.
        return new RPTStatelessTreeTriggerElementSpec(triggerId_, expression_, triggerOutputTemplate_,
                firingInfoOutputTemplate_, metaDataId_, outputFieldIds_, acceptedSourceActions_,
                matchedExpression, levelIdentifier);
    }

	public String getShortDescription() {
        // The separator is added only when both expressions are non-empty. For example, matched
        // "a>1" with expression "b" gives "a>1; b", and matched "a>1" with an empty expression
        // gives "a>1".
        boolean extended = expression_ != null && expression_.length() > 0
                && matchedExpression != null && matchedExpression.length() > 0;
        return matchedExpression + (extended ? "; " : "") + expression_;
	}
}
