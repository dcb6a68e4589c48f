/*
 * Tree report element that adds targeting subscriptions to the base tree element. A static creator
 * builds it from a targeted spec, and prepare creates the targeting processor that the later calls
 * rely on. The factory overrides install the targeted interceptor, builder and level data, so each
 * node change can be matched against subscription fields. processEvent records which chain report
 * holds the element, passes other events to the base tree and then lets the processor execute its
 * pending request. The interceptor calls updateSubtreeSubscription and updateNodeSubscription when
 * nodes are added, removed or changed.
 */
package com.zalrizo.report.tree.targetedtree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.chainreport.RPTChainReport;
import com.zalrizo.report.chainreport.RPTInternalChainReportEvent;
import com.zalrizo.report.targeting.IRPTTargetedEventListener;
import com.zalrizo.report.targeting.RPTTargetingEventProcessor;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.targeting.RPTTargetingRecordSubscriptions;
import com.zalrizo.report.tree.IRPTTreeBuilder;
import com.zalrizo.report.tree.IRPTTreeInterceptor;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTree;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.tree.RPTTreeLevelData;
import com.zalrizo.util.INamed;
import com.zalrizo.util.RunningProfile;

import java.util.Collection;

/**
 * Keeps three pieces of state next to the processor: the subscribed flag, the containing chain
 * report and this element's index in it. processEvent reads and writes them under this object's
 * monitor.
 */
public class RPTTargetedTreeElement extends RPTTreeElement implements IRPTTargetedEventListener, INamed
{
    /* ********************************************************************************* */
    /* Static context */
    private static IRPTElementCreator elementCreator =
            new RPTAbstractElementCreator()
            {
                public Class getElementClass()
                {
                    return RPTTargetedTreeElement.class;
                }

                public Class getElementSpecClass()
                {
                    return RPTTargetedTreeElementSpec.class;
                }

                public IRPTElement createReportElement(IRPTElementSpec elementSpec) throws RPTReportCreationException
                {
                    try
                    {
                        // The cast requires a RPTTargetedTreeElementSpec, and any structure error
                        // from the constructor is rethrown wrapped in a
                        // RPTReportCreationException.
                        return new RPTTargetedTreeElement((RPTTargetedTreeElementSpec) elementSpec);
                    }
                    catch (RPTElementStructureException exception)
                    {
                        throw new RPTReportCreationException(exception);
                    }
                }
            };
    /* ********************************************************************************* */
    
    private RPTTargetingEventProcessor<RPTTargetedTreeElement> targetingProcessor;
    /**
     * Starts true, so targeted fields count as subscribed until setTargetedFieldsSubscribed(false)
     * is called.
     */
    private boolean subscribed = true;
    /**
     * Set when an internal chain event reports this element added and reset to null on any other
     * internal chain action. It is used both as a lock and to build the name.
     */
    private RPTChainReport containingChainReport;
    /**
     * Stays -1 while the element is not in a chain report.
     */
    private int elementIndex = -1;
    
    public static IRPTElementCreator getDefaultElementCreator()
    {
        return elementCreator;
    }

    public RPTTargetedTreeElement(RPTTreeElementSpec treeElementSpec)
    throws RPTElementStructureException
    {
        super(treeElementSpec);
    }
    
    protected void prepare()
    {
        super.prepare();
        // The processor is created here rather than in the constructor, so every method that uses
        // targetingProcessor depends on prepare having run first.
        targetingProcessor = new RPTTargetingEventProcessor<RPTTargetedTreeElement>(this);
    }

    /**
     * @see com.zalrizo.report.tree.RPTTreeElement#createDefaultInterceptor()
     */
    protected IRPTTreeInterceptor createDefaultInterceptor()
    {
        return new RPTTargetedTreeInterceptor();
    }
    
    protected RPTTree createTree(RPTTreeElementSpec atreeElementSpec, RPTNode rootNode)
    {
        // The anonymous subclass makes every level use RPTTargetedTreeLevelData. The interceptor
        // and updateSubtreeSubscription cast level data to that class, so those casts fail if this
        // override is removed.
        return new RPTTree(atreeElementSpec, rootNode)
                {
                    protected RPTTreeLevelData createLevelData(RPTTreeElementSpec treeElementSpec, int level,
                                                               RPTTreeLevelData parent)
                    {
                        return new RPTTargetedTreeLevelData(treeElementSpec, level, parent);
                    }
                };
    }
    
    public Collection<RPTTargetingRecordSubscriptions> getSubscriptionsForTargetingEvent(RPTTargetingRecordEvent targetingEvent)
    {
        // Passes the query straight to the processor, which holds the subscription state.
        return targetingProcessor.getSubscriptionsForTargetingEvent(targetingEvent);
    }

    
    /**
     * @see com.zalrizo.report.tree.RPTTreeElement#createDefaultTreeBuilder()
     */
    protected IRPTTreeBuilder createDefaultTreeBuilder()
    {
        return new RPTTargetedTreeBuilder();
    }
    
    /**
     * Makes ChainReport starting locker of all nested targeted tree elements
     * and forwards other events directly to tree itself.
     */
    public void processEvent(RPTEvent event)
    {
        // Membership is updated first, under this object's lock alone, so that an
        // ACTION_ELEMENT_ADDED event already makes the chain report the outer lock for its own
        // processing.
        synchronized (this)
        {
            if (event instanceof RPTInternalChainReportEvent)
            {
                RPTInternalChainReportEvent internalChainEvent = (RPTInternalChainReportEvent) event;
                if (internalChainEvent.getAction() == RPTInternalChainReportEvent.ACTION_ELEMENT_ADDED)
                {
                    containingChainReport = internalChainEvent.getSourceChainReport();
                    elementIndex = containingChainReport.getIndexOfElement(this);
                }
                else
                {
                    containingChainReport = null;
                    elementIndex = -1;
                }
            }
        }//synchronized (this)
        // The monitor is chosen from the field's value at this point. Without a chain report the
        // element locks on itself twice, which Java's reentrant monitors allow.
        synchronized(containingChainReport != null ? containingChainReport : this)
        {
            synchronized (this)
            {
                // Internal chain events only change membership and never reach the base tree.
                if (!(event instanceof RPTInternalChainReportEvent))
                {
                    super.processEvent(event);
                }

                // state events trigger the request only when they are the last of their series
                if (!(event instanceof RPTStateEvent) || ((RPTStateEvent) event).isLast())
                {
                    // Events of any other type, including internal chain events, trigger the
                    // request every time. For example, three state events of which only the third
                    // has isLast true produce one request.
                    targetingProcessor.executeRequest();
                }
            }
        }
    }
    
    protected void clearState()
    {
        // Clears the base tree first and then the processor's subscription state.
        super.clearState();
        targetingProcessor.clearState();
    }
    
    public void updateSubtreeSubscription(RPTNode subtreeRoot, int levelAfterRoot,
                                          boolean deep, boolean subscribe)
    {
        // Holds the number of direct children of subtreeRoot.
        int subtreeDepth = subtreeRoot.getChildCount();
        // The cast fails unless the tree's level data comes from createTree. The interceptor
        // passes parent.getLevel() here, so with a parent at level 0 the root uses level data 0
        // and its children use level data 1.
        RPTTreeLevelData childLevelData =
                (RPTTargetedTreeLevelData) getTree().getLevelDataAt(levelAfterRoot);
        
        for (int childIndex = 0; childIndex < subtreeDepth; childIndex++)
        {
            RPTNode childNode = (RPTNode) subtreeRoot.getChildAt(childIndex);
            // The recursion is post-order: every descendant is updated before the root, one level
            // deeper at each step.
            updateSubtreeSubscription(childNode, levelAfterRoot + 1, deep, subscribe);
        }
        
        RPTTargetedTreeLevelData levelData = (RPTTargetedTreeLevelData) childLevelData;
        updateNodeSubscription(subtreeRoot, levelData, deep, subscribe);
    }
    
    protected void updateNodeSubscription(RPTNode subtreeRoot,
                                          RPTTargetedTreeLevelData levelData,
                                          boolean deep, boolean subscribe)
    {
        // Only when code checking is on does the method compare the passed level data with the
        // node's own by identity. A mismatch throws IllegalStateException, reporting the node's
        // grouper id, group value and level and both level identifiers.
        if (RunningProfile.isCodeChecked() && levelData != subtreeRoot.getLevelData())
        {
            StringBuilder message = new StringBuilder();
            message.append("!!!!!!!!!!!!!!!!!!!! Problem with node = ");
            message.append(subtreeRoot.getGrouperIdentifier());
            message.append("::");
            message.append(subtreeRoot.getGroupValue());
            message.append("::");
            message.append(subtreeRoot.getLevel());
            message.append("\n!!!!!!!!!!!!!!!!!!!! Passed level data level = ");
            message.append(levelData.getLevelIdentifier());
            message.append("\n!!!!!!!!!!!!!!!!!!!! Node level data level = ");
            message.append(subtreeRoot.getLevelData().getLevelIdentifier());
            
            throw new IllegalStateException(message.toString());
        }
        // Nodes that share field values, and nodes that are not RPTTargetedNode, are skipped, so
        // only targeted nodes with their own values reach the processor.
        if (!subtreeRoot.isFieldValuesShared() && subtreeRoot instanceof RPTTargetedNode)
        {
            targetingProcessor.updateSubscriptions(this, (RPTTargetedNode) subtreeRoot,
                                                   levelData, deep, subscribe);
        }
    }

    /**
     * @see com.zalrizo.report.targeting.IRPTTargetedEventListener#getTargetedFieldsSubscribed()
     */
    public boolean getTargetedFieldsSubscribed()
    {
        return subscribed;
    }
    
    /**
     * @see com.zalrizo.report.targeting.IRPTTargetedEventListener#setTargetedFieldsSubscribed(boolean)
     */
    public void setTargetedFieldsSubscribed(boolean subscribed)
    {
        // Only a real change acts. Switching off just records the flag, while switching on also
        // runs the processor's request.
        if (this.subscribed != subscribed)
        {
            this.subscribed = subscribed;
            if (this.subscribed)
            {  // just switched off->on, have to initialize subscription
                targetingProcessor.executeRequest();
            }
        }
    }
    
    /**
     * @return the containingChainReport
     */
    @Override
    public RPTChainReport getContainingChainReport()
    {
        return containingChainReport;
    }

    public String toString()
    {
        // Prints "???" while the element is outside any chain report.
        String name = (containingChainReport != null) ? containingChainReport.getName() : "???";
        return "RPTTargetedTreeElement(" + name + ")";
    }

    @Override
    public String getName()
    {
        // Copying the field to a local makes the null check and the use see the same reference.
        // With chain name "R" and index 2 the result is "R#2", and outside a chain it is null.
        RPTChainReport containingChainReport = this.containingChainReport;
        return containingChainReport != null ?
                containingChainReport.getName() + "#" + elementIndex : null;
    }
}
