/*
 * Specification for the buffered records element: its constructors pass the flush interval, event
 * count limit and critical field names to the buffered element spec, and it adds the batched
 * records event to the outgoing event classes.
 */
package com.zalrizo.report.buffered.record;

import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;

import java.util.ArrayList;

public class RPTBufferedRecordsElementSpec extends RPTBufferedElementSpec {

	static final long serialVersionUID = -1570172439088129836L;

	public RPTBufferedRecordsElementSpec() {
		super();
	}

	public RPTBufferedRecordsElementSpec(int maxFlushInterval, int maxEventCount) {
		super(maxFlushInterval, maxEventCount);
	}

	public RPTBufferedRecordsElementSpec(int maxFlushInterval, int maxEventCount, String[] criticalFieldNames) {
		super(maxFlushInterval, maxEventCount, criticalFieldNames);
	}

  /**
   * Appends RPTBufferedRecordsEvent after the classes the base spec declares.
   */
  protected void addOutgoingEventClasses(ArrayList list, IRPTStateQuery query) {
    super.addOutgoingEventClasses(list, query);
    list.add(RPTBufferedRecordsEvent.class);
  }
}
