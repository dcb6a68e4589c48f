/*
 * Builds a delta trigger element that reacts to table events and walks table rows with an entity
 * iterator. Each entity looks up a field's index by name through a one-entry cache. The static
 * creator turns a table delta spec into this element. Evaluation of the trigger comes from the
 * inherited expression delta trigger.
 */
package com.zalrizo.report.trigger.delta.table;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.trigger.RPTAbstractTriggerEntityIterator;
import com.zalrizo.report.trigger.delta.RPTDeltaExprTriggerElement;
import com.zalrizo.report.trigger.util.RPTTriggerUtilities;
import com.zalrizo.report.trigger.util.table.RPTTableTriggerEntity;
import com.zalrizo.report.trigger.util.table.RPTTableTriggerEntityIterator;
import com.zalrizo.util.IValueFiller;

public class RPTDeltaTableTriggerElement extends RPTDeltaExprTriggerElement {

	/**
	 * The creator casts the given spec to the table spec type, so a spec of another type fails
	 * with ClassCastException. Structure errors from the constructor are rethrown wrapped in
	 * RPTReportCreationException.
	 */
	private static IRPTElementCreator elementCreator = new RPTAbstractElementCreator() {

		public Class getElementClass() {
			return RPTDeltaTableTriggerElement.class;
		}

		public Class getElementSpecClass() {
			return RPTDeltaTableTriggerElementSpec.class;
		}

		public IRPTElement createReportElement(IRPTElementSpec spec)
				throws RPTReportCreationException {
			try {
				return new RPTDeltaTableTriggerElement(
						(RPTDeltaTableTriggerElementSpec) spec);
			} catch (RPTElementStructureException e) {
				throw new RPTReportCreationException(e);
			}
		}
	};

	public static IRPTElementCreator getDefaultElementCreator() {
		return elementCreator;
	}

	public RPTDeltaTableTriggerElement(RPTDeltaTableTriggerElementSpec spec)
			throws RPTElementStructureException {
		super(spec);
	}

	protected boolean isAppropriateEvent(RPTEvent event) {
		return RPTTriggerUtilities.isEventForTableTrigger(event);
	}

	protected RPTAbstractTriggerEntityIterator createEntityIterator() {
		return new EntityIterator();
	}

	/**
	 * The three cache fields belong to the iterator, so every entity it creates reads and writes
	 * them. A lookup made by one entity can therefore serve the next.
	 */
	static class EntityIterator extends RPTTableTriggerEntityIterator {

		private int cachedFieldIndex = -2;
		private int cachedContextHash;
		private Object cachedObject;

		protected RPTTableTriggerEntity createEntity() {
			return new RPTTableTriggerEntity() {
				protected IValueFiller getFillerOfRecord() {
					return null;
				}
				protected int getFieldIndex(IRPTRecordContext context,
						Object fieldName) {
					final int identityHashCode = System
							.identityHashCode(context);
					// The lookup runs again when the context identity or the field name changes,
					// or while the stored hash is still zero, as it is before the first lookup.
					// For example, two calls in a row with the same context and name call
					// context.getFieldIndex only once. fieldName must be non-null here.
					if (cachedContextHash == 0
							|| cachedContextHash != identityHashCode
							|| !fieldName.equals(cachedObject)) {
						cachedContextHash = identityHashCode;
						cachedObject = fieldName;
						cachedFieldIndex = context.getFieldIndex(fieldName);
					}
					return cachedFieldIndex;
				}
			};
		}
	};

}
