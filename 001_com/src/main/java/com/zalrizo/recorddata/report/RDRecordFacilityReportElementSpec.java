package com.zalrizo.recorddata.report;

import com.zalrizo.report.record.RPTRecordReportSpec;

// Element spec of a record facility report
public class RDRecordFacilityReportElementSpec extends RPTRecordReportSpec {
	private static final long serialVersionUID = 1L;

	public RDRecordFacilityReportElementSpec(String elementName) {
		// The false flag is passed to the record report spec unchanged; its meaning is set by the
		// parent constructor.
		super(elementName, false);
	}
}
