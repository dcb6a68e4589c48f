package com.zalrizo.report.util.correction;

import com.zalrizo.report.RPTSpecCorrectionProblem;

import java.util.ArrayList;
import java.util.List;

/**
 * Special problem inherited class used into the correction decision tree structure.
 * A decision is fatal if it or any of its descendants is marked fatal.
 */
public class RPTSpecCorrectionDecision extends RPTSpecCorrectionProblem
{
    /**
     * Parent link; a non-null parent receives this node as a child during construction.
     */
    RPTSpecCorrectionDecision parent_;
    ArrayList children_;
    boolean fatal_;
    
    public RPTSpecCorrectionDecision()
    {
        this("", "", null, false);
    }
    
    public RPTSpecCorrectionDecision(Object desc, Object solution, RPTSpecCorrectionDecision parent, boolean isFatal)
    {
        super(desc, solution);
        parent_ = parent;
        fatal_ = isFatal;
        children_ = new ArrayList();
        if (parent_ != null)
            parent_.children_.add(this);
    }

    /**
     * @param fatalOnly if true only fatal causes are targeted to caller
     * @return array of causes as leaf problems subtree including upper level internal ones
     */
    public RPTSpecCorrectionProblem[] toArray(boolean fatalOnly)
    {
        // A fatal tree with fatalOnly set collapses into one problem whose description is the
        // array of fatal descriptions and whose solution is empty.
        ArrayList causes = new ArrayList();
        if (isFatal() && fatalOnly)
        {
            collectFatalDescriptions(causes);
            return new RPTSpecCorrectionProblem[]{ new RPTSpecCorrectionProblem(causes.toArray(), "") };
        }
        else
        {
            collectProblems(causes);
            return (RPTSpecCorrectionProblem[])causes.toArray(new RPTSpecCorrectionProblem[causes.size()]);
        }
    }
    
    /**
     * Fatal if this node is flagged or any descendant is, checked recursively on every call.
     */
    public boolean isFatal()
    {
        if (fatal_)
            return true;
        else
        {
            // try to refine by tree check
            for (int i = 0; i < children_.size(); i++)
                if (((RPTSpecCorrectionDecision)children_.get(i)).isFatal())
                    return true;
        }
        return false;
    }
    
    private void collectProblems(List causes)
    {
        // Nodes with blank descriptions are skipped, but their children are still visited.
        if (!description_.trim().isEmpty())
            causes.add(new RPTSpecCorrectionProblem(description_, solution_));
        for (int i = 0; i < children_.size(); i++)
        {
            RPTSpecCorrectionDecision p = ((RPTSpecCorrectionDecision)children_.get(i));
            p.collectProblems(causes);
        }
    }
    
    /**
     * Walks depth first, descending only into fatal children, and keeps the non-blank descriptions
     * in pre-order.
     */
    private void collectFatalDescriptions(List causes)
    {
        if (description_.trim().length() > 0)
            causes.add(description_);
        for (int i = 0; i < children_.size(); i++)
        {
            RPTSpecCorrectionDecision p = ((RPTSpecCorrectionDecision)children_.get(i));
            if (p.isFatal())
                p.collectFatalDescriptions(causes);
        }
    }
}
