package com.zalrizo.report.table;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTCompleteStateQuery;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.util.IParametersContainer;
import com.zalrizo.util.iterator.IteratorUtils;

import java.util.Iterator;

/**
 * Stateless client of a data source element. It acts as a pass-through element
 * through which source element's record are sent to listener.
 * <p>
 * A stateless table element does not store any record, so it reports no
 * records and iterates over none.
 * <p>
 */

public class RPTStatelessTableElement<Spec extends RPTStatelessTableElementSpec>
		extends RPTAbstractCreatingTableElement<Spec> {

	// Default element creator for this class
	private static IRPTElementCreator defaultElementCreator = new RPTAbstractElementCreator() {
		// The creator builds the plain element with the base spec type, and a spec of any other
		// class fails the cast.
		public Class getElementClass() {
			return RPTStatelessTableElement.class;
		}

		public Class getElementSpecClass() {
			return RPTStatelessTableElementSpec.class;
		}

		public IRPTElement createReportElement(IRPTElementSpec elementSpec)
				throws RPTReportCreationException {
			try {
				return new RPTStatelessTableElement(
						(RPTStatelessTableElementSpec) elementSpec);
			} catch (RPTElementStructureException ex) {
				throw new RPTReportCreationException(ex);
			}
		}
	};

	// ------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------
	/**
	 * Constructs a stateless table element with a standard spec.
	 * 
	 * @param elementSpec
	 *            spec of the element.
	 */

	public RPTStatelessTableElement(Spec elementSpec)
			throws RPTElementStructureException {
		super(elementSpec);
	}

	public RPTStatelessTableElement(Object[] optionIds, String recordId)
			throws RPTElementStructureException {
		// Elements made from this constructor get no parameters container; the spec is built with
		// null iParams.
		super((Spec) createSpec(optionIds, recordId, null));
	}

	// -------------------------------------------------------------------
	// Static methods
	// -------------------------------------------------------------------
	/**
	 * Creates the spec for this element.
	 * 
	 * @param optionIds
	 *            options string identifier.
	 * @param recordId
	 *            source record identifier that this element is listening to.
	 * @param iParams
	 *            IParameterContainer containing the element's parameters.
	 */

	protected static RPTStatelessTableElementSpec createSpec(Object[] optionIds,
			String recordId, IParametersContainer iParams) {
		return new RPTStatelessTableElementSpec(optionIds, recordId, iParams);
	}

	/**
	 * Gets the default element creator for this class.
	 * 
	 * @return this class' default element creator.
	 */

	public static IRPTElementCreator getDefaultElementCreator() {
		return defaultElementCreator;
	}

	// --------------------------------------------------------------------------
	// RPTAbstractElement Interface
	// --------------------------------------------------------------------------
	/**
	 * This method creates the state event needed to rebuild this element's full
	 * status.
	 * <p>
	 * 
	 * @param statusReq
	 *            event's state.
	 * @return a state event carrying the element's status.
	 */

	protected RPTStateEvent[] createFullStateEventFlow(
			RPTCompleteStateQuery statusReq) {
		// The state event to be returned
		RPTStateEvent statusEvent = null;
		// Makes and returns the state event
		statusEvent = new RPTStateEvent(this, statusReq);
		// Having no records, the element's full state is a single event with no record content.
		return new RPTStateEvent[] { statusEvent };
	}

	/**
	 * In a stateless table, each RPTRecordEvent carrying a new record becomes
	 * a RPTTableEvent carrying a table record made from that record.
	 * 
	 * @param recordEvent
	 *            RPTRecordEvent to be processed.
	 */

	protected void processRecordEvent(RPTRecordEvent recordEvent) {
		// Gets the new record carried by the event
		IRPTRecord record = recordEvent.getNewRecord();

		// Events without a new record are ignored
		if (record != null) {
			// The action of the table record event
			int tableRecordEventAction = recordEvent.getAction();

			// Action 3 is announced as action 2
			if (tableRecordEventAction == RPTRecordEvent.EVENT_RECORD_UPDATED) {
				// The table event is fired straight away and never stored, which is why
				// getRecordCount and iterator report nothing.
				tableRecordEventAction = RPTRecordEvent.EVENT_RECORD_CHANGED;
			}

			// Creates the table record and correlates it with the upper level
			// record
			IRPTTableRecord tableRecord = createTableRecord(record, recordEvent);

			// Makes a RPTTableEvent carrying the new table record
			RPTTableEvent tableEvent = new RPTTableEvent(this,
					getEventContext(), tableRecordEventAction, tableRecord, true);
			this.fireRPTEvent(tableEvent);
		}
	}

	// --------------------------------------------------------------------------
	// RPTAbstractMonitorableElement Interface
	// --------------------------------------------------------------------------
	/**
	 * A stateless table element has no records.
	 * 
	 * @return 0.
	 */

	public int getRecordCount() {
		// This stays 0 however many events have gone through, because no record is ever kept.
		return 0;
	}

	// --------------------------------------------------------------------------
	// RPTAbstractMonitorableElement Interface
	// --------------------------------------------------------------------------
	/**
	 * 
	 * Returns an empty iterator.
	 * 
	 * @return an empty iterator.
	 */

	public Iterator<IRPTRecord> iterator() {
		// Always empty, for the same reason that the record count is 0.
		return IteratorUtils.emptyIterator();
	}

} // RPTStatelessTableElement
