/*
 * Holds one node of a change buffer. The node records which action (added, moved, changed, removed
 * or none) applies to the subtree under it. It also holds either a full record (added or moved) or
 * a partial record update (changed or removed), the identifier it is indexed by, and the source
 * report node it mirrors. setAction folds each new event into the state the node already holds,
 * and RPTBufferedTree calls it while building the buffer. writeExternal and readExternal carry the
 * node's own fields in one fixed order. The toString methods print the whole subtree with one tab
 * of indent per level.
 */
package com.zalrizo.report.buffered.tree;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecord;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.TreeNode;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Represents a node of the buffered report tree.
 */
public class RPTBufferedNode extends TreeNode implements IDebugStringProvider, Cloneable
{
	
	private static final long serialVersionUID = -2214474871670877241L;

	/**
	 * Indicates that the subtree was added. 
	 */
	public static final int ACTION_SUBTREE_ADDED = 0;

	/**
	 * Indicates that the subtree was changed. 
	 */
	public static final int ACTION_SUBTREE_CHANGED = 1;


	/**
	 * Indicates that the subtree was removed. 
	 */
	public static final int ACTION_SUBTREE_REMOVED = 2;

	/**
	 * Indicates no action (no operation) to buffer node.
	 */
	public static final int ACTION_NONE = 3;
	
	/**
	 * Indicates that the subtree was moved. 
	 */
	public static final int ACTION_SUBTREE_MOVED = 4;
		
	/**
	 * Shared zero-length arrays that fill the record update built for a removal, which carries
	 * only an identifier and a context.
	 */
	private static final int[] emptyInts = new int[0];
	private static final double[] emptyDoubles = new double[0];
	private static final String[] emptyStrings = new String[0];
			
	/**
	 * Transient, like the fields below, so default serialization skips them. writeExternal and
	 * readExternal carry action, retained, the record or update and the identifier, but not
	 * sourceNode or actions_.
	 */
	private transient int action = ACTION_NONE;
	
	private transient RPTDefaultRecord record;
	private transient RPTDefaultRecordUpdate recordUpdate;
	private transient Long identifier;	
	private transient RPTNode sourceNode;
	/**
	 * False once the node is marked added while it had ACTION_NONE, or when it is constructed as
	 * added. Removing such a node, when it has no parent or a removed parent, detaches it instead
	 * of recording a removal.
	 */
	private transient boolean retained = true;
	
	/**
	 * validate requires this history to be non-empty on every non-root node.
	 */
	public transient IntArrayList actions_;
	
	protected RPTBufferedNode()
	{
	}
	
	/**
	 * Passes node to setAction both as source and as update. retained is then reset from the given
	 * action alone, so only ACTION_SUBTREE_ADDED yields false.
	 */
	public RPTBufferedNode(RPTNode node, int action)
	{
		setAction(action, node, node);
		if(node != null)
			setSourceRecord(node);
		retained = action != ACTION_SUBTREE_ADDED;
	}
	
	public int getAction()
	{
		return action;
	}
	
	public IRPTRecord getRecord()
	{
		return record;
	}
	
	public IRPTRecordUpdate getRecordUpdate()
	{
		return recordUpdate;
	}
	
	public Object getIdentifier()
	{
		return identifier;
	}
	
	public void setSourceRecord(RPTNode node)
	{
		setSourceRecord(node, true);
	}
	
	public void setSourceRecord(RPTNode node, boolean updateIdentifier)
	{		
		sourceNode = node;
		// The updateIdentifier flag tells whether the identifier
		// should be taken from the source node.
		if(null != sourceNode && updateIdentifier) 
			identifier = sourceNode.getIdentifier();
	}
	
	public RPTNode getSourceRecord()
	{
		return sourceNode;
	}
	
	public void setAction(int newAction, RPTNode node)
	{
		setAction(newAction, node, node);
	}
	
	/**
	 * Added and moved rebuild the full record from node. Changed patches whatever record or update
	 * is already held, removed swaps in an empty update, and none clears both. Any other value
	 * throws IllegalStateException.
	 */
	public void setAction(int newAction, RPTNode node, IRPTRecordUpdate update)
	{

		switch(newAction)
		{
		
			case ACTION_SUBTREE_ADDED:
				// A node marked added while it still had no action is treated as not having
				// existed before buffering.
				if (action == ACTION_NONE)
					retained = false;
		    	action = newAction;
		   		record = new RPTDefaultRecord(node.getGroupValue(), node);
		   		recordUpdate = null;
		    	setSourceRecord(node);
			 	break;

			case ACTION_SUBTREE_MOVED:
				// An added node that moves keeps ACTION_SUBTREE_ADDED, and any other state becomes
				// moved. In both cases the record is rebuilt from node.
				if (action != ACTION_SUBTREE_ADDED)
		    		action = newAction;
				record = new RPTDefaultRecord(node.getGroupValue(), node);
		   		recordUpdate = null;
		   		setSourceRecord(node);
				break;
		    case ACTION_SUBTREE_CHANGED:
		    	// Added and moved nodes keep their action, because their full record absorbs the
		    	// change below.
		    	if (action == ACTION_SUBTREE_REMOVED)
		    		throw new IllegalStateException("Removed node cannot be changed");
		    	if (action != ACTION_SUBTREE_ADDED && action != ACTION_SUBTREE_MOVED) 
		    		action = newAction;
		    	// There are three cases. A full record is patched in place. The first change on a
		    	// node without a record builds an update from this one and takes its identifier if
		    	// that is a Long. Later changes merge into that update.
		    	if(record != null)
		    	{
		        	record.updateFieldValues(update);					        		
		    	}
		    	else if (recordUpdate == null)
		    	{
		    		recordUpdate = update.createDefaultUpdate();
		    		if (update.getIdentifier() instanceof Long)
		    			identifier = (Long)update.getIdentifier();
		    	}
		    	else
		    	{
			    	recordUpdate.merge(update);		    		
		    	}
		        break;
		    	
		    case ACTION_SUBTREE_REMOVED:
		    	// A node that was added within this buffer is simply dropped
		    	// when it has no parent or its parent is removed as well.
		    	if (!retained && (null == parent_ || ((RPTBufferedNode)parent_).action == ACTION_SUBTREE_REMOVED))
		    	{
		    		removeFromParent();
		    		break;
		    	}
		    	action = newAction;
		    	
		    	// When the removal is recorded, its identifier and context come from the source
		    	// node if no update is given, and otherwise from the update.
		    	Object id;
		    	IRPTRecordContext context;		    	
		    	if(null == update)
		    	{
		    		id = sourceNode.getIdentifier();
		    		context = sourceNode.getRecordContext();
		    	}
		    	else
		    	{
		    		id = update.getIdentifier();
		    		context = update.getRecordContext();
		    	}
		    	
		    	if(id instanceof Long)
		    		identifier = (Long)id;

		    	// The full record is dropped so that this empty update alone describes the removed
		    	// node.
		    	recordUpdate = new RPTDefaultRecordUpdate(id, emptyInts, emptyInts, emptyDoubles, emptyStrings, context);
		    	record = null;
		        break;
		        
		    case ACTION_NONE:
		    	action = newAction;
		    	record = null;
		    	recordUpdate = null;
		    	break;    	
		    	
		    default:
		    	throw new IllegalStateException("Unknown action type");
	    }		
	}
	
	/**
	 * Gives this node and every descendant the context of its level, at index getLevel() - 1, so a
	 * level 3 node takes context 2. A full record always receives one. An update receives one only
	 * when getLevelCount() reaches its level; for example, a level 3 node needs at least 3
	 * contexts. Null children are skipped.
	 */
	protected void setRecordContexts(RPTTreeEventContext levelContexts)
	{		
		if (record != null)
			record.setRecordContext(levelContexts.getLevelContextAt(getLevel() - 1));
		else if (recordUpdate != null)
			if (levelContexts.getLevelCount() >= getLevel())
				recordUpdate.setRecordContext(levelContexts.getLevelContextAt(getLevel() - 1));
		int cnt = getChildCount();
		for (int i = 0; i < cnt; ++i)
		{
        	RPTBufferedNode child = (RPTBufferedNode)getChildAt(i);
        	if(child != null)
        		child.setRecordContexts(levelContexts);
        }
	}
	
	/**
	 * Adds all children of this node to the given list.
	 * @param array list to add the children to
	 */
	public void addAllChildrenTo(ArrayList array)
	{
		int cnt = getChildCount();
		for(int i = 0; i < cnt; i++)
		{
			array.add(getChildAt(i));
		}
	}		
	
	@Override
    public Object clone()
    {
		try
		{
			// super.clone copies fields shallowly, including the children list reference. Each
			// child is therefore cloned recursively into a fresh list and added to the copy, so
			// the clone owns its own subtree.
			RPTBufferedNode clone = (RPTBufferedNode)super.clone();
			int n = getChildCount();
			if(n > 0)
			{
				clone.children_ = new ArrayList(n);
				for(int i = 0; i < n; ++i)
					clone.addChild((RPTBufferedNode)((RPTBufferedNode)children_.get(i)).clone());			
			}
			return clone;
		}
		catch(CloneNotSupportedException e)
		{
			throw (InternalError)new InternalError(e.getMessage()).initCause(e);
		}
    }	  
	
    @Override
    public String toString(int detailLevel)
    {
    	StringBuilder buf = new StringBuilder();
    	// One tab per level lines nested nodes up as a tree.
    	for (int i = 0; i < getLevel(); ++i)
    	{
    		buf.append('\t');
    	}
    	
    	// A full record prints its own identifier followed by the node's identifier in
    	// parentheses, while an update prints only its identifier.
    	Object identifier = null;
    	if (record != null)
    		identifier = record.getIdentifier() + " (" + this.identifier + ")";
    	else if (recordUpdate != null)
    		identifier = recordUpdate.getIdentifier();
    	
    	String action = null;
    	// The letters a, m and c mark added, moved and changed. Every other action, ACTION_NONE
    	// included, prints r.
    	if(this.action == ACTION_SUBTREE_ADDED)
    		action = "a";
    	else if (this.action == ACTION_SUBTREE_MOVED)
    		action = "m";
    	else if (this.action == ACTION_SUBTREE_CHANGED)
    		action = "c";  		  		
    	else
    		action = "r";
    	if (identifier != null)
    		buf.append(identifier + "  *" + action);
    	else
    		buf.append("<node data is NULL>");

    	// If detailLevel is not 0 then we need to print the data
    	if (0 != detailLevel)
    	{
    		IDebugStringProvider ids;
    		// Added and moved nodes keep their data in the record and the others keep it in the
    		// update, so the printed data follows the action.
    		if(this.action == ACTION_SUBTREE_ADDED || this.action == ACTION_SUBTREE_MOVED) 
    			ids = record;
    		else  			
    			ids = recordUpdate;
    		
    		buf.append(" data=");
    		// Check to be safe
    		if (ids != null)
    		{
    			buf.append(ids.toString(detailLevel));
    		}
    		else
    		{
    			buf.append("null");
    		}
    	}
    	buf.append('\n');
    	int cnt = getChildCount();
		for (int i = 0; i < cnt; ++i)
		{
        	RPTBufferedNode node = (RPTBufferedNode)getChildAt(i);
        	
        	buf.append(node.toString(detailLevel));
		}
	 	return buf.toString();
    }    
    
    
    @Override
    public String toString()
    {
    	
    	// Uses the same layout as toString(int) but prints no data. It separates the record
    	// identifier from the node identifier with a tab, and prints NULL one level deeper for an
    	// empty child slot.
    	StringBuilder buf = new StringBuilder();
    	for (int i = 0; i < getLevel(); ++i)
    	{
    		buf.append('\t');
    	}
    	String lvlTab = buf.toString();    	    	
    	Object identifier = null;
    	
    	if (record != null)
    		identifier = record.getIdentifier() + "\t" + this.identifier;
    	else if (recordUpdate != null)
    		identifier = recordUpdate.getIdentifier();
    	
    	String action = null;
    	
    	if(this.action == ACTION_SUBTREE_ADDED)
    		action = "a";
    	else if (this.action == ACTION_SUBTREE_MOVED)
    		action = "m";
    	else if (this.action == ACTION_SUBTREE_CHANGED)
    		action = "c";  		  		
    	else
    		action = "r";
    	if (identifier != null)
    		buf.append(identifier + "  *" + action);
    	else
    		buf.append("<node data is NULL>");
    	buf.append('\n');    	    	
    	int cnt = getChildCount();
		for (int i = 0; i < cnt; ++i)
		{
        	TreeNode node = getChildAt(i);
        	if (node != null)
        		buf.append(node.toString());
        	else
        		buf.append(lvlTab).append("\tNULL\n");
		}		
	 	return buf.toString();
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
    	// Supplies a fresh scratch buffer for the read.
    	readExternal(in, new StringBuilder());
    }
    
    
    /**
     * Reads the cached node.
     * @param in   input stream to read the object from.
     * @param tmp  temporary buffer used during serialization.
     */
    public void readExternal(ObjectInput in, StringBuilder tmp) throws IOException, ClassNotFoundException
    {
		// Fields are read in the order writeExternal writes them: level, action, retained, then a
		// record for added or moved, an update for changed or removed, nothing for none, and the
		// identifier last.
		level_ = in.readShort();
		action = in.readShort();
		retained = in.readBoolean();
		
    	if (action == ACTION_SUBTREE_ADDED || action == ACTION_SUBTREE_MOVED) {
    		RPTDefaultRecord result = new RPTDefaultRecord();
    		result.readExternal(in, tmp);
    		record = result;
    	}
    	else if(action != ACTION_NONE)
    	{
    		recordUpdate = RPTUtilityFunctions.readRecordUpdate(in, tmp);
    	}
		// A root written without an identifier comes back as Long.MAX_VALUE, not null.
		identifier = new Long(in.readLong());
    }
	
    public void writeExternal(ObjectOutput out) throws IOException
	{
		// A null helper selects the default externalization.
		writeExternal(out, null);
	}
	
    /**
     * Writes the current cached node with the specifed record update externalization helper.
     * @param out object output to write the node to.
     * @param extHelper record update externalization helper or null if default  
     * @exception IOException if writing the node raises an I/O error.
     */    
    protected void writeExternal(ObjectOutput out, RPTRecordExternalizationHelper extHelper) throws IOException
	{
    	// Only this node's own fields are written; its children and source node are not.
    	out.writeShort(level_);
		out.writeShort(action);
		out.writeBoolean(retained);
		
		if (action == ACTION_SUBTREE_ADDED || action == ACTION_SUBTREE_MOVED) {
			record.writeExternal(out, extHelper);
		}
		else if(action != ACTION_NONE)
		{
			RPTUtilityFunctions.writeRecordUpdate(out, recordUpdate, extHelper);
		}
		// Only the root may lack an identifier; any other node without one throws
		// IllegalStateException.
		if (identifier != null)
		{
			out.writeLong(identifier.longValue());
		}
		else
		{
			if (false == isRoot())
				throw new IllegalStateException("RPTBufferedNode identifier is null.");
			
			// Only the root may lack an identifier; write a placeholder value.
			out.writeLong(Long.MAX_VALUE); 
		}
	}
        
    /**
     * Checks the rules that tie data to action: an identifier on every non-root node, a record and
     * no update for added or moved, an update and no record for changed or removed, and neither
     * for none. An action value outside the five constants fails.
     */
    private void validate()
    {
    	require(isRoot() || null != identifier, "Null ID");
   		
    	switch (action) {
			case ACTION_SUBTREE_ADDED:
			case ACTION_SUBTREE_MOVED:
			
			require(record != null && recordUpdate == null, "addOrMove\t" + action + "\t" + (record != null) + "\t" + (recordUpdate == null));
			break;

			case ACTION_SUBTREE_CHANGED:
			case ACTION_SUBTREE_REMOVED:
				require(record == null && recordUpdate != null, "changeOrRemove\t" + action + "\t" + (record == null) + "\t" + (recordUpdate != null));
				break;
			
			case ACTION_NONE:
				require(record == null && recordUpdate == null, "none\t" + (record == null) + "\t" + (recordUpdate == null));

				break;

			default:
				require(false, "Incorrect action " + action);
		}
    	// Every non-root node must have an actions history
    	require(isRoot() || !actions_.isEmpty(), "Empty actions history");
   }
    
    /**
     * Throws IllegalStateException carrying message when condition is false.
     */
    private static void require(boolean condition, String message)
    {
    	if (! condition) {
    		throw new IllegalStateException(message);
    	}
    }
    
}
