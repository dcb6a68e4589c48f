/*
 * Event carrying a tree of RPTBufferedNode changes, with its own wire format for the transient
 * tree fields. writeExternal emits nodes child before parent, skipping empty nodes and anything
 * below the last level. readSubtree rebuilds the tree from the level each node reports. isEmpty
 * applies the same emptiness rules as the writer, weight is the node count, and setEventContext
 * passes a tree context on to the nodes' records.
 */
package com.zalrizo.report.buffered.tree;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTEventExternalizationHelper;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.report.tree.event.RPTTreeEventExternalizationHelper;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TreeBase;
import com.zalrizo.util.TreeNode;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class RPTBufferedTreeEvent extends RPTEvent
{
    static final long serialVersionUID = 7456801232093677210L;

    private transient RPTBufferedNode bufferedTreeRoot;
    /**
     * Node count, computed on first use; -1 means not yet computed. After reading, it holds the
     * number of nodes read.
     */
    private transient int weight = -1;
    /**
     * An extra level identifier that is treated as a last level, alongside the levels the
     * externalization helper reports. Nothing below it is written or checked for emptiness, and
     * null means no extra limit.
     */
    private transient Object lastLevelId;

    public RPTBufferedTreeEvent()
    {
        super();
    }

    public RPTBufferedTreeEvent(
        IRPTEventSource source, IRPTEventContext eventContext, RPTBufferedNode bufferedTreeRoot, 
        boolean sinkDependent )
    {
        this( source, eventContext, bufferedTreeRoot, null, sinkDependent );
    }

    public RPTBufferedTreeEvent(
        IRPTEventSource source, IRPTEventContext eventContext, RPTBufferedNode bufferedTreeRoot, Object lastLevelId,
        boolean sinkDependent )
    {
        super( source, eventContext, sinkDependent );
        this.bufferedTreeRoot = bufferedTreeRoot;
        this.lastLevelId = lastLevelId;
    }

    public boolean isEmpty()
    {
        // With no externalization helper, isEmpty returns false.
        RPTTreeEventExternalizationHelper eeh =
            (RPTTreeEventExternalizationHelper) getEventExternalizationHelper();
        return eeh != null && isNodeEmpty( bufferedTreeRoot, eeh ) &&
            areChildrenEmpty( bufferedTreeRoot, eeh );
    }

    private boolean isNodeEmpty( RPTBufferedNode node, RPTTreeEventExternalizationHelper eeh )
    {
        boolean result = false;
        int action = node.getAction();
        // A node is empty when it has no action, or when it has a changed action whose record
        // update touches nothing, judged by the helper at level minus one. Any other action makes
        // the node non-empty.
        if( action == RPTBufferedNode.ACTION_SUBTREE_CHANGED ||
            action == RPTBufferedNode.ACTION_NONE )
        {
            result = true;
            if( action == RPTBufferedNode.ACTION_SUBTREE_CHANGED )
                result = !RPTUtilityFunctions.isAnythingUpdated(
                    node.getRecordUpdate(),
                    eeh.getLevelExternalizationHelperAt( node.getLevel() - 1 ) );
        }

        return result;
    }

    private boolean areChildrenEmpty( RPTBufferedNode node,
        RPTTreeEventExternalizationHelper eeh )
    {
        boolean result = true;
        boolean isLastLevel = false;
        // The root has no level context looked up, so it is never treated as a last level.
        if( !node.isRoot() )
        {
            Object levelID =
                ((RPTTreeEventContext) eeh.getLimitedEventContext()).getLevelContextAt( node.getLevel() - 1 ).getLevelIdentifier();
            isLastLevel =
                eeh.isLastLevel( levelID ) ||
                ( lastLevelId != null && lastLevelId.equals( levelID ) );
        }

        // At a last level the children are not inspected and count as empty. Otherwise the loop
        // stops at the first non-empty descendant.
        if( !isLastLevel )
        {
            for( int i = 0, count = node.getChildCount(); result && i < count; ++i )
            {
                RPTBufferedNode child = (RPTBufferedNode) node.getChildAt( i );
                result = isNodeEmpty( child, eeh ) && areChildrenEmpty( child, eeh );
            }
        }

        return result;
    }

    public int getWeight()
    {
        if( weight < 0 )
            weight = TreeBase.getNodeCount( bufferedTreeRoot );
        return weight;
    }

    public RPTBufferedNode getBufferedTreeRoot()
    {
        return bufferedTreeRoot;
    }

    public Object clone()
    {
        RPTBufferedTreeEvent clone = (RPTBufferedTreeEvent) super.clone();
        // The clone gets its own root node object, and the cached weight is carried over.
        clone.bufferedTreeRoot = (RPTBufferedNode) bufferedTreeRoot.clone();
        clone.weight = weight;
        return clone;
    }

    public void setEventContext( IRPTEventContext eventContext )
    {
        super.setEventContext( eventContext );
        if( eventContext instanceof RPTTreeEventContext && bufferedTreeRoot != null )
            bufferedTreeRoot.setRecordContexts( (RPTTreeEventContext)eventContext );
    }

    public RPTTreeEventContext getTreeEventContext()
    {
        return (RPTTreeEventContext)getEventContext();
    }

    public void writeExternal( ObjectOutput out )
    throws IOException
    {
        super.writeExternal( out );

        RPTEventExternalizationHelper eeh = getEventExternalizationHelper();
        // Only a tree helper, or none at all, is accepted; with none, every node is written.
        if( eeh != null && !( eeh instanceof RPTTreeEventExternalizationHelper ) )
            throw new IllegalStateException(
                "While limiting buffered tree event data cannot use context different from " +
                RPTTreeEventContext.class );

        // writeSubtree returns false when not a single node was written. That case is logged with
        // a stack trace but not thrown.
        if( !writeSubtree( out, bufferedTreeRoot,
            (RPTTreeEventExternalizationHelper)eeh ) )
        {
            GlobalSystem.getLogFacility().error().write(
                "Empty buffered tree event is serialized; isEmpty() = " + isEmpty() +
                "; lastLevelID " + lastLevelId,
                new Exception() );
        }
    }

    public void readExternal( ObjectInput in, StringBuilder recordIDBuffer )
    throws IOException, ClassNotFoundException
    {
        super.readExternal( in, recordIDBuffer );

        // weight restarts at 0 because readSubtree increments it once per node read.
        weight = 0;
        bufferedTreeRoot = readSubtree( in, recordIDBuffer );

        // Called after the tree exists, so that the override can hand a tree context to the new
        // nodes.
        setEventContext( DUMMY_CONTEXT );
    }

    protected void markEventDataAsVolatile()
    {
        volatileData_ = true;
    }

    protected boolean writeSubtree( ObjectOutput out,
        RPTBufferedNode node, RPTTreeEventExternalizationHelper eeh ) throws IOException
    {
        RPTRecordExternalizationHelper reh = null;
        // A node's level comes from its source record's grouper identifier. A node without a
        // source record gets no level helper and is not a last level unless lastLevelId is null
        // too.
        Object levelID = node.getSourceRecord() != null ?
            node.getSourceRecord().getGrouperIdentifier() : null;
        boolean isLastLevel =
            lastLevelId != null ? lastLevelId.equals( levelID ) : false;

        if( levelID != null && eeh != null )
        {
            reh = eeh.getLevelExternalizationHelper( levelID );
            isLastLevel |= eeh.isLastLevel( levelID );
        }

        boolean result = false;
        int childCount = 0;
        // At a last level the children are skipped entirely.
        if( !isLastLevel )
            childCount = node.getChildCount();
        for( int i = 0; i < childCount; i++ )
        {
            RPTBufferedNode child = (RPTBufferedNode) node.getChildAt( i );
            if( writeSubtree( out, child, eeh ) )
                result = true;
        }

        // Children are written before their parent. A node is written when there is no helper,
        // when any descendant was written, or when the node itself is non-empty. This keeps every
        // ancestor of a written node, which the reader needs to attach children up to the root.
        if( eeh == null || result || !isNodeEmpty( node, eeh ) )
        {
            node.writeExternal( out, reh );
            result = true;
        }

        return result;
    }


    protected RPTBufferedNode readSubtree( ObjectInput in, StringBuilder recordIDBuffer )
    throws IOException, ClassNotFoundException
    {
        // Holds pending nodes by level until a parent one level up is read. For root R with
        // children A (holding x) and B, the stream is x, A, B, R. x waits at level 2; A takes it
        // and waits at level 1 with B; R takes both and ends the read.
        IntToObjectHashMap childMap =
            new IntToObjectHashMap();

        while( true )
        {
            weight++;

            RPTBufferedNode node = new RPTBufferedNode();
            node.readExternal( in, recordIDBuffer );

            //attaching the already read children of the node
            int level = node.getLevel();
            Collection children = (Collection) childMap.get( level + 1 );
            if( children != null && !children.isEmpty() )
            {
                addChildren( node, children );
                // Cleared so that later nodes on this level start a fresh sibling list for their
                // own parent.
                children.clear();
            }

            //the root node ends the subtree, other nodes wait for their parent
            if( level == 0 )
                return node;
            else
            {
                children = (Collection) childMap.get( level );
                if( children == null )
                {
                    children = new ArrayList();
                    childMap.put( level, children );
                }

                children.add( node );
            }
        }
    }
    
    private static void addChildren( TreeNode parent, Collection children )
    {
        for( Iterator i = children.iterator(); i.hasNext(); )
            parent.addChild( (TreeNode)i.next() );
    }

    public String toString( int printDepth )
    {
        StringBuffer out = new StringBuffer();
        out.append( UtilityFunctions.getObjectClassName( this ) );

        // A print depth of 0 gives only the class name.
        if( printDepth != 0 )
        {
            out.append( "[root=" );
            out.append( bufferedTreeRoot.toString( printDepth ) );
            out.append( "]" );
        }

        return out.toString();
    }

    public Object getLastLevelId()
    {
        return lastLevelId;
    }
}
