package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.IRPTReport;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedNode;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.report.tree.targetedtree.RPTTargetedTreeBuilder;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 A client-side tree builder augmented with support of
 buffered tree events.
*/

public class RPTClientTreeBuilder extends RPTTargetedTreeBuilder
{

  /**
   * Action 4 updates a single node and needs no parent lookup; every other action first resolves
   * the subtree's parent and is dropped silently when no parent is found.
   */
  protected void processTreeEvent(RPTTreeEvent event, RPTTreeElement element)
  {
    // Action 4 is a node update; 0..3 are add, remove, change and move
    if(event.getAction() != RPTTreeEvent.EVENT_NODE_UPDATED)
    {
      RPTNode parent = getParentForSubtree(
        element, event.getParentNodeUpdates(), event);
      
      if(parent != null)
      {
        switch (event.getAction())
        {
          case RPTTreeEvent.EVENT_SUBTREE_ADDED:
            addSubtree(parent, event, element);
            break;
          case RPTTreeEvent.EVENT_SUBTREE_REMOVED:
            removeSubtree(parent, event, element);
            break;
          case RPTTreeEvent.EVENT_SUBTREE_CHANGED:
            changeSubtree(parent, event, element);
            break;
          case RPTTreeEvent.EVENT_SUBTREE_MOVED:
            moveSubtree(parent, event, element);
            break;
          default:
            break;
        }
      }
    }
    else
      updateNode(event.getNodeUpdate(), event, element);
  }
  
  /**
   * Synchronized, unlike the other subtree handlers, so adding children and firing their events
   * cannot interleave with another call on this builder.
   */
  protected synchronized void addSubtree(RPTNode parent, RPTTreeEvent event,
    RPTTreeElement element)
  {
    RPTNode[] changedParents =
      updateChangedParents(element, event.getParentNodeUpdates(), event, true);

    // The filter may yield no roots, in which case only the parents are refreshed and a change
    // event is fired for the parent instead of add events.
    RPTNode[] addedRoots = createFilteredSubtrees(
      parent.getLevel(), event.getSubtreeRoot(), element, event);

    // Add new subtree
    int length = addedRoots.length;
    if(length > 0)
    {
      for(int i = 0; i < length; i++)
      {
        RPTNode subtreeRoot = addedRoots[i];
        // The order matters: attach first, then notify the interceptor, then compute fields
        // bottom-up, and only then fire, so listeners see calculated values.
        parent.addChild(subtreeRoot);
        // Notify the interceptor
        element.getInterceptor().onSubtreeAdded(parent, subtreeRoot, event);
        // Calculate the fields of the whole subtree from leafs
        calculateAddedSubtree(event, element, subtreeRoot);
        // Subtree event
        fireRPTEvent(element.createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_ADDED, subtreeRoot));
      }
    }
    else if(changedParents.length > 0)
    {
      // Update parents event
      fireRPTEvent(element.createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_CHANGED, parent));
    }
  }

  // Remove a subtree passed as subtreeRoot
  protected void removeSubtree(
    RPTNode parent, RPTTreeEvent event, RPTTreeElement element)
  {
    // Parents of the tree root are never updated and no parent change event is fired for the root.
    boolean isRootSubtree = (parent == element.getRoot());
    RPTNode subtreeRoot = event.getSubtreeRoot();

    // Find the roots of containing subtrees which are matching the spec
    RPTNode[] toRemove = findSubtreeRootsToRemove(
      parent.getLevel(), subtreeRoot, element, event);

    // Update changed parents
    if(! isRootSubtree)
      updateChangedParents(element, event.getParentNodeUpdates(), event, true);

    // Remove matching subtrees
    for(int i = 0; i < toRemove.length; i++)
    {
      RPTNode node = toRemove[i];

      // Create an event to be eventually fired
      RPTTreeEvent nodeEvent = null;
      // A null entry means the subtree did not match the spec; the parent is still reported as
      // changed unless it is the root.
      if(node != null)
      {
        // Create and event for the node being removed
        nodeEvent = element.createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_REMOVED, node);

        // Remove node
        int index = node.getIndexInParent();
        node.removeFromParent();
        
        // Notify interceptor of the removed subtree
        element.getInterceptor().
          onSubtreeRemoved(parent, node, index, event);

        // Remove all node id mapping of all subtree.
        element.getTree().removeSubtreeMapping(node);
      }
      else if(! isRootSubtree)
        // Create an event for the parent node
        nodeEvent = element.createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_CHANGED, parent);

      // Fire tree event
      if(nodeEvent != null)
        fireRPTEvent(nodeEvent);
    }
  }

  protected void changeSubtree(
    RPTNode parent, RPTTreeEvent event, RPTTreeElement element)
  {
    boolean isRootSubtree = (parent == element.getRoot());
    IRPTRecordUpdate update = event.getSubtreeRootUpdate();
    // The node is looked up by source id, so a change for a node this tree never mapped leads only
    // to a parent event.
    RPTNode subtreeRoot = element.getTree().
      getNodeForSourceNodeId(event.getSource(), update.getIdentifier());

    // Update changed parents
    if(!isRootSubtree)
      updateChangedParents(element, event.getParentNodeUpdates(), event, true);

    RPTTreeEvent nodeEvent = null;

    // Update field values of matched subtree
    if(subtreeRoot != null)
    {
      // Apply changes to subtree
      subtreeRoot.updateFieldValues(update);

      // Notify interceptor about a changed node
      element.getInterceptor().onNodeChanged(subtreeRoot, event);

      // All nodes from the root of the subtree to parent
      // should be marked as changed
      calculateChangedNodesAndParents(event, element, subtreeRoot);

      nodeEvent = element.createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_CHANGED, subtreeRoot);
    }
    else if(! isRootSubtree)
      nodeEvent = element.createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_CHANGED, parent);

    // Fire tree event
    if(nodeEvent != null)
      fireRPTEvent(nodeEvent);
  }

  protected void moveSubtree(
    RPTNode parent, RPTTreeEvent event, RPTTreeElement element)
  {
    boolean isRootSubtree = (parent == element.getRoot());

    RPTNode subtreeRoot = event.getSubtreeRoot();
    // The moved node is resolved through the existing source id mapping; the incoming subtree root
    // only supplies new field values.
    RPTNode nodeForMove = element.getTree().getNodeForSourceNodeId(
      event.getSource(), subtreeRoot.getIdentifier());

    // Update changed parents
    if(!isRootSubtree)
      updateChangedParents(element, event.getParentNodeUpdates(), event, false);

    // Update field values of matched subtree
    RPTTreeEvent nodeEvent = null;
    if(nodeForMove != null)
    {
      // Apply changes to subtree
      nodeForMove.updateFieldValues((IRPTRecord)subtreeRoot);

      // Notify interceptor about a changed node
      element.getInterceptor().onNodeChanged(nodeForMove, event);

      // All nodes from the root of the subtree to the parent
      // should be marked as changed
      calculateChangedNodesAndParents(event, element, nodeForMove);

      nodeEvent = element.createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_MOVED, nodeForMove);
    }
    else if(! isRootSubtree)
      nodeEvent = element.createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_MOVED, parent);

    // Fire tree event
    if(nodeEvent != null)
      fireRPTEvent(nodeEvent);
  }

  /**
   * Nodes missing from the mapping are ignored without an event or a warning.
   */
  protected void updateNode(IRPTNodeUpdate update, RPTTreeEvent event, 
    RPTTreeElement element)
  {
    // Find the node by source node id
    RPTNode node = element.getTree()
      .getNodeForSourceNodeId(event.getSource(), update.getIdentifier());
    
    // Update field values
    if(node != null)
    {
      // Apply changes
      node.updateFieldValues(update);
      
      // Notify interceptor
      element.getInterceptor().onNodeChanged(node, event);
      
      // recalculate calculated fields
      node.calculateFieldValues(event, element, null, RPTNode.REASON_THIS_NODE_CHANGED);
      
      // Fire event
      fireRPTEvent(element.createTreeEvent(RPTTreeEvent.EVENT_NODE_UPDATED, node));
    }
  }
  
  protected void processBufferedTreeEvent(
    RPTBufferedTreeEvent event, RPTTreeElement element)
  {
    // Check whether all necessary levels are contained in the buffered tree event
    if(isLevelListSatisfied(event, element))
    {
      // Apply changes from the event to the current tree
      
      RPTNode treeRoot = element.getRoot();
      // Adjust buffered tree to a view visible to spec
      RPTBufferedNode bufferedRoot = element.getTreeSpec().getGrouperIds().length !=
        event.getTreeEventContext().getLevelCount() ?
        
        (RPTBufferedNode)event.getBufferedTreeRoot().clone() :
        event.getBufferedTreeRoot();
      
      adjustBufferedEvent(bufferedRoot, event.getTreeEventContext(), element);
      applyBufferedNode(treeRoot, bufferedRoot, event, element);
      // Fire adjusted buffered tree event
      fireRPTEvent(new RPTBufferedTreeEvent(
        (IRPTEventSource) event.getSource(),
        event.getTreeEventContext(),
        bufferedRoot, false));
    }
  }

  /**
   * True when every spec level id occurs in the event context in the same relative order; extra
   * context levels are allowed. Example: spec [A,C] against context [A,B,C] passes, while [C,A]
   * fails.
   */
  protected boolean isLevelListSatisfied(RPTBufferedTreeEvent event,
    RPTTreeElement element)
  {
    // Compare the list of levels in the event context and in the tree
    RPTTreeEventContext context = (RPTTreeEventContext)event.getEventContext();
    // Check whether the event context contains
    // the same number of levels as necessary for the current tree
    Object[] levelIds = element.getTreeSpec().getGrouperIds();
    if(levelIds.length > context.getLevelCount())
      return false;
    
    // Compare level identifiers.
    // The smallest index of the element in the event context list
    // which is equal to the smallest unprocessed element in the spec list
    int j = 0;
    for(int i = 0; i < levelIds.length; i++)
    {
      // j is not reset between spec levels, so each match has to come after the previous one.
      while(j < context.getLevelCount())
        if(context.getLevelContextAt(j).getLevelIdentifier().equals(levelIds[i]))
          break;
        else
          j++;
          
      if(j == context.getLevelCount())
        return false;
    }
    
    return true;
  }
  
  protected void adjustBufferedEvent(
    RPTBufferedNode bufferedRoot, RPTTreeEventContext context,
    RPTTreeElement element)
  {
    Object[] levelIds = element.getTreeSpec().getGrouperIds();
    
    // Create an array of indexes in the context
    int[] unnecessaryLevels = new int[context.getLevelCount() - levelIds.length];

    if(unnecessaryLevels.length > 0)
    {
      int k = 0;
      for(int i = 0; i < context.getLevelCount(); i++)
      {
        // Each context level absent from the spec is recorded; by the subset check this fills the
        // array exactly.
        if(UtilityFunctions.indexOfInArray(context.
          getLevelContextAt(i).getLevelIdentifier(), levelIds) == -1)
          unnecessaryLevels[k++] = i;
          
      }
      
      adjustBufferedNodeRecursively(bufferedRoot, unnecessaryLevels);
    }
  }
  
  /**
   * Post-order: children are flattened first, then a node on an unneeded level swaps its children
   * for their children. Example: with level 1 unneeded, root→a(1)→x becomes root→x.
   */
  protected void adjustBufferedNodeRecursively(
    RPTBufferedNode bufferedNode, int[] unnecessaryLevels)
  {
    // Check whether the node's level is in the unnecessary level array
    boolean removeChildren =
      UtilityFunctions.indexOfInArray(bufferedNode.getLevel(), unnecessaryLevels) != -1;
    // A pooled list is taken only when children will be replaced; recursion may hold several
    // pooled lists at once.
    ArrayList chidrenCopy = removeChildren ? pool.acquire() : null;
    
    // Visit children
    int childCount = bufferedNode.getChildCount();
    for(int i = 0; i < childCount; i++)
    {
      RPTBufferedNode child = (RPTBufferedNode)bufferedNode.getChildAt(i);
      // Recurse
      adjustBufferedNodeRecursively(child, unnecessaryLevels);
      // Merge the child
      if(removeChildren)
        child.addAllChildrenTo(chidrenCopy);
    }
    
    // Remove children if necessary
    if(removeChildren)
    {
      // Replace the children with the collected grandchildren.
      bufferedNode.removeAll();
      
      int count = chidrenCopy.size();
      for(int i = 0; i < count; i++)
        bufferedNode.addChild((RPTBufferedNode)chidrenCopy.get(i));
        
      pool.release(chidrenCopy);
    }
  }
  
  /**
   * Nodes with action 2 are detached in a first pass, so that later adds under a new parent do not
   * collide with their old position or id mapping.
   */
  protected void applyBufferedNode(
    RPTNode parentCurrentNode, RPTBufferedNode parentBufferedNode,
    RPTBufferedTreeEvent event, RPTTreeElement element)
  {
    // Remove moved nodes from their current parents first
    for(int i = 0; i < parentBufferedNode.getChildCount(); i++)
    {
      RPTBufferedNode bufferedNode = (RPTBufferedNode)parentBufferedNode.getChildAt(i);
      
      if(bufferedNode.getAction() == RPTBufferedNode.ACTION_SUBTREE_REMOVED)
      {
        // Find node to move
        RPTNode currentNode = element.getTree().getNodeForSourceNodeId(
          event.getSource(), bufferedNode.getIdentifier());
        // Remove it from parent
        if(currentNode != null)
        {
          // The buffered node is linked to the live node before removal, so re-fired events can
          // still refer to it.
          bufferedNode.setSourceRecord(currentNode, false);
          removeNodeFromTree(event, currentNode, element);
        }
        else
          GlobalSystem.getLogFacility().warning().write(
            describeMissingNode("remove", event.getSource(), bufferedNode));
      }
    }
    // do actions
    int childCount = parentBufferedNode.getChildCount();
    for(int i = 0; i < childCount; i++)
    {
      RPTBufferedNode bufferedNode = (RPTBufferedNode)parentBufferedNode.getChildAt(i);
      int action = bufferedNode.getAction();
      
      switch(action)
      {
        case RPTBufferedNode.ACTION_SUBTREE_ADDED:
        {
          // Remove existing node if there is one
          RPTNode currentNode = element.getTree().getNodeForSourceNodeId(
            event.getSource(), bufferedNode.getIdentifier());
            
          // An add for an id that is already mapped replaces the existing node instead of
          // duplicating it.
          if(currentNode != null)
          {
            // Remove it from parent
            removeNodeFromTree(event, currentNode, element);
          }
          
          // Create a new node
          currentNode = element.createNode(
            parentCurrentNode.getLevel(),
            bufferedNode.getRecord().getIdentifier());
          
          bufferedNode.setSourceRecord(currentNode, false);
          // Update field values
          currentNode.updateFieldValues(bufferedNode.getRecord());
          
          parentCurrentNode.addChild(currentNode);
          // The mapping is registered before the children are applied so that nested lookups can
          // resolve this node.
          element.getTree().addSourceNodeIdToNodeMapping(
            event.getSource(), bufferedNode.getIdentifier(), currentNode);
          
          element.getInterceptor().onSubtreeAdded(parentCurrentNode, currentNode, event);

          // Fields are computed before the buffered children are attached, which later recalculate
          // their own parents on change.
          calculateAddedSubtree(event, element, currentNode);
          
          // Add children
          applyBufferedNode(currentNode, bufferedNode, event, element);
          
          break;
        }
        case RPTBufferedNode.ACTION_SUBTREE_CHANGED:
        case RPTBufferedNode.ACTION_SUBTREE_MOVED:
        {
          // Find node to update
          RPTNode currentNode = element.getTree().getNodeForSourceNodeId(
            event.getSource(), bufferedNode.getIdentifier());
          
          if(currentNode != null)
          {
            // Set the reference to actual node
            bufferedNode.setSourceRecord(currentNode, false);
            
            // Update field values
            if(action == RPTBufferedNode.ACTION_SUBTREE_CHANGED)
            {
              // Action 1 applies a partial record update; action 4 applies a full record.
              currentNode.updateFieldValues(bufferedNode.getRecordUpdate());
            }
            else
            {
              currentNode.updateFieldValues(bufferedNode.getRecord());
            }
            
            element.getInterceptor().onNodeChanged(currentNode, event);
            
            // Recalculate calculated fields and update parents
            calculateChangedNodesAndParents(event, element, currentNode);
            
            // Update children
            applyBufferedNode(currentNode, bufferedNode, event, element);
          }
          else
            GlobalSystem.getLogFacility().warning().write(
              describeMissingNode("change", event.getSource(), bufferedNode));
              
          break;
        }
        // Action 3 changes nothing on this node; it only walks into its children, and no change
        // event is produced.
        case RPTBufferedNode.ACTION_NONE:
        {
          // Find the node
          RPTNode currentNode = element.getTree().getNodeForSourceNodeId(
            event.getSource(), bufferedNode.getIdentifier());
          
          // Find the node and propagate changes to children
          if(currentNode != null)
          {
            // Set reference
            bufferedNode.setSourceRecord(currentNode, false);
            // Just process children to propagate changes because it fires no
            // nodes/parents changed event.
            applyBufferedNode(currentNode, bufferedNode, event, element);
          }
          else
            GlobalSystem.getLogFacility().warning().write(
              describeMissingNode("process", event.getSource(), bufferedNode));
          break;
        }
        default:
          break;
      }
    }
  }
  
  /**
   * Builds a warning text; the identity hash tells apart the builder instances in the log.
   */
  private String describeMissingNode(String action, Object source, RPTBufferedNode bufferedNode )
  {
    String result = (action != null ? "Cannot "+ action +" node. " : "");
    result += "Node from source " + (source instanceof IRPTReport ? "\""+ ((IRPTReport)source).getName() +"\"" : source) +
      " with ID " + bufferedNode.getIdentifier() + " is not found." +
      " Level = " + bufferedNode.getLevel() +
      " isLeaf = " + bufferedNode.isLeaf() +
      " client hash = " + System.identityHashCode(this);
    return result;
  }

  private void removeNodeFromTree(
    RPTEvent event, RPTNode node, RPTTreeElement element)
  {
    RPTNode parent = (RPTNode)node.getParent();
    
    // Remove node
    int index = node.getIndexInParent();
    // The event is created before the node is detached, while it still has its parent and
    // position.
    RPTTreeEvent treeEvent = element.createTreeEvent(RPTTreeEvent.EVENT_SUBTREE_REMOVED, node);
    
    node.removeFromParent();
    
    // Notify interceptor of the removed subtree
    element.getInterceptor().
      onSubtreeRemoved(parent, node, index, event);
    
    // Remove all node id mapping of all subtree.
    element.getTree().removeSubtreeMapping(node);
    
    fireRPTEvent(treeEvent);
  }

  /**
   * Reuses temporary lists during recursion; it is not thread-safe and depends on the caller to
   * release each list it acquires.
   */
  static class ArrayListPool
  {
    private ArrayList pooledLists = new ArrayList(5);
    
    private ArrayList acquire()
    {
      int s = pooledLists.size();
      
      if(s != 0)
      {
        ArrayList result = (ArrayList)pooledLists.get(s-1);
        // Taking from the tail keeps removal at constant cost.
        pooledLists.remove(s-1);
        
        return result;
      }
      else
        return new ArrayList();
    }
    
    private void release(ArrayList alist)
    {
      // Lists are cleared on release, so a list just acquired is always empty.
      alist.clear();
      pooledLists.add(alist);
    }
  }
  
  private ArrayListPool pool = new ArrayListPool();

  Set allNodeIds_ = new HashSet();
  
  private void validateBufferedNodes(
    RPTBufferedNode root, RPTTreeElement element, Object source, String message)
  {
    HashSet nodeIds = new HashSet();
    validateNodeIds(root, element, source, message, nodeIds);
  }

  private void validateNodeIds(
    RPTBufferedNode node, RPTTreeElement element, Object source,
    String message, Set nodeIds)
  {
    if(! node.isRoot())
    {
      Object identifier = node.getIdentifier();

      // Every non-add buffered node must already map to a live node, and ids must be unique across
      // the buffered tree; the root is skipped.
      if(node.getAction() != RPTBufferedNode.ACTION_SUBTREE_ADDED &&
        element.getTree().getNodeForSourceNodeId(source, identifier) == null)
        throw new IllegalStateException(
          message + ". NodeId= " + identifier + "\t\t" +
          allNodeIds_.contains(identifier) +
          node.actions_ + "\n" + node
        );
        
      if(nodeIds.contains(identifier))
        throw new IllegalStateException("duplicated nodeIds");
      nodeIds.add(identifier);
    }
    
    int childCount = node.getChildCount();
    
    for(int i = 0; i < childCount; i++)
        validateNodeIds((RPTBufferedNode)node.getChildAt(i), element, source, message, nodeIds);
  }

  private void collectBufferedNodeIds(RPTBufferedNode node)
  {
    allNodeIds_.add(node.getIdentifier());
    
    int childCount = node.getChildCount();
    
    for(int i = 0; i < childCount; i++)
      collectBufferedNodeIds((RPTBufferedNode)node.getChildAt(i));
  }

  private void collectNodeIds(RPTNode node)
  {
    allNodeIds_.add(node.getIdentifier());
    
    int childCount = node.getChildCount();
    
    for(int i = 0; i < childCount; i++)
      collectNodeIds((RPTNode)node.getChildAt(i));
  }
  
  private void collectNodeIds(RPTNode[] nodes)
  {
    for(int i = 0; i < nodes.length; i++)
      collectNodeIds(nodes[i]);
  }
  
  /**
   * Children are computed before their parent so that aggregated values read finished child
   * values.
   */
  protected void calculateAddedSubtree(
    RPTEvent event, RPTTreeElement element, RPTNode subtreeRoot)
  {
    // Recurse
    for(int i = 0; i < subtreeRoot.getChildCount(); i++)
      calculateAddedSubtree(event, element, (RPTNode)subtreeRoot.getChildAt(i));
    
    // Calculate
    subtreeRoot.calculateFieldValues(event, element, null, RPTNode.REASON_TOTAL_RECALCULATION);
  }
  
  protected void calculateChangedNodesAndParents(
    RPTEvent event, RPTTreeElement element, RPTNode node)
  {
    node.calculateFieldValues(event, element, null, RPTNode.REASON_THIS_NODE_CHANGED);
    
    RPTNode parent = (RPTNode)node.getParent();
    // Recalculation goes up to the tree root but stops before it; the root itself is never
    // recalculated here.
    if(parent != null && ! parent.isRoot())
      calculateChangedNodesAndParents(event, element, parent);
  }
}
