/*
 * Builds a delta trigger element for tree events, with an entity iterator limited to the level
 * named by its spec. The static creator turns a tree delta spec into this element and wraps
 * structure errors in RPTReportCreationException. The inherited expression delta trigger does the
 * evaluation.
 */
package com.zalrizo.report.trigger.delta.tree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.trigger.RPTAbstractTriggerEntityIterator;
import com.zalrizo.report.trigger.delta.RPTDeltaExprTriggerElement;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.report.trigger.util.tree.RPTTreeTriggerEntityIterator;

public class RPTDeltaTreeTriggerElement extends RPTDeltaExprTriggerElement {

	private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator() {

		public Class getElementClass() {
			return RPTDeltaTreeTriggerElement.class;
		}

		public Class getElementSpecClass() {
			return RPTDeltaTreeTriggerElementSpec.class;
		}

		// The spec is cast to the tree spec type, so a spec of another type fails with
		// ClassCastException.
		public IRPTElement createReportElement(IRPTElementSpec spec)
				throws RPTReportCreationException {
			try {
				return new RPTDeltaTreeTriggerElement(
						(RPTDeltaTreeTriggerElementSpec) spec);
			} catch (RPTElementStructureException e) {
				throw new RPTReportCreationException(e);
			}
		}
	};

	public RPTDeltaTreeTriggerElement(RPTDeltaTreeTriggerElementSpec spec)
			throws RPTElementStructureException {
		super(spec);
	}
	
	public static IRPTElementCreator getDefaultElementCreator() {
		return elementCreator;
	}
	
	protected boolean isAppropriateEvent(RPTEvent event) {
		return RPTTriggerUtilities.isEventForTreeTrigger(event);
	}

	protected RPTAbstractTriggerEntityIterator createEntityIterator() {
		// Each call builds a new iterator and passes it the spec's level identifier, which may be
		// null.
		return new RPTTreeTriggerEntityIterator(getTriggerSpec().getLevelIdentifier());
	}
	
	private RPTDeltaTreeTriggerElementSpec getTriggerSpec() {
		// Relies on spec_ holding the spec given to the constructor, which accepts only the tree
		// spec type.
		return (RPTDeltaTreeTriggerElementSpec) spec_;
	}

}
