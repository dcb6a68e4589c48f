package com.zalrizo.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Simple representation of an tree node. <b>NOTE:</b> Tree node always
 * remembers their's parent and level given during inserting to parent. If node
 * will be inserted into other parent and it blongs to another level, then level
 * will be set correctly. But, in the same time, expect "side effects" of this
 * case to an node level.
 * 
 */
public class TreeNode implements Serializable
{
    /**
     * Types are noted where the code says something about them; the nested Chunk type is commented
     * at its declaration.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default empty array of tree nodes.
     */
    public static final TreeNode[] EMPTY_ARRAY = new TreeNode[ 0 ];

    /**
     * Default initial capacity for children collection of this
     * node.
     */
    private static final int initialCapacity = 4;

    /**
     * Maximal size of a chunk (see {@link Chunk}).
     */
    private static final int chunkCapacity = 100;

    /**
     * Parent of this <code>TreeNode</code>. If this node has no parent
     * then it is root of tree.
     */
    protected TreeNode parent_;

    /**
     * Zero-based index of child inside a {@link #parent_}.
     * <p/>
     * Local index equals to index in {@link #parent_}'s list of children
     * if {@link #advancedIndexing} flag is off.
     * <p/>
     * Otherwise local index must be summed with the offset stored into
     * the chunk ({@link #chunk}) to get index in {@link #parent_}'s list
     * of children. 
     */
    private int localIndex;

    /**
     * Collection of children this <code>TreeNode</code>.
     */
    protected ArrayList< TreeNode > children_;

    /**
     * Indicates level of this node in tree.
     */
    protected int level_;

    /**
     * Flag telling that advanced children indexing is in use,
     * otherwise default one.
     */
    private boolean advancedIndexing;
    
    /**
     * Chunk ({@link Chunk}) to which this tree node is related
     * excluding the case when it relates to default one.
     * <p/>
     * Note: chunk is not <code>null</code> if the following coditions is
     * fulfilled:
     * <ol>
     *     <li>advanced indexing is in use by the parent,
     *     <li>tree node is not root (see {@link #isRoot()}).
     * </ol>
     */
    private Chunk chunk;
    
    /**
     * List of all chunks ({@link Chunk}) of this node's children.
     * <p/>
     * Note: chunks is not <code>null</code> if the following coditions is
     * fulfilled:
     * <ol>
     *     <li><code>advancedIndexing</code> field is <code>true</code>, and
     *     <li>at least one child has been inserted into this node.
     * </ol>
     */
    private ArrayList<Chunk> chunks;

    /**
     * Find first common ancestor of given tree nodes, if firstNode == secondNode
     * then first node will be returned.
     * 
     * @param firstNode
     *            - first node.
     * @param secondNode
     *            - second node.
     * 
     * @return {@link TreeNode} or <code>null</code> if common ancestor has not
     *         found.
     */
    public static TreeNode getSharedAncestor( TreeNode firstNode, TreeNode secondNode )
    {
        // Checked before the null test, so two nulls return null and a node paired with itself
        // returns itself.
        if (firstNode == secondNode)
		{
			return firstNode;
		}

        if (firstNode == null || secondNode == null)
        {
            return null;
        }

        // Levels must match real depth. The deeper node is raised by the level difference so both
        // then climb in step. Example: levels 5 and 3 lift the deeper node two parents first.
        int dif = firstNode.getLevel();
        int difp = secondNode.getLevel();

        TreeNode thenode;
        TreeNode theparent;

        if (difp > dif)
        {
            thenode = secondNode;
            theparent = firstNode;
            dif = difp - dif;
        }
        else
        {

            thenode = firstNode;
            theparent = secondNode;
            dif = dif - difp;
        }

        while (dif > 0)
        {
            thenode = thenode.getParent();
            --dif;
        }

        // From equal depth both nodes climb one parent per step. The first node they share is the
        // answer; reaching a root on either side means the nodes are in separate trees.
        while (true)
        {
            if (thenode == theparent)
			{
				return thenode;
			}

            thenode = thenode.getParent();
            theparent = theparent.getParent();

            if (thenode == null || theparent == null)
			{
				break;
			}
        }

        return null;
    }

    /**
     * List of nodes collected by <code>collectChildrenFor</code> method
     */
    protected final static ArrayList< TreeNode > CollectedChildren_ = new ArrayList< TreeNode >();

    /**
     * Gets array which contain all children of nodes in <code>nodes</code>
     * array.
     * 
     * @param parents
     *            array of parent nodes.
     * 
     * @return all children for <code>parents</code> nodes.
     */
    public static TreeNode[] collectChildrenFor( TreeNode[] parents )
    {
        if (parents == null)
        {
            return null;
        }

        // Results accumulate in the static CollectedChildren_ list, which every call reuses and
        // which is cleared only when it holds something. Order is parent by parent, with each
        // parent's children in index order.
        for (TreeNode parent : parents)
        {

            int nchilds = parent.getChildCount();

            for (int childId = 0; childId < nchilds; ++childId)
            {
                TreeNode childnode = parent.getChildAt( childId );

                CollectedChildren_.add( childnode );
            }
        }

        if (CollectedChildren_.size() > 0)
        {
        	TreeNode[] result = CollectedChildren_.toArray( new TreeNode[ CollectedChildren_.size() ] );

            CollectedChildren_.clear();

            return result;
        }

        // When nothing was collected, the shared EMPTY_ARRAY is returned, not a new array.
        return EMPTY_ARRAY;
    }

    /**
     * Collects tree nodes on certain level.
     * 
     * @param listleveltofind
     *            level of nodes to collect.
     * @param parent
     *            node to analyze.
     * @param listmytoCollect
     *            list in which nodes will be collected.
     */
    public static void collectNodesOnLevel( int listleveltofind, TreeNode parent,	ArrayList< TreeNode > listmytoCollect )
    {
        // A node on the target level is collected without visiting its subtree. Otherwise the
        // whole subtree is searched depth first, so a level above the start node collects nothing.
        if (parent.getLevel() == listleveltofind)
        {
        	listmytoCollect.add( parent );
        }
        else
        {
            int nchilds = parent.getChildCount();
            for (int j = 0; j < nchilds; j++)
            {
                TreeNode childnode = parent.getChildAt( j );

                collectNodesOnLevel( listleveltofind, childnode, listmytoCollect );
            }
        }
    }

    /**
     * Constructor.
     */
    public TreeNode()
    {
        level_ = 0;
        // -1 marks a node outside any parent; getIndexInParent returns it unchanged for such
        // nodes.
        localIndex = -1;
        parent_ = null;
        children_ = null;
        advancedIndexing = false;
        chunk = null;
        chunks = null;
    }

    /**
     * Constructor. Initializes children collection with specified initial
     * capacity.
     * 
     * @param initChildsCapacity
     *            The initial number of elements the children collection can
     *            hold.
     */
    public TreeNode( int initChildsCapacity )
    {
        this();
        children_ = new ArrayList< TreeNode >( initChildsCapacity );
    }

    /**
     * Returns iterator over children.
     * 
     * @return iterator over children.
     */
    public ISizedIterator< TreeNode > getChildren()
    {
    	// A node that never had children yields an empty iterator instead of failing.
    	return SizedIteratorUtil.newSizedIterator( children_ != null ? children_ : Collections.< TreeNode >emptyList() , true ); 
    }

    /**
     * Returns the child of this node at <code>index</code>.
     * 
     * @param index
     *            index of child in the children array.
     * @return the child of this node at <code>index</code>.
     * 
     * @exception IllegalStateException
     *                thrown if this tree node has no children.
     * 
     * @see javax.swing.tree.TreeNode#getChildAt(int)
     */
    public TreeNode getChildAt( int index )
    {
        // Only a list that was never created throws here. Once children have been added and all
        // removed, the empty list fails with the list's own index error.
        if (children_ == null)
        {
            throw new IllegalStateException( "Tree node has no childs" );
        }
        return children_.get( index );
    }

    /**
     * Returns the number of children of this node; if it has none the result is
     * zero.
     * 
     * @return the number of children of this node.
     * 
     * @see javax.swing.tree.TreeNode#getChildCount()
     */
    public int getChildCount()
    {
        return (children_ != null) ? children_.size() : 0;
    }

    /**
     * Returns the index of node in the receivers children. If the receiver does
     * not contain node, -1 will be returned.
     * 
     * @param node
     *            node to get index for.
     * 
     * @return the index of node in the receivers children.
     * 
     * @see javax.swing.tree.TreeNode#getIndex(javax.swing.tree.TreeNode)
     */
    public int getIndex( TreeNode node )
    {
        // Membership is decided by the parent reference alone, so the children are not searched.
        return (node.parent_) == this ? node.getIndexInParent() : -1;
    }

    /**
     * Returns the parent of this node.
     * 
     * @return the parent of this node; or <code>null</code> if this node has
     *         no parent.
     * 
     * @see javax.swing.tree.TreeNode#getParent()
     */
    public TreeNode getParent()
    {
        return parent_;
    }

    /**
     * Sets parent node.
     * 
     * @param parent
     *            node to set parent.
     */
    protected void setParent( TreeNode parent )
    {
        parent_ = parent;
    }
    
    /**
     * Turns on or off advanced children indexing
     * based on chunks of children.
     * 
     * @param advancedIndexing flag indicating to turn on or off
     *     the advanced indexing of tree node children.
     *     
     * @throws IllegalStateException if this node already have children.
     */
    public void setAdvancedIndexing(boolean advancedIndexing) {
        // Switching is refused once children exist, because their localIndex and chunk were set
        // under the current scheme.
        if(children_ != null && !children_.isEmpty()) {
            throw new IllegalStateException();
        }
        
        this.advancedIndexing = advancedIndexing;
    }

    /**
     * Adds child to this node. Notes, that new child will appends to end of this
     * <code>TreeNode</code> children collection, i.e. its index.
     * 
     * @param child
     *            new child to remember
     *            
     * @see #insertChildAt(TreeNode, int)
     */
    public void addChild( TreeNode child )
    {
        insertChildAt( child, getChildCount() );
    }

    /**
     * Inserts child into children collection at specified index.
     * 
     * @param child
     *            child to remember.
     * @param index
     *            the index of <code>child</code>
     * 
     * @exception IllegalArgumentException
     *                - thrown if <code>child</code> is <code>null</code>.
     */
    public void insertChildAt( TreeNode child, int index )
    {
        if (child == null)
        {
            throw new IllegalArgumentException( "Child cannot be null" );
        }

        // The list is allocated lazily on the first insert.
        if (children_ == null)
        {
            children_ = new ArrayList< TreeNode >( initialCapacity );
        }

        if(!advancedIndexing) {
            // An index at or past the end appends.
            if ( index >= getChildCount() )
			{
				index = getChildCount();
				children_.add( child );
			}
            else
            {
                children_.add( index, child );
            }
            
            child.localIndex = index;
            
            // Children after the insertion point moved right by one, so their positions are
            // rewritten.
            reindexChildren(index + 1);
        } else {
            // Children are grouped in consecutive chunks of at most chunkCapacity, and a child's
            // position is its chunk's offset plus its localIndex. An insert therefore renumbers
            // only one chunk and shifts the offsets of later chunks.
            if(chunks == null) {
                chunks = new ArrayList< Chunk >(0);
            }
            
            Chunk nodechunk;
            
            if(index >= getChildCount()) {
                /*
                 * If index of inserting at index is greater
                 * than amount of node children add to its end
                 * without need of reindexing together with
                 * a creating/selection of the chunk.
                 */
                children_.add( child );
                
                // Appends go to the last chunk, or to a new chunk starting right after it when
                // there is none or it is full.
                nodechunk = chunks.isEmpty() ? null : chunks.get(chunks.size() - 1);
                if(nodechunk == null || nodechunk.isFull()) {
                    nodechunk = new Chunk(nodechunk);
                    chunks.add(nodechunk);
                }
                
                child.chunk = nodechunk;
                child.localIndex = nodechunk.onChildAdded();
                
            } else { /* i.e. if index of inserting at is within current bounds */
                // The new child takes the slot of the child now at index and joins that child's
                // chunk.
                TreeNode other = children_.get( index );
                Chunk otherchunk = other.chunk;
                
                int i = other.localIndex;
                // Fullness is read before the insert changes anything; a full chunk is split.
                boolean stolen_a_half = otherchunk.isFull();
                
                children_.add( index, child );
                
                if(!stolen_a_half) {
                    // With room left, the chunk grows by one and members from the insert point
                    // shift their localIndex up by one until the next chunk begins.
                    otherchunk.onChildAdded();
                    child.chunk = otherchunk;
                    child.localIndex = i++;
                    
                    final int __SIZE = children_.size();
                    for(int next = index + 1; next < __SIZE; ++next) {
                        TreeNode nextChild = children_.get(next);
                        
                        if(nextChild.chunk != otherchunk)
                            break;

                        nextChild.localIndex = i++;
                    }
                } else { /* i.e. if other chunk was already filled */
                    // The chunk keeps its first half and a new chunk right after it takes the
                    // rest. Example: a full chunk at offset 200 with an insert at local 30 keeps
                    // 50 members at offset 200. The new chunk holds 51 at offset 250, and every
                    // later chunk gets offset and index plus one.
                    final int __HALF = chunkCapacity / 2;
                    otherchunk.size = __HALF;
                    
                    // An insert in the first half places the child there. Otherwise the child lies
                    // in the second half and the loop below assigns it.
                    if(i < __HALF) { /* i.e. if index at which to insert is in first half */
                        child.chunk = otherchunk;
                        child.localIndex = i++;
                        
                        final int __SIZE = children_.size();
                        for(int next = index + 1; next < __SIZE; ++next) {
                            TreeNode nextChild = children_.get(next);
                            
                            if(nextChild.chunk != otherchunk)
                                break;
                            
                            nextChild.localIndex = i++;
                        }
                    }
                    
                    /*
                     * We steal a half of the other chunk as
                     * our target.
                     */
                    int offset = otherchunk.getNextOffset();
                    final int size = __HALF + 1; // the second half plus the inserted child
                    Chunk chunk = new Chunk(otherchunk);
                    // The new chunk goes into the list at its own index, right after the split
                    // chunk.
                    chunks.add(chunk.getIndex(), chunk);
                    chunk.size = size;
                    
                    final int __SIZE = size;
                    for(int next = 0; next < __SIZE; ++next) {
                        TreeNode nextChild = children_.get(offset++);
                        nextChild.chunk = chunk;
                        nextChild.localIndex = next;
                    }
                    
                    // The loop below must start after the new chunk, whose offset and index are
                    // already correct.
                    otherchunk = chunk;
                }
                
                /*
                 * All the following chunks get their offset incremented.
                 * If a full chunk was split, their indices shift as well
                 * because of the newly inserted chunk.
                 */
                for(int next = chunks.size() - 1; next > otherchunk.getIndex() ; --next) {
                    Chunk chunkToIncrement = chunks.get(next);
                    ++chunkToIncrement.offset;
                    if(stolen_a_half)
                        ++chunkToIncrement.index;
                }
            }
        }
        
        // A child still listed under another parent is not removed from it; detach it first with
        // removeFromParent. setLevel relevels the child's whole subtree.
        child.setParent( this );
        child.setLevel( getLevel() + 1 );
    }

    /**
     * Returns <code>true</code> if this node has no children.
     * 
     * @return <code>true</code> if this node has no children.
     * 
     * @see javax.swing.tree.TreeNode#isLeaf()
     */
    public boolean isLeaf()
    {
        return getChildCount() == 0;
    }

    /**
     * Returns <code>true</code> if this node is root.
     * 
     * @return <code>true</code> if this node is root.
     */
    public boolean isRoot()
    {
        return parent_ == null;
    }

    /**
     * Removes child at <code>position</code>.
     * 
     * @param position
     *            position of child to remove.
     * 
     * @exception IllegalStateException
     *                thrown if this tree node has no children.
     */
    public void remove( int position )
    {
        if (children_ == null)
		{
			throw new IllegalStateException( "Cannot remove, because tree has no childs" );
		}
        else
		{
			// An out-of-range position fails in the list's get before anything changes.
			remove( children_.get( position ) );
		}
    }
    
    /**
     * Removes the specific child.
     * 
     * @param node the node to search in children
     *     whether it is present to remove.
     */
    public void remove(TreeNode node) {
        // The parent reference decides membership; any other node only logs an error and changes
        // nothing.
        if (node.getParent() == this) {
            node.setParent( null );
            // getIndexInParent reads chunk and localIndex, not the parent, so clearing the parent
            // first does not affect it.
            final int index = node.getIndexInParent();
            children_.remove(index);
            if(advancedIndexing) {
                int i = node.localIndex;
                Chunk chunk = node.chunk;
                /*
                 * Pay attention on order of execution.
                 */
                chunk.onChildRemoved();
                // This is read after onChildRemoved, so it is true exactly when the removed node
                // was the chunk's last member.
                final boolean all_the_chunk = chunk.isEmpty();
                
                final int __SIZE = children_.size();
                /*
                 * Renumber only the following children of the same chunk.
                 */
                for(int next = index; next < __SIZE; ++next) {
                    TreeNode nextChild = children_.get(next);

                    if(nextChild.chunk != chunk)
                        break;
                    
                    nextChild.localIndex = i++;
                }
                
                /*
                 * Note: offsets or indexes of any chunks of
                 * ancestors are not affected obviously,
                 * so we need to update our chunks to the end
                 * of chain.
                 */
                for(int next = chunks.size() - 1; next > chunk.getIndex() ; --next) {
                    // Later chunks move one position left. If the chunk became empty, their index
                    // also drops, and chunks.remove below still uses the emptied chunk's unchanged
                    // index.
                    Chunk chunkToIncrement = chunks.get(next);
                    --chunkToIncrement.offset;
                    if(all_the_chunk)
                        --chunkToIncrement.index;
                }
                
                if(all_the_chunk) {
                    chunks.remove(chunk.index);
                }
             } else {
                reindexChildren(index);
            }

            // The detached node becomes a root at level 0, and its subtree is relevelled from 1.
            node.localIndex = -1;
            node.setLevel( 0 );
            node.chunk = null;
        }
        else
        {
            GlobalSystem.getLogFacility().error().write(
                            new IllegalStateException(
                            "Cannot remove non-existent child"));
        }
    }

    /**
     * Removes all children from this node.
     */
    public void removeAll()
    {
        // Removal runs from the end so earlier positions stay valid; with no children the loop
        // does not run.
        for (int i = getChildCount() - 1; i >= 0; --i)
        {
            remove( i );
        }
    }
    
    /**
     * Update indices in the children array accoring to the advanced
     * indexing status.
     */
    protected void updateIndicesForChildren() {
        if(advancedIndexing) {
            // All children are repacked from the front into chunks of chunkCapacity. Existing
            // chunk objects are reused in list order and the surplus is dropped, so the list must
            // already hold enough chunks. Example: 250 children give sizes 100, 100 and 50 at
            // offsets 0, 100 and 200.
            Chunk chunk = null;
            int i = 0;
            int chunkIndex = 0;
            final int __SIZE = getChildCount();
            while(i < __SIZE) {
                if(chunk == null || chunk.isFull()) {
                    chunk = chunks.get(chunkIndex++);
                    chunk.size = 0;
                    chunk.offset = i;
                    chunk.index = chunkIndex - 1;
                }
                
                TreeNode child = getChildAt(i++);
                child.chunk = chunk;
                child.localIndex = chunk.onChildAdded();
            }
            
            while(chunks.size() > chunkIndex) {
                chunks.remove(chunks.size() - 1);
            }
        } else {
            reindexChildren(0);
        }
    }

    /**
     * Reindexes all children of this node starting from <code>offset</code>
     * This updating do not consider an advanced indexing status
     * ({@link #advancedIndexing}).
     * 
     * @param offset the offset to start updating indices from. 
     */
    private void reindexChildren(int offset) {
        final int __SIZE = getChildCount();
        for( int i = offset; i < __SIZE; ++i)
        {
            getChildAt( i ).localIndex = i;
        }
    }

    /**
     * Removers this node from its parent, but only if this node has parent. Do
     * nothing otherwise.
     */
    public void removeFromParent()
    {
        if (parent_ != null)
		{
			parent_.remove( this );
		}
    }

    /**
     * Gets <code>TreeNode</code> index in parent.
     * 
     * @return index in parent.
     */
    public int getIndexInParent()
    {
		// Without a chunk, localIndex is the position itself; a detached node returns -1.
		return chunk != null ? chunk.getOffset() + localIndex : localIndex;
    }

    /**
     * Sets this node's level. Also sets level for all children in <b>subtree</b>.
     * 
     * @param level
     *            node's level.
     */
    protected void setLevel( int level )
    {
        level_ = level;
        // A child already one level deeper is skipped together with its subtree, relying on every
        // subtree keeping parent level plus one.
        for (int i = 0; i < getChildCount(); ++i)
        {
            if (getChildAt( i ).getLevel() != (level + 1))
            {
                getChildAt( i ).setLevel( level + 1 );
            }
        }
    }

    /**
     * Gets node level.
     * 
     * @return Returns the level_.
     */
    public int getLevel()
    {
        return level_;
    }

    /**
     * Gets preceding node of the parent in this receivers children.
     * 
     * @return preceding node of the parent; <code>null</code> if the receiver
     *         has no parent or is the first child.
     */
    public TreeNode getPreviousSibling()
    {
        if (parent_ == null)
		{
			return null;
		}

        int currentIndex = getIndexInParent();
        currentIndex--;

        return (currentIndex >= 0) ? parent_.children_.get( currentIndex ) : null;
    }

    /**
     * Gets the next sibling node of the parent in this receivers children.
     * 
     * @return the next sibling node of the parent; <code>null</code> if the
     *         receiver has no parent or is the last child.
     */
    public TreeNode getNextSibling()
    {
        if (parent_ == null)
		{
			return null;
		}

        int currentIndex = getIndexInParent();
        currentIndex++;

        return (currentIndex < parent_.children_.size()) ? parent_.children_.get( currentIndex ) : null;
    }

    /**
     * Returns <code>true</code> if this node is first sibling of its parent;
     * <code>false</code> otherwise.
     * 
     * @return <code>true</code> if this node is first sibling of its parent;
     *         <code>false</code> otherwise.
     */
    public boolean isFirstSibling()
    {
        int indexInParent = getIndexInParent();
        // A root returns -1 here and so counts as first.
        return indexInParent <= 0;
    }

    /**
     * Returns <code>true</code>, if this node is the last child of its parent.
     * 
     * @return <code>true</code>, if this node is the last child of its
     *         parent.
     */
    public boolean isLastSibling()
    {
        return (parent_ != null) ? getIndexInParent() == parent_.getChildCount() - 1 : true;
    }

    /**
     * Gets path from root to this node. Nodes will be separed by the
     * <code>separator</code>.
     * 
     * @param separator
     *            separator used to divide nodes names in path.
     * 
     * @return path from root to this node.
     */
    public String getPathString( String separator )
    {
        // Each ancestor is prepended, and the separator is inserted right after it. Example: leaf
        // under a under root with "/" gives root/a/leaf.
        StringBuilder res = new StringBuilder( toString() );
        TreeNode anode = this;

        while (!anode.isRoot())
        {
            anode = anode.getParent();
            String s = anode.toString();
            res.insert( 0, s );
            res.insert( s.length(), separator );
        }

        return res.toString();
    }

    /**
     * Returns path between root and this node as indices.
     * 
     * @return path between root and this node.
     */
    public int[] getPathIndices()
    {
        // There is one slot per level, filled bottom up at level - 1, and the root contributes
        // nothing. Example: a level 2 node gives its parent's index in the root, then its own
        // index.
        int[] res = new int[ getLevel() ];
        TreeNode anode = this;

        while (anode.getParent() != null)
        {
            res[ anode.getLevel() - 1 ] = anode.getIndexInParent();
            anode = anode.getParent();
        }

        return res;
    }

    /**
     * Gets all nodes between root and this node as array.
     * 
     * @return nodes between root and this node.
     */
    public TreeNode[] getPath()
    {
        return getPath( EMPTY_ARRAY );
    }

    /**
     * Gets all nodes between root and this node as array.
     * 
     * @param nodeArrayType
     *            defines type of result array.
     * 
     * @return nodes between root and this node.
     */
    protected TreeNode[] getPath( TreeNode[] nodeArrayType )
    {
        TreeNode[] arr = null;
        TreeNode anode = getParent();

        // A supplied array that is long enough is filled in place, with entries past the level
        // left untouched. Otherwise a new array of the same component type is made. The ancestor
        // at level k goes to slot k, so this node is excluded.
        if (nodeArrayType.length < getLevel())
        {
            arr = ( TreeNode[] ) Array.newInstance(	nodeArrayType.getClass().getComponentType(), getLevel() );
        }
        else
        {
            arr = nodeArrayType;
        }

        while (anode != null)
        {
            arr[ anode.getLevel() ] = anode;
            anode = anode.getParent();
        }

        return arr;
    }

    /**
     * Gets all nodes between root and this node included.
     * 
     * @return nodes between root and this node included.
     * 
     * @see #getPath()
     */
    public TreeNode[] getPathInclusive()
    {
        TreeNode[] path = getPath();
        TreeNode[] includePath = new TreeNode[ path.length + 1 ];

        System.arraycopy( path, 0, includePath, 0, path.length );

        includePath[ path.length ] = this;

        return includePath;
    }

    /**
     * Gets node by index path.
     * 
     * @param indices
     *            indices path to node.
     * 
     * @return node by index path.
     */
    public TreeNode getNode( int[] indices )
    {
        TreeNode n = this;

        // An empty index path returns this node; an index out of range throws from the child list.
        for (int aindex : indices)
        {
            n = n.getChildAt( aindex );
            if (n == null)
            {
                break;
            }
        }

        return n;
    }

    /**
     * Gets iterator throw all ancestor of this node. Iterator received raw
     * parent and thin returns parent of parent.
     * 
     * @return iterator throw all ancestor of this node.
     */
    public Iterator< TreeNode > getPathIterator()
    {
        final TreeNode node = this;

        return new Iterator< TreeNode >()
        {
            // Iteration starts at the parent, so this node itself is never returned.
            private TreeNode current = node.getParent();

            @Override
            public boolean hasNext()
            {
                return current != null;
            }

            @Override
            public TreeNode next()
            {
                TreeNode toReturn = current;

                current = current.getParent();

                return toReturn;
            }

            @Override
            public void remove()
            {
                throw new UnsupportedOperationException();
            }
        };
    }
    
    /**
     * A run of consecutive children of one parent. index is its position in the parent's chunks
     * list, and offset is the position of its first member in the children list. size is its
     * member count, at most chunkCapacity.
     */
    private static class Chunk {
        private int index, offset, size;
        
        public Chunk(Chunk prev) {
            if(prev == null) {
                index = 0;
                offset = 0;
            } else {
                index = prev.index + 1;
                // The new chunk starts right after prev: a chunk at offset 100 with size 50 gives
                // offset 150.
                offset = prev.getNextOffset();
            }
        }
        
        public int getIndex() {
            return index;
        }
        
        public final int getOffset() {
            return offset;
        }

        public final int getSize() {
            return size;
        }

        public final int onChildAdded() {
            // Returns the old size, which becomes the new member's localIndex.
            return size++;
        }
        
        public final void onChildRemoved() {
            --size;
        }
        
        public final boolean isFull() {
            return size == chunkCapacity;
        }
        
        public final boolean isEmpty() {
            return size == 0;
        }
        
        public final int getNextOffset() {
            return offset + size;
        }
    }
}
