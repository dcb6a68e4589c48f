/*
 * Fires a tree trigger for a node only when the inherited condition and a second "matched"
 * condition from the spec both hold. Only events that RPTTriggerUtilities accepts as tree-trigger
 * events are handled. An iterator built for the spec's level identifier supplies Entity objects,
 * and each one wraps an RPTNode with its action type and removal flag. evaluate then checks each
 * of those entities. A static creator builds instances from a RPTStatelessTreeTriggerElementSpec,
 * and the default firing info has the level appended.
 */
package com.zalrizo.report.trigger.stateless.tree;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.trigger.IRPTTriggerEntity;
import com.zalrizo.report.trigger.RPTAbstractTriggerEntityIterator;
import com.zalrizo.report.trigger.RPTConditionTriggerElement;
import com.zalrizo.report.trigger.stateless.RPTStatelessExprTriggerElement;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.report.trigger.util.tree.RPTTreeEventIterator;
import com.zalrizo.util.value.Value;

/**
 *
 *  A trigger based on evaluation of the boolean condition. Firing new event every time
 * the condition value matches "true" conditon value.
 *
 *
 */

public class RPTStatelessTreeTriggerElement extends RPTStatelessExprTriggerElement {
    public RPTStatelessTreeTriggerElement(RPTStatelessTreeTriggerElementSpec spec) throws RPTElementStructureException {
        super(spec);
    }

    protected boolean evaluate(IRPTTriggerEntity rec) {
        // The && short-circuits, so the matched condition is computed only when the inherited
        // check passes. It is evaluated against the wrapped source node, not the entity, and
        // getMatchedCondition compiles it on first use.
        return super.evaluate(rec) && getTriggerSpec().getMatchedCondition().getBooleanValue(rec.getSourceRecord());
    }

	//**************************************************************************
	// Element creator implementation
	//**************************************************************************
	private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator() {
		public Class getElementClass() {
			return RPTStatelessTreeTriggerElement.class;
		}
		public Class getElementSpecClass() {
			return RPTStatelessTreeTriggerElementSpec.class;
		}
		// The spec is cast without a check, so a spec of another class fails with
		// ClassCastException. Structure errors from the constructor are rethrown as
		// RPTReportCreationException.
		public IRPTElement createReportElement(IRPTElementSpec spec) throws RPTReportCreationException {
			try {
				return new RPTStatelessTreeTriggerElement((RPTStatelessTreeTriggerElementSpec)spec);
			} catch (RPTElementStructureException e) {
				throw new RPTReportCreationException(e);
			}
		}
	};

	public static IRPTElementCreator getDefaultElementCreator(){
		return elementCreator;
	}

    protected boolean isAppropriateEvent(RPTEvent event) {
        return RPTTriggerUtilities.isEventForTreeTrigger(event);
    }

    protected String createDefaultFiringInfo(RPTConditionTriggerElement.EventInfoValueFiller filler) {
        // Only appends to the inherited text; for example, base info "fired" with level id "L2"
        // gives "fired on level L2".
        String info = super.createDefaultFiringInfo(filler);
        info += " on level " + getTriggerSpec().getLevelIdentifier();
        return info;
    }

    private RPTStatelessTreeTriggerElementSpec getTriggerSpec() {
        // The constructor accepts only the tree spec type, which is what makes this cast hold.
        return (RPTStatelessTreeTriggerElementSpec) spec_;
    }

    protected RPTAbstractTriggerEntityIterator createEntityIterator() {
        // A new iterator is built on each call and bound to the level identifier the spec holds at
        // that moment.
        return new EntityIterator(getTriggerSpec().getLevelIdentifier());
    }

    protected static class EntityIterator extends RPTTreeEventIterator {
        public EntityIterator(Object levelId) {
            super(levelId);
        }

        protected IRPTTriggerEntity createEntity() {
            // Returns a blank entity, so recd stays null and the flags stay zero or false until
            // initialize is called on it.
            return new Entity();
        }
    }

    protected static class Entity implements IRPTTriggerEntity {
        private RPTNode recd;
        private int actionType;
        private boolean remove;

        public Entity() {
        }

        /**
         * Overwrites all three fields, so one Entity can be refilled for each record. A record
         * that is not an RPTNode fails the cast with ClassCastException.
         */
        public void initialize(IRPTRecord rec, int act, boolean remove) {
            this.actionType = act;
            this.recd = (RPTNode) rec;
            this.remove = remove;
        }

        public boolean fillValue(Object fieldId, Value val) {
            // Delegates to the node; called before initialize, recd is null and this throws
            // NullPointerException.
            return recd.fillValue(fieldId, val);
        }

        public IRPTRecord getSourceRecord() {
            return recd;
        }

        public int getActionType() {
            return actionType;
        }

        public boolean isRemoved() {
            return remove;
        }

        public String toString() {
            return "[Node=" + recd + "; Action=" + actionType + "; removed=" + remove +"]";
        }
    }
}
