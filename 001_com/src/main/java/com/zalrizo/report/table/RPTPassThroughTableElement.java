package com.zalrizo.report.table;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementCreator;
import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.RPTAbstractElementCreator;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTReportCreationException;
import com.zalrizo.report.record.IRPTRecord;

/**
 * Extension of RPTTableElement, whose contained IRPTTableRecord(s) announces
 * the same values as the contained source records in their
 * RPTTableEvent(s)/RPTTableRecordEvent(s).
 * <p>
 */

public class RPTPassThroughTableElement extends RPTTableElement {

	/**
	 * The creator is shared by the whole class and builds elements only from a
	 * RPTPassThroughTableElementSpec; any other spec type makes the cast fail with
	 * ClassCastException.
	 */
	private static IRPTElementCreator defaultElementCreator = new RPTAbstractElementCreator() {
		public Class getElementClass() {
			return RPTPassThroughTableElement.class;
		}

		public Class getElementSpecClass() {
			return RPTPassThroughTableElementSpec.class;
		}

		public IRPTElement createReportElement(IRPTElementSpec elementSpec)
				throws RPTReportCreationException {
			try {
				return new RPTPassThroughTableElement(
						(RPTPassThroughTableElementSpec) elementSpec);
			} catch (RPTElementStructureException ex) {
				// Structure errors raised while building the element are wrapped, so callers of
				// the creator only have to deal with RPTReportCreationException.
				throw new RPTReportCreationException(ex);
			}
		}
	};

	// -----------------------------------------------
	// Constructor
	// -----------------------------------------------
	/**
	 * Constructor.
	 * 
	 * @param elementSpec
	 *            element's specification template.
	 */

	public RPTPassThroughTableElement(RPTPassThroughTableElementSpec elementSpec)
			throws RPTElementStructureException {
		super(elementSpec);
	}

	/**
	 * Gets default element creator.
	 * 
	 * @return default element creator.
	 */

	public static IRPTElementCreator getDefaultElementCreator() {
		return defaultElementCreator;
	}

	// -----------------------------------------------------------
	// RPT Table Interface
	// -----------------------------------------------------------
	/**
	 * Creates a new IRPTTableRecord wrapping the given source record, so the
	 * table record always shows the state of the source record.
	 */
	protected IRPTTableRecord createTableRecord(IRPTRecord sourceRecord,
			RPTEvent rptEvent) {
		// No copy is made: the table record keeps a reference to the source record, and reads on
		// it go straight to whatever the source holds at that moment.
		return new RPTPassThroughTableRecord(sourceRecord);
	}

} // RPTPassThroughTableElement
