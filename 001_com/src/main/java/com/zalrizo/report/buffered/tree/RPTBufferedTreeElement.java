/*
 * Buffers tree events from report sources and later emits the collected changes as buffered tree
 * events. Each event source gets its own RPTBufferedTree in a weakly keyed map. processKnownEvent
 * merges both RPTTreeEvent actions and incoming RPTBufferedTreeEvent trees into that source's
 * tree. flushBuffer fires one event per tree and then clears everything, while
 * flushAndStopBuffering(int) may send only some top-level branches. When event diagnostics are on,
 * node counters track how many incoming nodes were merged away, for the flush diagnostic text.
 */
package com.zalrizo.report.buffered.tree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.buffered.RPTBufferedElement;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.TreeBase;
import com.zalrizo.util.TreeNode;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Serves for flushing BufferedTreeRecords into the report after certain number
 * of contained by them events reached.
 */
public class RPTBufferedTreeElement extends RPTBufferedElement
{
    /**
     * Returns element creator for RPTBufferedTreeElement's
     */
    public static IRPTElementCreator getDefaultElementCreator()
    {
        return defaultElementCreator;
    }

    /**
     * Creator for this element type: it builds the element from an RPTBufferedTreeElementSpec and
     * rewraps a structure error from the constructor as a report creation error.
     */
    private static IRPTElementCreator defaultElementCreator =
        new RPTAbstractElementCreator()
        {
            public Class getElementClass()
            {
                return RPTBufferedTreeElement.class;
            }
                
            public Class getElementSpecClass()
            {
                return RPTBufferedTreeElementSpec.class;
            }
        
            public IRPTElement createReportElement( IRPTElementSpec elementSpec )
                throws RPTReportCreationException
            {
                try
                {
                    return new RPTBufferedTreeElement(
                        (RPTBufferedTreeElementSpec) elementSpec );
                }
                catch( RPTElementStructureException e )
                {
                    throw new RPTReportCreationException( e );
                }
            }
        };
        
    
    /**
     * Holds one buffered tree per event source. Because the keys are weak, a source's tree can
     * drop out of the map once nothing else references that source; 3 is only the initial
     * capacity.
     */
    private Map treesByKey = 
        new WeakHashMap( 3 );    
    /**
     * Number of nodes in all buffered trees;
     * used for verifying processing, calculated only if detailed
     * event diagnostics enabled.
     * Doesn't count root nodes of individual trees.
     */
    private int bufferedNodeCount = 0;
    /**
     * Set the first time diagnostics are found enabled, so that baseNodeCount holds the nodes
     * already buffered at that moment; reset whenever diagnostics are found disabled.
     */
    private boolean baseCountCaptured = false;
    private int baseNodeCount = 0;
        
    public RPTBufferedTreeElement( RPTBufferedTreeElementSpec spec )
        throws RPTElementStructureException
    {
        super( spec );
    }

    /**
     * Empties every tree but keeps the trees and their map entries, then resets the counters
     * before the base class clears its own state.
     */
    protected void clearState()
    {
        for( Iterator i = treesByKey.values().iterator(); i.hasNext(); )
            ((RPTBufferedTree) i.next()).clear();

        bufferedNodeCount = 0;
        baseNodeCount = 0;
        super.clearState();
    }

    /**
     * Returns false for event types it does not handle, and leaves eventContext_ as it was. For
     * handled events the context is cast to RPTTreeEventContext, so any other context type fails
     * here with a ClassCastException.
     */
    protected boolean processKnownEvent( RPTEvent event )
    {
        if( event instanceof RPTTreeEvent )
            processTreeEvent( (RPTTreeEvent) event );
        else if( event instanceof RPTBufferedTreeEvent )
            processBufferedTreeEvent( (RPTBufferedTreeEvent) event );
        else
            return false;
        
        eventContext_ = (RPTTreeEventContext) event.getEventContext();
        return true;
    }
    
    private void recordDiagnostics( RPTEvent event )
    {
        if( GlobalSystem.getDiagnosticsCenter() != null &&
            GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled( this ) )
        {
            if( !baseCountCaptured )
            {
                baseCountCaptured = true;
                baseNodeCount = countAllTreeNodes();
            }
            
            // Counts incoming nodes. A tree event brings its parent chain plus the subtree root,
            // so three parent updates count as 4. A buffered tree event brings every node of its
            // tree.
            if( event instanceof RPTTreeEvent )
                bufferedNodeCount += ((RPTTreeEvent) event).
                    getParentNodeUpdates().length + 1;
            else if( event instanceof RPTBufferedTreeEvent )
                bufferedNodeCount += TreeBase.getNodeCount( 
                    ((RPTBufferedTreeEvent) event).getBufferedTreeRoot() );
        }
        else
        {
            baseCountCaptured = false;
        }
    }
    
    protected void processTreeEvent( RPTTreeEvent event )
    {
        recordDiagnostics( event );
        // Actions not listed here are ignored, and a node update is buffered the same way as a
        // subtree change.
        switch( event.getAction() )
        {
            case RPTTreeEvent.EVENT_SUBTREE_ADDED:
                addSubtree( event );
                break;
               
            case RPTTreeEvent.EVENT_SUBTREE_REMOVED:
                removeSubtree( event );
                break;
                
            case RPTTreeEvent.EVENT_SUBTREE_CHANGED:
            case RPTTreeEvent.EVENT_NODE_UPDATED:
                changeSubtree( event );
                break;
                
            case RPTTreeEvent.EVENT_SUBTREE_MOVED:
                moveSubtree( event );
                break;
        }
    }    

    protected void addSubtree( RPTTreeEvent event )
    {
        getOrCreateTree( event.getSource() ).addSubtree(
            event.getParentNodeUpdates(), event.getSubtreeRoot() );    
    }

    protected void changeSubtree( RPTTreeEvent event )
    {
        getOrCreateTree( event.getSource() ).changeSubtree(
            event.getParentNodeUpdates(), event.getSubtreeRootUpdate() );
    }

    protected void removeSubtree( RPTTreeEvent event )
    {
        getOrCreateTree( event.getSource() ).removeSubtree( 
            event.getParentNodeUpdates(), event.getSubtreeRoot() );    
    }

    protected void moveSubtree( RPTTreeEvent event )
    {
        getOrCreateTree( event.getSource() ).moveSubtree(
            event.getParentNodeUpdates(), event.getSubtreeRoot() ); 
    }

    protected void processBufferedTreeEvent( RPTBufferedTreeEvent event )
    {
        recordDiagnostics( event );
        // A volatile event is cloned first, so the merge works on a copy of its tree rather than
        // on the event's own root.
        if( event.isEventDataVolatile() )
            event = (RPTBufferedTreeEvent) event.clone();
        
        getOrCreateTree( event.getSource() ).mergeWithSubtree( 
            event.getBufferedTreeRoot() );
            
        event.markEventDataAsVolatile();
    }
    
    protected boolean isFilled()
    {
        // The buffer counts as filled when some source's buffered root has at least one child.
        return treesByKey != null && countRootChildren() > 0;   
    }

    public synchronized void flushAndStopBuffering( int lowerBound )
    {        
        // With at most lowerBound top-level branches buffered, everything is flushed through the
        // no-argument overload. Otherwise each tree sends 1 + lowerBound / treeCount branches. For
        // example, lowerBound 10 with 3 trees sends up to 4 branches from each tree, or fewer when
        // a tree has fewer.
        if( countRootChildren() <= lowerBound )
        {
            flushAndStopBuffering();
        }
        else
        {
            for( Iterator i = treesByKey.values().iterator(); i.hasNext(); )
                partialFlush( (RPTBufferedTree) i.next(),
                    1 + lowerBound / treesByKey.size() );
        }
    }
    
    /**
     * Removes specified number of branches from the tree and fires them as event
     */
    private void partialFlush( RPTBufferedTree tree, int branchCount )
    {
        // Like recordDiagnostics, this call checks for a missing diagnostics center.
        if( GlobalSystem.getDiagnosticsCenter() != null &&
            GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled( this ) )
            GlobalSystem.getLogFacility().debug().write(
                RPTUtilityFunctions.getDiagnosticMessagePrefix( this ) + " " +
                "partial flush of " + branchCount + " branches",
                GlobalSystem.getDiagnosticsCenter().
                getEventDiagnosticsToStandartOutput() );
        
        RPTBufferedNode bufferedRoot = tree.getBufferedRoot(); 
        int count = bufferedRoot.getChildCount();
        // Clamped to the children present: a tree with 2 children asked for 4 sends 2, and a tree
        // with none fires no event.
        branchCount = Math.min( branchCount, count );
        if( branchCount > 0 )
        {
            RPTBufferedNode root = new RPTBufferedNode();
            for( int i = 0; i < branchCount; ++i )
            {
                // Branches are taken from the end backwards so that the remaining children keep
                // their indices. With children A, B, C, D and branchCount 2, D and then C move to
                // the new root, in that order.
                TreeNode child = bufferedRoot.getChildAt( --count );
                tree.removeChild( bufferedRoot, (RPTBufferedNode) child );
                // The counter drops by one per branch, however many nodes the branch holds.
                --bufferedNodeCount;
                root.addChild( child );
            }        
            // Only the detached branches travel in this event; the rest stay buffered.
            fireRPTEvent( new RPTBufferedTreeEvent(
                getEventSource(), getEventContext(), root, false ) );
        }    
    }    
    
    public synchronized void flushBuffer()
    {
        if( isFilled() )
        {
            for( Iterator i = treesByKey.values().iterator(); i.hasNext(); )
            {
                RPTBufferedTree tree = (RPTBufferedTree) i.next();
                // Each event carries the tree's own buffered root, not a copy.
                fireRPTEvent( new RPTBufferedTreeEvent(
                    getEventSource(), getEventContext(), tree.getBufferedRoot(), false ) );
            }
                
            // State is cleared only after every tree has been fired.
            clearState();    
        }
    }
        
    protected String getAdditionalFlushDiagnostic()
    {
        // Coalesced nodes are the nodes received minus the nodes now held, plus the nodes held
        // before counting began. For example, base 2, received 10 and held 9 gives 3. A negative
        // result is clamped to 0.
        int coalesceCount = treesByKey != null ? 
            Math.max( bufferedNodeCount - countAllTreeNodes() + baseNodeCount, 0 ) :
            0;
        
        return "; coalesced nodes = " + coalesceCount;
    }
    
    private RPTBufferedTree getOrCreateTree( Object key )
    {
        // Trees are created lazily, on the first event from a source.
        RPTBufferedTree tree = (RPTBufferedTree) treesByKey.get( key );
        if( tree == null )
        {
            tree = new RPTBufferedTree();
            treesByKey.put( key, tree );
        }
        
        return tree;
    }
            
    private int countTreeNodes( RPTBufferedTree tree, TreeNode root )
    {
        // The decrement applies only when counting starts at the tree's own buffered root, so a
        // count from any inner node includes that node.
        int count = TreeBase.getNodeCount( root );
        
        //the buffered tree root itself is not counted
        if( root == tree.getBufferedRoot() )
            --count;
        
        return count;
    }    
    
    private int countAllTreeNodes()
    {
        int count = 0;
        for( Iterator i = treesByKey.values().iterator(); i.hasNext(); )
        {
            RPTBufferedTree tree = (RPTBufferedTree) i.next();
            count += countTreeNodes( tree, tree.getBufferedRoot() );            
        }
        return count;
    }
    
    /**
     * Sums the top-level branches across all trees; both isFilled and the flush threshold compare
     * this number.
     */
    private int countRootChildren()
    {
        int count = 0;
        for( Iterator i = treesByKey.values().iterator(); i.hasNext(); )
        {
            RPTBufferedTree tree = (RPTBufferedTree) i.next();
            count += tree.getBufferedRoot().getChildCount();
        }
        return count;
    }
}
