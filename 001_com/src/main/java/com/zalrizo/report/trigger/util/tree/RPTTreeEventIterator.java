package com.zalrizo.report.trigger.util.tree;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedNode;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeEvent;
import com.zalrizo.report.tree.IRPTNodeUpdate;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.report.trigger.IRPTTriggerSourceActions;
import com.zalrizo.report.trigger.RPTAbstractTriggerEntityIterator;
import com.zalrizo.report.trigger.RPTConditionTriggerElementSpec;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.TreeNode;

/**
 * Walks the nodes of one tree event that sit at the level given by actualLevelId_, picking the
 * walk strategy from the event's class and action.
 */
public abstract class RPTTreeEventIterator extends RPTAbstractTriggerEntityIterator {

    /**
     * Look-ahead iterator: nextEntity_ always holds the entity to hand out next, so hasNext only
     * checks whether its source record is null.
     */
    protected abstract class AbstractEventIterator {

        protected IRPTTriggerEntity nextEntity_;
        protected boolean firstIteration_;
        protected IntArrayList actualIndices_;
        protected TreeNode root_;

        protected abstract TreeNode getRoot(RPTEvent event);
        protected abstract TreeNode getActualNodeAboveRoot(TreeNode root);
        protected abstract RPTNode getNode(TreeNode treeNode);
        protected abstract int getAction(TreeNode treeNode);
        protected abstract boolean isRemoved(TreeNode treeNode);

        protected AbstractEventIterator() {

            nextEntity_ = createEntity();
            actualIndices_ = new IntArrayList();
        }

        /**
         * Must run before any next call; it resets the index path and prefetches the first entity.
         */
        public void initialize(RPTEvent event) {

            firstIteration_ = true;
            actualIndices_.clear();
            root_ = getRoot(event);
            nextImpl(nextEntity_);
        }

        /**
         * Copies the prefetched entity into the caller's object and then prefetches again, so one
         * shared nextEntity_ is reused across calls.
         */
        public void next(IRPTTriggerEntity result) {

            result.initialize(nextEntity_.getSourceRecord(), nextEntity_.getActionType(), nextEntity_.isRemoved());
            nextImpl(nextEntity_);
        }

        public boolean hasNext() {
            return nextEntity_.getSourceRecord() != null;
        }

        /**
         * The first call looks for the matching node above or at the root, else descends along
         * first children. Later calls step through actualIndices_; a null node ends the walk.
         */
        protected void nextImpl(IRPTTriggerEntity element) {

            TreeNode treeNode = null;

            if (firstIteration_) {

                treeNode = getActualNodeAboveRoot(root_);

                if (treeNode == null) {
                    // now we have to find first node in the root subtree
                    TreeNode root = root_;

                    // check whether the root itself is an actual node of the tree
                    if (getNode(root) == null && root.getChildCount() > 0) {

                        root = root.getChildAt(0);
                        // actualIndices_ records the child index taken at each level, so later
                        // calls can resume from the same path.
                        actualIndices_.add(0);
                    }

                    // go down to the first node whose grouper identifier is the actual level identifier
                    while ((getNode(root) == null
                            || !getNode(root).getGrouperIdentifier().equals(actualLevelId_)) &&
                            !root.isLeaf()) {

                        root = root.getChildAt(0);
                        actualIndices_.add(0);
                    }

                    // The node is taken when it has no record or its grouper id matches; a
                    // non-matching leaf yields null and ends the walk.
                    if (getNode(root) == null || getNode(root).getGrouperIdentifier().equals(actualLevelId_)) {

                        treeNode = root;

                        if (actualIndices_.size() > 0) {
                            // Points the last index at the next sibling, so the following
                            // findNextNode starts after the node returned here.
                            actualIndices_.set(actualIndices_.size() - 1, 1);
                        }
                    }
                }

                firstIteration_ = false;

            } else if (!actualIndices_.isEmpty()) {

                // now use actual indices to find next treeNode
                treeNode = findNextNode(root_, actualIndices_);
            }

            // Also runs when treeNode is null, which clears the source record so hasNext becomes
            // false.
            element.initialize(getNode(treeNode), getAction(treeNode), isRemoved(treeNode));
        }

        /**
         * Finds and returns the node reached from the specified node by following the list of
         * child indices, and advances the last index to the next sibling. When an index runs past
         * the children of its parent, the index of the level above is advanced instead.
         */
        protected TreeNode findNextNode(TreeNode node, IntArrayList actualIndices) {

            // Starts from the root node
            TreeNode currentNode = node;

            // Goes through the child indices
            int i = 0;
            // The path may contain every matching level, so the loop moves both down and back up
            // until it reaches a node at full depth.
            while (i < actualIndices.size()) {

                int currentIndex = actualIndices.get(i);

                // If the subtree does not contain that many children
                if (currentNode.getChildCount() <= currentIndex) {

                    // If we are at the root level and it has no more children then return null.
                    if (i == 0) {
                        // Running out of root children means the traversal is done.
                        return null;
                    }

                    // Advance the index of the level above and restart this level.
                    actualIndices.set(i - 1, actualIndices.get(i - 1) + 1);
                    // Example: with path [0,3] and a first child holding 3 children, the path
                    // becomes [1,0] and the walk resumes in the next subtree.
                    actualIndices.set(i, 0);

                    // Move upward.
                    currentNode = currentNode.getParent();
                    i--;
                }
                else {

                    currentNode = currentNode.getChildAt(currentIndex);

                    if (i == actualIndices.size() - 1) {
                        // Only the deepest index advances here; the upper levels keep pointing at
                        // the current branch.
                        actualIndices.set(i, currentIndex + 1);
                    }

                    // Move down.
                    i++;
                }
            }

            return currentNode;
        }
    }

    /**
     * Handles tree events with action 1, 2 or 4, using the subtree root update and the parent node
     * updates.
     */
    protected class ChangeEventIterator extends AbstractEventIterator {

        private IRPTNodeUpdate[] parentNodeUpdates;
        private int eventType;

        @Override
        public void initialize(RPTEvent event) {
            parentNodeUpdates = ((RPTTreeEvent) event).getParentNodeUpdates();
            eventType = RPTTriggerUtilities.getEventType((RPTTreeEvent) event);
            super.initialize(event);
        }

        @Override
        protected TreeNode getRoot(RPTEvent event) {
            return ((RPTTreeEvent) event).getSubtreeRootUpdate().getSourceNode();
        }

        @Override
        protected TreeNode getActualNodeAboveRoot(TreeNode root) {

            // getNode(root) is dereferenced without a null check, so the update's source node must
            // be set.
            if (getNode(root).getGrouperIdentifier().equals(actualLevelId_)) {
                return root;
            }

            // check the parent updates
            for (int i = 0; i < parentNodeUpdates.length; i++) {

                RPTNode parent = parentNodeUpdates[i].getSourceNode();
                if (parent != null && parent.getGrouperIdentifier().equals(actualLevelId_)) {
                    return parent;
                }
            }

            return null;
        }

        @Override
        protected RPTNode getNode(TreeNode treeNode) {
            return (RPTNode) treeNode;
        }

        @Override
        protected int getAction(TreeNode treeNode) {
            return eventType;
        }

        @Override
        protected boolean isRemoved(TreeNode treeNode) {

            if (treeNode == null) {
                return false;
            }

            // Action 1 counts as a removal unless the root's level does not match and an old
            // parent in the updates did match.
            boolean removed = eventType == IRPTTriggerSourceActions.SOURCE_ACTION_REMOVE;

            if (removed && !getNode(root_).getGrouperIdentifier().equals(actualLevelId_)) {

                // if a parent becomes not matching the level id then
                // check the parent updates. If there is a parent update
                // where the old parent of the updated node had the specified
                // level identifier as grouper id then the node wasn't removed.
                for (int i = 0; i < parentNodeUpdates.length; i++) {
                    if (parentNodeUpdates[i].getSourceNode() != null
                            && parentNodeUpdates[i].getSourceNode().getGrouperIdentifier().equals(actualLevelId_)) {
                        return false;
                    }
                }
            }

            return removed;
        }
    }

    /**
     * Handles additions (action 0). Nodes are never reported as removed.
     */
    protected class AddEventIterator extends AbstractEventIterator {

        private int eventType;

        @Override
        public void initialize(RPTEvent event) {
            eventType = RPTTriggerUtilities.getEventType((RPTTreeEvent) event);
            super.initialize(event);
        }

        @Override
        protected TreeNode getRoot(RPTEvent event) {
            return ((RPTTreeEvent) event).getSubtreeRoot();
        }

        @Override
        protected RPTNode getNode(TreeNode treeNode) {
            return (RPTNode) treeNode;
        }

        @Override
        protected int getAction(TreeNode treeNode) {
            return eventType;
        }

        @Override
        protected boolean isRemoved(TreeNode treeNode) {
            return false;
        }

        @Override
        protected TreeNode getActualNodeAboveRoot(TreeNode root) {

            TreeNode node = root;

            // Climbs toward the tree root, checking only RPTNode ancestors; the tree root itself
            // is never checked.
            while (!node.isRoot()) {

                if (node instanceof RPTNode) {

                    RPTNode rptNode = (RPTNode) node;

                    if (rptNode.getGrouperIdentifier().equals(actualLevelId_)) {
                        return node;
                    }
                }

                node = node.getParent();
            }

            return null;
        }
    }

    /**
     * Walks a buffered tree whose nodes wrap source records. The walk always starts by descending,
     * because getActualNodeAboveRoot returns null.
     */
    protected class BufferedEventIterator extends AbstractEventIterator {

        @Override
        public void initialize(RPTEvent event) {
            super.initialize(event);
        }

        @Override
        protected TreeNode getRoot(RPTEvent event) {
            return ((RPTBufferedTreeEvent) event).getBufferedTreeRoot();
        }

        @Override
        protected RPTNode getNode(TreeNode treeNode) {
            return treeNode != null ? ((RPTBufferedNode) treeNode).getSourceRecord() : null;
        }

        @Override
        protected int getAction(TreeNode treeNode) {
            // A null node maps to action 1.
            return treeNode != null ? RPTTriggerUtilities.convertBufferedNodeActionType(((RPTBufferedNode) treeNode).getAction()) :
                1;
        }

        @Override
        protected boolean isRemoved(TreeNode treeNode) {

            if (treeNode == null) {
                return false;
            }

            boolean removed = getAction(treeNode) == 1;

            if (removed && getNode(treeNode) != null && !getNode(treeNode).getGrouperIdentifier().equals(actualLevelId_)) {

                // if a parent becomes not matching the level id then
                // check that actually there is a parent that has matching
                // level identifier. If yes then the node wasn't removed

                RPTNode checkedNode = getNode(treeNode);

                // Stops below the tree root; the topmost node under the root is checked too.
                while (checkedNode != null) {

                    if (checkedNode.getGrouperIdentifier().equals(actualLevelId_)) {
                        return false;
                    }

                    // now the parent is a RPTNode because all nodes on the path of the currently checked one are actual nodes.
                    checkedNode = checkedNode.getParent() != null && !checkedNode.getParent().isRoot()
                            ? (RPTNode) checkedNode.getParent() : null;
                }
            }

            return removed;
        }

        @Override
        protected TreeNode getActualNodeAboveRoot(TreeNode root) {
            return null;
        }
    }

    protected Object actualLevelId_;
    protected RPTEvent event_;

    private AbstractEventIterator addIterator = new AddEventIterator();
    private AbstractEventIterator changeIterator = new ChangeEventIterator();
    private AbstractEventIterator bufferedIterator = new BufferedEventIterator();
    private AbstractEventIterator currentIterator;

    public RPTTreeEventIterator(Object actualLevelId) {
        actualLevelId_ = actualLevelId;
    }

    @Override
    public void initialize(RPTEvent event, RPTConditionTriggerElementSpec trgSpec) {

        event_ = event;
        currentIterator = null;

        // Buffered events are checked first, since they are matched by class before plain tree
        // events.
        if (event instanceof RPTBufferedTreeEvent) {
            currentIterator = bufferedIterator;
        } else if (event instanceof RPTTreeEvent) {

            // Any other action leaves currentIterator null, so hasNext is false and next returns
            // null.
            switch (((RPTTreeEvent) event).getAction()) {

                case RPTTreeEvent.EVENT_SUBTREE_ADDED:
                    currentIterator = addIterator;
                    break;

                case RPTTreeEvent.EVENT_SUBTREE_REMOVED:
                case RPTTreeEvent.EVENT_SUBTREE_CHANGED:
                case RPTTreeEvent.EVENT_NODE_UPDATED:
                    currentIterator = changeIterator;
                    break;
            }
        }

        if (currentIterator != null) {
            currentIterator.initialize(event);
        }
    }

    @Override
    public boolean hasNext() {
        return currentIterator != null && currentIterator.hasNext();
    }

    @Override
    public Object next() {

        if (currentIterator != null) {

            // A fresh entity is made on each call because the iterator's own entity is overwritten
            // by the next prefetch.
            IRPTTriggerEntity entity = createEntity();
            currentIterator.next(entity);
            return entity;
        }

        return null;
    }

    protected abstract IRPTTriggerEntity createEntity();
}
