/*
 * Filters tree events at the root, letting through only top-level records that pass the row
 * filter. It tracks the records that currently pass in the inherited satisfied-entity set.
 * Buffered tree events are rebuilt here into a new buffered root, with pass and fail changes
 * turned into added or removed subtrees. Other events go to the inherited processing, which reads
 * the record from getRecordFromEvent and the removal flag from isEventRemoving. Filtered events
 * are fired again, carrying the spec's last level id when one is set.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTEventSource;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedNode;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeEvent;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeUtils;
import com.zalrizo.report.filter.IRowFilter;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.expr.ExprException;

public class RPTTreeRootFilterElement extends RPTTreeFilterElement {

	public RPTTreeRootFilterElement(
			RPTTreeRootFilterElement templ)	throws RPTElementStructureException {
		super(templ);
	}

	public RPTTreeRootFilterElement(RPTTreeFilterElementSpec fltElemSpec) 
	    		throws RPTElementStructureException {
		super(fltElemSpec);
	}

	protected IRPTRecord getRecordFromEvent(RPTEvent evt) {
        IRPTRecord rec = null;
        if(evt instanceof RPTTreeEvent){
            RPTTreeEvent treeEvt = (RPTTreeEvent) evt;
            IRPTNodeUpdate nodeUpd;
            // The first parent update takes priority; without one, an added subtree is judged by
            // its root node and any other action by the root's update.
            if(treeEvt.getParentNodeUpdates() != null && treeEvt.getParentNodeUpdates().length > 0)
                nodeUpd = treeEvt.getParentNodeUpdates()[0];
            else
                nodeUpd = treeEvt.getAction() == RPTTreeEvent.EVENT_SUBTREE_ADDED ? treeEvt.getSubtreeRoot() : treeEvt.getSubtreeRootUpdate();
            // An update that is itself a record is used directly; otherwise the record is its
            // source node, and a null update yields null.
            if(nodeUpd instanceof IRPTRecord)
                rec = (IRPTRecord) nodeUpd;
            else if(nodeUpd != null)
                rec = nodeUpd.getSourceNode();
        }
        return rec;
    }

    protected Object getEntityFromEvent(RPTEvent evt) {
        return getRecordFromEvent(evt);
    }
    
    protected boolean isEventRemoving(RPTEvent evt) {
        boolean removing = false;
        if(evt instanceof RPTTreeEvent && ((RPTTreeEvent)evt).getAction() == RPTTreeEvent.EVENT_SUBTREE_REMOVED){
            RPTTreeEvent treeEvt = (RPTTreeEvent) evt;
            // Counts as removing only when the subtree goes with no parent updates, which means
            // the root-level record itself is leaving.
            removing = treeEvt.getParentNodeUpdates() == null || treeEvt.getParentNodeUpdates().length == 0;
        }
        return removing;
    }

	protected void processSingleEvent(RPTEvent anEvent) {
		if(anEvent instanceof RPTBufferedTreeEvent){
			processBufferedEvent((RPTBufferedTreeEvent) anEvent);
		} else {
			super.processSingleEvent(anEvent);
		}
	}
    
	protected void processBufferedEvent(RPTBufferedTreeEvent event){
		// When diagnostics are on for this element, the filter expression is logged before any
		// work.
		boolean diag = GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this);
		if(diag) {
			StringBuilder b = new StringBuilder(this.getClass().getName());
			b.append("    expression=");
			b.append(this.getFilterSpec().getRowFilter());
			GlobalSystem.getLogFacility().debug().write(b.toString(), GlobalSystem.getDiagnosticsCenter().
					getEventDiagnosticsToStandartOutput());
		}

		if(getFilterSpec().canFilter()) {
			RPTBufferedNode parent = null;
			RPTBufferedNode newChild = null;
			try {
				parent = event.getBufferedTreeRoot();
				// A fresh root with no record collects the children to pass on; the incoming tree
				// is left unchanged.
				newChild = new RPTBufferedNode(null,RPTBufferedNode.ACTION_NONE);
				IRowFilter rowFilter = getFilterSpec().getRowFilter();
				for(int i = 0;i < parent.getChildCount();i++){
					RPTBufferedNode tmpChild = (RPTBufferedNode) parent.getChildAt(i);
					RPTNode rec = tmpChild.getSourceRecord();
					if(rowFilter.check(rec)) {
						// A record that already passes is forwarded unchanged; if its subtree is
						// being removed, it also leaves the satisfied set.
						if(isSatisfiedEntityAdded(rec)) {
							newChild.addChild(tmpChild);
							if(tmpChild.getAction() == RPTBufferedNode.ACTION_SUBTREE_REMOVED){
								removeSatisfiedEntity(rec);
							}
						}
						else {
							int rpttreeAction = tmpChild.getAction();
							// A removal of a record that never passed is dropped, since downstream
							// never saw it.
							if(rpttreeAction != RPTBufferedNode.ACTION_SUBTREE_REMOVED) {
							    addSatisfiedEntity(rec);
							    // A record that starts passing through an update, not an add, is
							    // unknown downstream. When removing events are generated, a full
							    // added subtree is built from it instead, so for example record R
							    // filtered out earlier and now updated arrives as
							    // ACTION_SUBTREE_ADDED.
							    if(rpttreeAction != RPTBufferedNode.ACTION_SUBTREE_ADDED && shouldGenerateRemovingEvents()) {
							        RPTBufferedNode newSubtree =
							            new RPTBufferedNode(rec,RPTBufferedNode.ACTION_SUBTREE_ADDED);
							        RPTBufferedTreeUtils.buildAddedSubtreeRecursively(newSubtree,rec);
							        newChild.addChild(newSubtree);
							    } else {
							        newChild.addChild(tmpChild);
							    }
							}
						}
					}
					else {
						// A failing record that used to pass is always dropped from the set, and
						// when removing events are on, a removed subtree carrying its update is
						// sent. A record that still fails and never passed is dropped silently.
						if(isSatisfiedEntityAdded(rec)) {
						    if(shouldGenerateRemovingEvents()) {
						        RPTBufferedNode removingSubtree = 
						            new RPTBufferedNode(rec,RPTBufferedNode.ACTION_SUBTREE_REMOVED);
						        removingSubtree.setAction(RPTBufferedNode.ACTION_SUBTREE_REMOVED,null,
						                tmpChild.getRecordUpdate());
						        newChild.addChild(removingSubtree);
						    }
							removeSatisfiedEntity(rec);
						}					
					}
				}
				// No event is fired when no child passed or changed state.
				if(newChild.getChildCount() > 0) {
					Object lastLevelId = null;

					if(getTreeFilterSpec().getLastLevelId() != null)
						lastLevelId = getTreeFilterSpec().getLastLevelId();
					else
						lastLevelId = event.getLastLevelId();

					fireRPTEvent(new RPTBufferedTreeEvent(
							(IRPTEventSource)event.getSource(),
							event.getEventContext(),
							newChild, lastLevelId, event.isEventDataVolatile()));
				}
			} catch(ExprException ex) {
				GlobalSystem.getLogFacility().error().write(ex);
			}

		} else {
			// Without a usable filter every top-level record counts as satisfied, including
			// records whose subtrees are removed, and the event passes through as is.
			RPTBufferedNode parent = event.getBufferedTreeRoot();
			for(int i = 0;i < parent.getChildCount();i++){
				RPTBufferedNode tmpChild = (RPTBufferedNode) parent.getChildAt(i);
				addSatisfiedEntity(tmpChild.getSourceRecord());
			}
			// The event is rewrapped only when the spec fixes a different last level id, so
			// downstream sees the spec's level.
			if(getTreeFilterSpec().getLastLevelId() != null &&
				!getTreeFilterSpec().getLastLevelId().equals(event.getLastLevelId())) {
				event = new RPTBufferedTreeEvent(
					(IRPTEventSource)event.getSource(),
					event.getEventContext(),
					event.getBufferedTreeRoot(),
					getTreeFilterSpec().getLastLevelId(), event.isEventDataVolatile());
			}
			fireRPTEvent(event);
		}
	}
}
