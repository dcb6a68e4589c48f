/*
 * Passes tree events through the row filter held by its specification and builds the tree events
 * that report subtrees entering or leaving the filtered view. Most of the filtering flow comes
 * from the record-filter base class; the overrides here supply tree-specific parts to that flow.
 * They say how to read the entity and record from an event, whether an event is a removal, and how
 * to build add and remove events. Targeting record events skip filtering. Every outgoing tree
 * event is stamped with the specification's last-level id when one is set.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.filter.IRowFilter;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordFilterElement;
import com.zalrizo.report.targeting.RPTTargetingRecordEvent;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.report.tree.event.RPTTreeEventContext;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.expr.ExprException;

/**
 * Class of tree filter. This class is a specific kind of record filter that
 * filters {@link com.zalrizo.report.tree.event.RPTTreeEvent} events by the
 * row filter of its specification.
 * {@link com.zalrizo.report.targeting.RPTTargetingRecordEvent} events are
 * passed further unchanged.
 */
public class RPTTreeFilterElement extends RPTRecordFilterElement
{
	/**
	 * One creator instance is shared by every element of this class and returned by
	 * getDefaultElementCreator.
	 */
	protected static IRPTElementCreator defaultElementCreator_ = new Factory();

	private static class Factory extends RPTAbstractElementCreator
	{
		public Factory() {
			super();
		}

		public Class getElementClass() {
			return RPTTreeFilterElement.class;
		}

		public Class getElementSpecClass() {
			return RPTTreeFilterElementSpec.class;
		}

		/**
		 * The spec is cast unchecked, so a spec of another class fails with ClassCastException;
		 * structure errors from the constructor are rethrown as creation errors.
		 */
		public IRPTElement createReportElement(IRPTElementSpec spec) 
				throws RPTReportCreationException
		{
			try {
				return new RPTTreeFilterElement((RPTTreeFilterElementSpec) spec);
			} catch (RPTElementStructureException e) {
				throw new RPTReportCreationException(e);
			}
		}
	}
	
	public static IRPTElementCreator getDefaultElementCreator() {
		return defaultElementCreator_;
	}
	
	/**
	 * Constructor, that creates element through creation-specification.
	 * 
	 * @param spec - set of creation-specifications.
	 */
	public RPTTreeFilterElement(RPTTreeFilterElementSpec spec) 
			throws RPTElementStructureException
	{
		super(spec);
	}
	
	/*
	 * Copy constructor.
	 * 
	 * @param rhs - element-reference, that must be copied.
	 */
	public RPTTreeFilterElement(RPTTreeFilterElement rhs) 
			throws RPTElementStructureException
	{
		super(rhs);
	}
	
	public RPTTreeFilterElementSpec getTreeFilterSpec() {
		return (RPTTreeFilterElementSpec) getFilterSpec();
	}
	
	@Override
	protected void processSingleEvent(RPTEvent evt) {
		// Targeting events bypass the filter but still go through this class's fireRPTEvent, which
		// only rewrites RPTTreeEvent instances.
		if (evt instanceof RPTTargetingRecordEvent)
		{	// pass this event further
			fireRPTEvent(evt);
		} else {
			super.processSingleEvent(evt);
		}
	}
	
	
	@Override 
	protected Object getEntityFromEvent(RPTEvent evt) {
		// Assumes a tree event; any other event type fails with ClassCastException.
		return ((RPTTreeEvent) evt).getSubtreeRootUpdate();
	}
	
	
	/**
	 * The new event has empty parent-update and path arrays, takes its index from the node's
	 * position in its parent, and takes its level id from resolveLastLevelId.
	 */
	@Override 
	protected RPTEvent createEntityAddingEvent(Object source, IRPTEventContext context, 
			Object entity, RPTEvent eventWithLevelId) 
	{
		RPTNode node = (RPTNode) entity;
		return new RPTTreeEvent(
				source, (RPTTreeEventContext) context, RPTTreeEvent.EVENT_SUBTREE_ADDED, 
				new IRPTNodeUpdate[0], node, new int[0], node.getIndexInParent(), 
				resolveLastLevelId((RPTTreeEvent)eventWithLevelId)
				);
	}
		
	
	@Override
	protected RPTEvent createEntityRemovingEvent(Object source, IRPTEventContext context, 
			Object entity, RPTEvent eventWithLevelId) 
	{
		RPTNode node = (RPTNode) entity;
		return new RPTTreeEvent(
				source, (RPTTreeEventContext) context, 
				RPTTreeEvent.EVENT_SUBTREE_REMOVED, 
				new IRPTNodeUpdate[0], node, new int[0], 
				node.getIndexInParent(), 
				resolveLastLevelId((RPTTreeEvent)eventWithLevelId)
				);
	}
	
	/**
	 * For SUBTREE_ADDED the subtree root node is the record, and for other tree actions the
	 * subtree root update is cast to a record. Non-tree events yield null.
	 */
	@Override
	protected IRPTRecord getRecordFromEvent(RPTEvent event) {
		// action 0: adding event, the subtree root itself is the record
		return event instanceof RPTTreeEvent
					? (((RPTTreeEvent)event).getAction() == RPTTreeEvent.EVENT_SUBTREE_ADDED
						? 
						((RPTTreeEvent)event).getSubtreeRoot() 
						: 
						(IRPTRecord)((RPTTreeEvent)event).getSubtreeRootUpdate())
					: null;
	}
	
	@Override
	protected boolean isEventRemoving(RPTEvent event) {
		// Only SUBTREE_REMOVED counts as removing; non-tree events never do.
		return (event instanceof RPTTreeEvent) 
					? 
					((RPTTreeEvent)event).getAction() == RPTTreeEvent.EVENT_SUBTREE_REMOVED
					: false;
	}
	
	@Override
	protected boolean isRecordSatisfied(IRPTRecord record) {
		// Starts true, so a node passes when filtering is disabled or when check throws
		// ExprException before result is reassigned.
		boolean result = true;
		try {
			if (!getFilterSpec().canFilter())
			{
				return true;
			}
			
			IRowFilter filter = getFilterSpec().getRowFilter();
			// Records reaching this filter must be RPTNode instances, or the cast fails.
			result = filter.check((RPTNode)record);
				
			// The diagnostic line is built only when event diagnostics are enabled for this
			// element, so normal filtering does no string work.
			if (GlobalSystem.getDiagnosticsCenter().isEventDiagnosticsEnabled(this)) 
			{
				StringBuilder message = new StringBuilder(getClass().getName());
				message.append("    rowFilter=").append(filter.getExpressionText());
				message.append("    result=").append(result);
				GlobalSystem.getLogFacility().debug().write(message.toString(), GlobalSystem.getDiagnosticsCenter().getEventDiagnosticsToStandartOutput());
			}
		} catch (ExprException e) {
			GlobalSystem.getLogFacility().error().write("Node " + record + " cannot be filtered:");
			GlobalSystem.getLogFacility().error().write(e);
		}
		return result;
	}
	
	/**
	 * The spec's level id overrides the event's. For example, event id A with spec id B gives B,
	 * event id A with no spec id gives A, and a null event with no spec id gives null.
	 */
	private Object resolveLastLevelId(RPTTreeEvent te) {
		Object lid = te != null ? te.getLastLevelId() : null;
		if (getTreeFilterSpec().getLastLevelId() != null) {
			lid = getTreeFilterSpec().getLastLevelId();
		}
		return lid;
	}
	
	@Override
	protected void fireRPTEvent(RPTEvent evt) {
		if (evt instanceof RPTTreeEvent) {
			RPTTreeEvent te = ((RPTTreeEvent)evt);
			// The event is rebuilt only when the spec id is set and differs, copying every other
			// field unchanged; otherwise the original object is forwarded as is.
			if (getTreeFilterSpec().getLastLevelId() != null 
					&&
					! getTreeFilterSpec().getLastLevelId().equals(te.getLastLevelId())) {
				evt = new RPTTreeEvent(
						te.getSource(),
						(RPTTreeEventContext)te.getEventContext(),
						te.getAction(),
						te.getParentNodeUpdates(),
						te.getSubtreeRootUpdate(),
						te.getPathIndicesToParent(),
						te.getSubtreeIndexInParent(),
						getTreeFilterSpec().getLastLevelId());
			}			
		}
		super.fireRPTEvent(evt);
	}
	
	/* Overridden methods for displaying info */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Tree fields filter: [").
		append(spec_ != null ? spec_.toString() : "Specification is absent.").
		append(" ]");
		return sb.toString();
	}
}
