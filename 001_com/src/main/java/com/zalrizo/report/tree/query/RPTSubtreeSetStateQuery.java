package com.zalrizo.report.tree.query;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.IRPTStateExtractor;
import com.zalrizo.report.IRPTStateExtractorHelper;
import com.zalrizo.report.RPTAbstractFilteringStateQuery;
import com.zalrizo.report.RPTEventFilterElement;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.tree.IRPTNodeUpdate;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.TreeNode;

import java.util.ArrayList;

/**
 * <P>Subtree set state query: its state is a set of subtrees, one tree event for each node
 * yielded by the node iterator creator, with the subtree below the node down to the last level.
 * It sets no event filter; subclasses may.</P>
 *
 */
public class RPTSubtreeSetStateQuery extends RPTAbstractFilteringStateQuery {
    static final long serialVersionUID = -2215406381538470394L;

    /**
     * Creator of the iterator over the roots of the subtrees
     */
    protected IRPTNodeIteratorCreator iteratorCreator_;
    /**
     * Level, nodes of which are the deepest nodes in the subtrees; null for whole subtrees
     */
    protected Object lastLevelId_;

    /**
     * @param iteratorCreator creator of the iterator over the roots of the subtrees
     * @param lastLevelId level, nodes of which are the deepest nodes in the subtrees
     */
    public RPTSubtreeSetStateQuery(IRPTNodeIteratorCreator iteratorCreator, Object lastLevelId) {
        super(true);
        if (iteratorCreator == null)
            throw new IllegalArgumentException("Iterator creator cannot be null");
        // A null lastLevelId is allowed and means whole subtrees.
        this.iteratorCreator_ = iteratorCreator;
        this.lastLevelId_ = lastLevelId;
    }

    public IRPTNodeIterator getNodeIterator(RPTTreeElement treeElement) {
        return iteratorCreator_.createIterator(treeElement);
    }

    public Object getLastLevelId() {
        return lastLevelId_;
    }

    protected IRPTStateExtractor createStateExtractor() {
        return new StateExtractor();
    }

    /**
     * This query creates no event filter, so null is returned.
     */
    public RPTEventFilterElement createEventFilter(IRPTStateExtractorHelper helper) throws RPTIllegalListenerException {
        return null;
    }

    /**
     * Adds the subtree root that went into the state to the event filter, so that the filter
     * knows it was delivered.
     */
    protected void onNodeAcceptedForState(RPTNode node) {
        // This class creates no filter, so this does something only when a subclass sets an
        // RPTEventFilterElement.
        if (filter_ instanceof RPTEventFilterElement)
            ((RPTEventFilterElement) filter_).addSatisfiedEntity(node);
    }

    /**
     * Creates the state events for the subtrees of the nodes given by the iterator.
     */
    protected RPTStateEvent[] createSubtreeSetState(RPTTreeElement tree) {
        IRPTNodeIterator nodeIterator = getNodeIterator(tree);
        ArrayList eventArray = new ArrayList();
        while (nodeIterator.hasMoreNodes()) {
            RPTNode node = nodeIterator.getNextNode();
            // The ancestors below the root go into the slots of their levels, as in the events
            // the tree fires for a subtree.
            IRPTNodeUpdate[] parents = new IRPTNodeUpdate[Math.max(node.getLevel() - 1, 0)];
            TreeNode parent = node.getParent();
            // Stops below the root. For a node at level 3, its level 2 parent goes to slot 1 and
            // the level 1 grandparent to slot 0.
            while (parent != null && parent.getLevel() > 0) {
                parents[parent.getLevel() - 1] = (IRPTNodeUpdate) parent;
                parent = parent.getParent();
            }
            // A node without a parent gets empty path indices.
            int[] pathIndicesToParent = node.getParent() != null ? node.getParent().getPathIndices() : EmptyArrays.INT_ARRAY;
            // The filter learns of the node before its event is built.
            onNodeAcceptedForState(node);
            eventArray.add(new RPTTreeEvent(tree, tree.getTreeEventContext(), RPTTreeEvent.EVENT_SUBTREE_ADDED, parents, node,
                pathIndicesToParent, node.getIndexInParent(), lastLevelId_));
        }
        return RPTUtilityFunctions.convertEventsToStateEvents(this, this, eventArray, true);
    }

    public int hashCode() {
        int hash = iteratorCreator_.hashCode();
        // A hash equal to the identity hash is treated as not overridden, and the class hash is
        // used instead. This keeps the query hash independent of the creator's identity.
        if (System.identityHashCode(iteratorCreator_) == hash)
            hash = iteratorCreator_.getClass().hashCode();
        hash = super.hashCode() ^ hash;
        // A null last level adds nothing to the hash.
        return lastLevelId_ != null ? hash ^ lastLevelId_.hashCode() : hash;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof RPTSubtreeSetStateQuery))
            return false;
        if (!super.equals(o))
            return false;
        RPTSubtreeSetStateQuery other = (RPTSubtreeSetStateQuery) o;
        return iteratorCreator_.equals(other.iteratorCreator_)
            && (lastLevelId_ == null ? other.lastLevelId_ == null : lastLevelId_.equals(other.lastLevelId_));
    }

    /**
     * Dispatches the subtree set state of the event source to the listener.
     */
    private class StateExtractor implements IRPTStateExtractor {
        public void extractState(IRPTEventListener listener, IRPTStateExtractorHelper helper) {
            // The event source must be a RPTTreeElement; it is cast without a check.
            RPTStateEvent[] states = createSubtreeSetState((RPTTreeElement) helper.getEventSource());
            // States are dispatched in the order the node iterator yields the subtree roots.
            for (int i = 0; i < states.length; i++) {
                listener.processEvent(states[i]);
            }
        }
    }
}
