/*
 * Buffers report-tree events as a sparse tree of RPTBufferedNode objects that holds only the
 * touched paths. A HashMap from identifier to buffered node lets any node be reached without
 * walking the tree. Events arrive in two forms: as a top-down path of parent updates resolved by
 * resolveNode, or as a source report node resolved through its ancestors by getOrCreateNode. Both
 * forms attach missing nodes with findOrAttach and mark the nodes on the path as changed. Every
 * attach must index its nodes and every detach must unindex them, which is why children are
 * forgotten before removeAll. Public mutators are synchronized on the tree.
 */
package com.zalrizo.report.buffered.tree;

import com.zalrizo.report.tree.IRPTNodeUpdate;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.util.PrimeNumbers;
import com.zalrizo.util.TreeBase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a buffered report tree data structure. 
 */
public class RPTBufferedTree extends TreeBase
{	
	public static final boolean DEBUG = false;
	/**
	 * It used to find buffer nodes more quickly.
	 */
	private Map nodeIndex;

	public RPTBufferedTree()
	{
		this(null);
	}
	
	public RPTBufferedTree(RPTNode node)
	{
		this(node, 11);
	}
	
	public RPTBufferedTree(RPTNode node, int initialCapacity)
	{
		// The root starts with ACTION_NONE and is never put in the index; a given source node only
		// supplies the root's source record and identifier.
		super(new RPTBufferedNode()); // create uninitialized root node
		nodeIndex = new HashMap(
			PrimeNumbers.getNearestGreaterPrime(initialCapacity));
		
		RPTBufferedNode root = (RPTBufferedNode)getRoot(); 
		if (node != null)
			root.setSourceRecord(node);
	}
	
	public RPTBufferedNode getBufferedRoot()
	{
		return (RPTBufferedNode)getRoot(); 
	}
	
	/**
	 * Removes the child node.
	 * @param parentNode parent of the node to remove.
	 * @param childNode node to remove.
	 */
	public void removeChild(RPTBufferedNode parentNode, RPTBufferedNode childNode)
	{
		// Drops the index entries of childNode and all its descendants after detaching it.
		parentNode.remove(childNode);
		forgetSubtree(childNode);
	}
	
	/**
	 * Applies a change update to the node found under the path given by the parent updates.
	 * @param parentUpdates updates of the parent nodes, from the top level down
	 * @param nodeUpdate update of the node itself
	 */
	public synchronized void changeSubtree(IRPTNodeUpdate[] parentUpdates, IRPTNodeUpdate nodeUpdate)
	{
		trace("begin changeSubtree(IRPTNodeUpdate[] parentUpdates, IRPTNodeUpdate nodeUpdate)");
		// Each parent update is applied as a change on the way down, creating missing path nodes,
		// and nodeUpdate is then applied as a change under the last of them.
		applyUpdateAt(parentUpdates, nodeUpdate, RPTBufferedNode.ACTION_SUBTREE_CHANGED);
		trace("end changeSubtree(IRPTNodeUpdate[] parentUpdates, IRPTNodeUpdate nodeUpdate)");
	}

	public synchronized void removeSubtree(IRPTNodeUpdate[] parentUpdates, RPTNode nodeUpdate)
	{
		trace("begin removeSubtree(IRPTNodeUpdate[] parentUpdates, IRPTNodeUpdate nodeUpdate)");
		// Marks the node and each direct child of nodeUpdate as removed; grandchildren are not
		// visited.
		applyUpdateTree(resolveNode(parentUpdates), nodeUpdate, RPTBufferedNode.ACTION_SUBTREE_REMOVED);
		trace("end removeSubtree(IRPTNodeUpdate[] parentUpdates, IRPTNodeUpdate nodeUpdate)");
	}
	
	public synchronized void addSubtree(IRPTNodeUpdate[] parentUpdates, RPTNode addedNode)
	{
		trace("begin addSubtree(IRPTNodeUpdate[] parentUpdates, RPTNode addedNode)");
		replaceSubtree(parentUpdates, addedNode, RPTBufferedNode.ACTION_SUBTREE_ADDED);
		trace("end addSubtree(IRPTNodeUpdate[] parentUpdates, RPTNode addedNode)");
	}

	public synchronized void moveSubtree(IRPTNodeUpdate[] parentUpdates, RPTNode node)
	{
		trace("begin moveSubtree(IRPTNodeUpdate[] parentUpdates, RPTNode node)");
		// An already buffered node keeps its own index entry but loses its place and its
		// descendants' entries. replaceSubtree then finds it by identifier and attaches it under
		// the new parent.
		RPTBufferedNode bufNode = findNode(node.getIdentifier());
		if(null != bufNode)
		{
			forgetChildren(bufNode);
			bufNode.removeFromParent();
		}
		replaceSubtree(parentUpdates, node, RPTBufferedNode.ACTION_SUBTREE_MOVED);
		trace("end moveSubtree(IRPTNodeUpdate[] parentUpdates, RPTNode node)");
	}
	
	/**
	 * Resolves the parent path, attaches or re-parents the node, and discards its buffered
	 * children. The children are unindexed before removeAll because removed children can no longer
	 * be walked. It then sets the action and rebuilds the children from addedNode as added.
	 */
	private void replaceSubtree(IRPTNodeUpdate[] parentUpdates, RPTNode addedNode, int action)
	{
		RPTBufferedNode parentBufNode = resolveNode(parentUpdates);
		RPTBufferedNode bufNode = findOrAttach(parentBufNode, addedNode.getIdentifier());
		forgetChildren(bufNode);
		bufNode.removeAll();
		bufNode.setAction(action, addedNode);
		addChildNodes(bufNode, addedNode);
	}
	
	public synchronized void changeSubtree(RPTNode changedNode)
	{
		trace("begin changeSubtree(RPTNode subtreeRoot)");
		getOrCreateNode(changedNode, RPTBufferedNode.ACTION_SUBTREE_CHANGED);
		trace("end changeSubtree(RPTNode subtreeRoot)");
	}

	public synchronized void moveSubtree(RPTNode originalNode)
	{
		trace("begin moveSubtree(RPTNode subtreeRoot)");
		RPTBufferedNode bufNode = getOrCreateNode(originalNode, RPTBufferedNode.ACTION_SUBTREE_MOVED);
		// Existing buffered children are reused by identifier here, not cleared first.
		addChildNodes(bufNode, originalNode);
		trace("end moveSubtree(RPTNode subtreeRoot)");
	}
		
	public synchronized void addSubtree(RPTNode addedNode)
	{
		trace("begin addSubtree(RPTNode subtreeRoot)");
		RPTBufferedNode bufNode = getOrCreateNode(addedNode, RPTBufferedNode.ACTION_SUBTREE_ADDED);
		forgetChildren(bufNode);
		bufNode.removeAll();
		addChildNodes(bufNode, addedNode);
		// getOrCreateNode may return a node found under another buffered parent, so the node is
		// moved under the buffered node of its source parent.
		if(!addedNode.getParent().isRoot())
		{
			RPTBufferedNode parent = findNode(((RPTNode)addedNode.getParent()).getIdentifier());
			if(bufNode.getParent() != parent)
			{
				bufNode.removeFromParent();
				parent.addChild(bufNode);
			}
			
		}
		trace("end addSubtree(RPTNode subtreeRoot)");
	}
			
	public synchronized void removeSubtree(RPTNode removedNode)
	{
		trace("begin removeSubtree(RPTNode subtreeRoot)");
		getOrCreateNode(removedNode, RPTBufferedNode.ACTION_SUBTREE_REMOVED);
		trace("end removeSubtree(RPTNode subtreeRoot)");
	}
	
	public synchronized boolean updateNode(IRPTNodeUpdate updatedNode)
	{
		// Only patches a node already in the buffer; otherwise it records nothing and returns
		// false.
		boolean something = false;
		RPTBufferedNode foundNode = findNode(updatedNode.getIdentifier());
		if(null != foundNode)
		{
			foundNode.setAction(RPTBufferedNode.ACTION_SUBTREE_CHANGED, null, updatedNode);
			something = true;
		}
		return something;
	}
	
	public synchronized void updateNodes(IRPTNodeUpdate[] updatedNodes)
	{
		// Treats the array as a top-down path, marking each node on it changed and creating any
		// that are missing.
		resolveNode(updatedNodes);
	}

	/**
	 * Mirrors the children of subtreeRoot recursively as added nodes. Each child is found or
	 * attached by identifier, so a node buffered elsewhere is pulled here, and its old buffered
	 * children are unindexed and removed before the rebuild.
	 */
	private void addChildNodes(RPTBufferedNode node, RPTNode subtreeRoot)
	{
		int childCount = subtreeRoot.getChildCount();
		for(int i = 0; i != childCount; ++i)
		{
			RPTNode child = (RPTNode)subtreeRoot.getChildAt(i);
			RPTBufferedNode bufChild = findOrAttach(node, child.getIdentifier());
			forgetChildren(bufChild);
			bufChild.removeAll();
			bufChild.setAction(RPTBufferedNode.ACTION_SUBTREE_ADDED, child);
	    	addChildNodes(bufChild, child);
		}			
	}

	/**
	 * Merges the given buffered tree into this tree.
	 * @param root root of the tree to merge with
	 */
	public synchronized void mergeWithSubtree(RPTBufferedNode root)
	{
		trace("begin mergeWithSubtree(RPTBufferedNode root)");
		RPTBufferedNode thisRoot = getBufferedRoot();
		mergeChildren(thisRoot, root);
		trace("end mergeWithSubtree(RPTBufferedNode root)");
	}

	public synchronized void clear()
	{
		trace("begin clear()");
		// The fresh root drops any source record the old root had, and the whole index is emptied.
		setRoot(new RPTBufferedNode());
		clearIndex();
		trace("end clear()");
	}
	
	/**
	 * Folds each child of sourceNode into thisNode, matched by identifier through this tree's
	 * index. An unknown child is grafted whole after detachSubtree drops any nodes here that share
	 * identifiers with its descendants. An added or moved child replaces the existing node and its
	 * subtree. A none or changed child is followed only if the existing node is not removed, so
	 * changes under a removed node are ignored. A removed child is applied, then its children are
	 * merged unless the node reports isRoot, in which case its index entries are forgotten.
	 */
	private void mergeChildren(RPTBufferedNode thisNode, RPTBufferedNode sourceNode)
	{
		for(int i = 0; i < sourceNode.getChildCount(); ++i)
		{
			RPTBufferedNode child = (RPTBufferedNode)sourceNode.getChildAt(i);
			RPTBufferedNode bufNode = findNode(child.getIdentifier());
			if(null == bufNode)
			{
				detachSubtree(child);
				thisNode.addChild(child);
				indexSubtree(child);
				continue;
			}
			switch(child.getAction())
			{
			case RPTBufferedNode.ACTION_SUBTREE_ADDED:
			case RPTBufferedNode.ACTION_SUBTREE_MOVED:
				bufNode.removeFromParent();
				forgetSubtree(bufNode);
				thisNode.addChild(child);
				indexSubtree(child);
				break;
			case RPTBufferedNode.ACTION_NONE:
				if(bufNode.getAction() != RPTBufferedNode.ACTION_SUBTREE_REMOVED)
				mergeChildren(bufNode, child);
				break;
			case RPTBufferedNode.ACTION_SUBTREE_REMOVED:
  		    	bufNode.setAction(child.getAction(), null, child.getRecordUpdate());
				if(bufNode.isRoot())
				{
					forgetSubtree(bufNode);
				}
  		    	else
  		    	{
  		    		mergeChildren(bufNode, child);
  		    	}
			  break;
			case RPTBufferedNode.ACTION_SUBTREE_CHANGED:
				if(bufNode.getAction() != RPTBufferedNode.ACTION_SUBTREE_REMOVED)
				{
			    	bufNode.setAction(child.getAction(), null, child.getRecordUpdate());
			    	if(null != child.getSourceRecord())
			    		bufNode.setSourceRecord(child.getSourceRecord());
			    	mergeChildren(bufNode, child);
				}
				break;
			default:
			  break;
			}
		}
	}
	
	protected void setRoot(RPTBufferedNode root)
	{
		super.setRoot(root);
	}

	/**
	 * A new node starts with ACTION_NONE and no identifier of its own, but it is indexed under
	 * identifier at once; callers then set its action or source record. An indexed node under
	 * another parent is moved to parent.
	 */
	private RPTBufferedNode findOrAttach(RPTBufferedNode parent, Object identifier)
	{
		RPTBufferedNode res = findNode(identifier);
		if(null == res)
		{
			res = new RPTBufferedNode();
			putIndex(res, identifier);
			parent.addChild(res);
		}
		else if(res.getParent() != parent)
		{
			res.removeFromParent();
			parent.addChild(res);
		}
			
		return res;
	}
	
	private RPTBufferedNode resolveNode(IRPTNodeUpdate[] parentUpdates) 
	{
		// Starts at the root and treats each update as a child of the previous result, marking it
		// changed. A null entry throws, and an empty array returns the root.
		RPTBufferedNode res = getBufferedRoot();
		for(int i = 0; i < parentUpdates.length; ++i)
		{
			if(parentUpdates[i] == null)
				throw new IllegalStateException("Buffer suppose to have not null update. " + Arrays.asList(parentUpdates));
			res = applyUpdate(res, parentUpdates[i], RPTBufferedNode.ACTION_SUBTREE_CHANGED);
		}
		return res;
	}

	private RPTBufferedNode applyUpdateAt(IRPTNodeUpdate[] parentUpdates, IRPTNodeUpdate nodeUpdate, int action)
	{
		RPTBufferedNode parent = resolveNode(parentUpdates);
		return applyUpdate(parent, nodeUpdate, action);
	}

	/**
	 * Builds missing ancestors first. The source root maps to the buffered root, whose action is
	 * left alone. For example, take source path root, A, B with nothing buffered. B is not found,
	 * so A is resolved; A is also not found, and the root returns the buffered root. A is then
	 * attached there as changed, and B is attached under A with the requested action. A node
	 * already indexed just gets the action.
	 */
	private RPTBufferedNode getOrCreateNode(RPTNode node, int action)
	{
		boolean isRoot = node.isRoot(); 
		RPTBufferedNode parent = isRoot ? getBufferedRoot() : findNode(node.getIdentifier());
		if(parent == null)
		{
			RPTBufferedNode grandparent = getOrCreateNode((RPTNode)node.getParent(), RPTBufferedNode.ACTION_SUBTREE_CHANGED);
			return applyUpdate(grandparent, node, action);
		}
		if(!isRoot)
			parent.setAction(action, node);
		return parent;
	}

	private RPTBufferedNode applyUpdate(RPTBufferedNode parent, IRPTNodeUpdate nodeUpdate, int action)
	{
		RPTBufferedNode nodeBuf = findOrAttach(parent, nodeUpdate.getIdentifier());
		// Added and moved need the update to be an RPTNode, since setAction rebuilds the full
		// record from it; other actions pass it only as an update.
		if(action == RPTBufferedNode.ACTION_SUBTREE_ADDED || action == RPTBufferedNode.ACTION_SUBTREE_MOVED)
			nodeBuf.setAction(action, (RPTNode)nodeUpdate);
		else
		{
			nodeBuf.setAction(action, null, nodeUpdate);
			// A removal that leaves the node reporting isRoot forgets the node's index entries.
			if(action == RPTBufferedNode.ACTION_SUBTREE_REMOVED && nodeBuf.isRoot())
			  forgetSubtree(nodeBuf);
		}	

		// Also replaces the identifier whenever the update's source node is not null.
		nodeBuf.setSourceRecord(nodeUpdate.getSourceNode());
		return nodeBuf;
	}
	
	private void applyUpdateTree(RPTBufferedNode parent, RPTNode nodeUpdate, int action)
	{
		RPTBufferedNode nodeBuf = applyUpdate(parent, nodeUpdate, action);
		if (!nodeBuf.isRoot())
		{
			int childCount = nodeUpdate.getChildCount();
			for(int i = 0; i < childCount; ++i)
				applyUpdate(nodeBuf, (RPTNode)nodeUpdate.getChildAt(i), action);
		}
		else
		{
			// When the node reports isRoot, the entry for the update's identifier is removed as
			// well.
			nodeIndex.remove(nodeUpdate.getIdentifier());
		}
	}
	
	private void putIndex(RPTBufferedNode node, Object id)
	{
		nodeIndex.put(id, node);
	}

	/**
	 * Indexes node and every descendant under their current identifiers.
	 */
	private void indexSubtree(RPTBufferedNode node)
	{
		putIndex(node, node.getIdentifier());
		int cnt = node.getChildCount();
		for(int i = 0; i < cnt; ++i)
		{
			RPTBufferedNode child = (RPTBufferedNode)node.getChildAt(i);
			indexSubtree(child);
		}
	}
	
	private void clearIndex()
	{
		nodeIndex.clear();
	}
	
	private RPTBufferedNode unindex(RPTBufferedNode child)
	{
		return (RPTBufferedNode)nodeIndex.remove(child.getIdentifier());
	}
		
	/**
	 * Drops the index entries of node and its descendants but leaves the nodes in the tree.
	 */
	private void forgetSubtree(RPTBufferedNode node)
	{
		unindex(node);
		forgetChildren(node);
	}
	
	/**
	 * Unlike forgetSubtree, this keeps node's own entry.
	 */
	private void forgetChildren(RPTBufferedNode node)
	{
		int cnt = node.getChildCount();
		for(int i = 0; i < cnt; ++i)
		{
			RPTBufferedNode child = (RPTBufferedNode)node.getChildAt(i);
			forgetSubtree(child);
		}
	}
	
	/**
	 * Works bottom-up, children last to first. For each identifier in node's subtree, it unindexes
	 * the node this tree holds under that identifier and detaches it from its parent; identifiers
	 * not indexed are skipped.
	 */
	private void detachSubtree(RPTBufferedNode node)
	{
		for(int i = node.getChildCount() - 1; i >= 0; --i)
		{
			RPTBufferedNode child = (RPTBufferedNode)node.getChildAt(i);
			detachSubtree(child);
		}
		RPTBufferedNode rem = unindex(node);
		if(null != rem)
			rem.removeFromParent();
	}

	/**
	 * Package-private so NodeConsistencyVisitor can check the index; an unknown identifier yields
	 * null.
	 */
	RPTBufferedNode findNode(Object id)
	{
		return (RPTBufferedNode)nodeIndex.get(id);
	}
	
	/**
	 * The consistency check on the root runs only when DEBUG is true; the method always returns
	 * true.
	 */
	private boolean trace(String msg)
	{
		if(DEBUG)
		{
			new NodeConsistencyVisitor(this, msg).visitNode(root_, null);
		}
		return true;
	}
	
	/**
	 * Renders the full stack trace of ex as a string.
	 */
	String exceptionToString(Throwable ex)
	{
	  StringWriter writer = new StringWriter();
	  PrintWriter printWriter = new PrintWriter(writer);
	  ex.printStackTrace(printWriter);
	  printWriter.flush();
	  return writer.toString();
	}
	
	
}
