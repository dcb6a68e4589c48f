/*
 * Static helpers over buffered trees. One copies a report subtree into buffered nodes marked as
 * added. The others list the source records found at one level of a buffered tree event,
 * optionally with their actions.
 */
package com.zalrizo.report.buffered.tree;

import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.util.IntArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RPTBufferedTreeUtils
{
    private RPTBufferedTreeUtils() { }

    /**
     * Recursively builds subtree beginning with sourceNode as a new tree
     * under parent node.
     */
    public static  void buildAddedSubtreeRecursively(
        RPTBufferedNode parent, RPTNode sourceNode )
    {
        // Descendants are copied depth-first in iteration order; sourceNode itself is not copied,
        // only its descendants.
        for( Iterator i =  sourceNode.getChildren(); i.hasNext(); )
        {
            RPTNode sourceChild = (RPTNode) i.next();
            RPTBufferedNode childNode =
                new RPTBufferedNode( sourceChild, RPTBufferedNode.ACTION_SUBTREE_ADDED );
            parent.addChild( childNode );
            buildAddedSubtreeRecursively( childNode, sourceChild );
        }
    }

    public static List getSourceNodesOnLevel( RPTBufferedTreeEvent treeEvent, Object levelID )
    {
        ArrayList list = new ArrayList();
        collectSourceNodes( treeEvent.getBufferedTreeRoot(), levelID, treeEvent.getTreeEventContext(), list, null );
        return list;
    }

    public static List getSourceNodesOnLevel(
        RPTBufferedTreeEvent treeEvent, Object levelID, IntArrayList actionHolder )
    {
        ArrayList list = new ArrayList();
        collectSourceNodes( treeEvent.getBufferedTreeRoot(), levelID,
            treeEvent.getTreeEventContext(), list, actionHolder );
        return list;
    }

    private static void collectSourceNodes(
        RPTBufferedNode node, Object levelID, RPTTreeEventContext tec, ArrayList list,
        IntArrayList actionHolder )
    {
        // A match at this node's level index collects the source records of this node's children,
        // and their actions at matching positions when actionHolder is given. Otherwise the search
        // descends only while a deeper level context exists, so an unknown levelID yields an empty
        // list.
        if( tec.getLevelContextAt( node.getLevel() ).getLevelIdentifier().equals( levelID ) )
        {
            for( int i = 0, count = node.getChildCount(); i < count; i++ )
            {
                list.add( ( (RPTBufferedNode) node.getChildAt( i ) ).getSourceRecord() );
                if( actionHolder != null )
                    actionHolder.add( ( (RPTBufferedNode) node.getChildAt( i ) ).getAction() );
            }
        }
        else if( node.getLevel() + 1 < tec.getLevelCount() )
            for( int i = 0, count = node.getChildCount(); i < count; i++ )
                collectSourceNodes( (RPTBufferedNode) node.getChildAt( i ), levelID, tec, list, actionHolder );
    }
}
