/*
 * Describes a record report by its name and a stateless flag, and declares record events among the
 * event classes it emits.
 */
package com.zalrizo.report.record;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.report.RPTAbstractReportSpec;
import com.zalrizo.report.RPTElementStructureException;

import java.util.ArrayList;

public class RPTRecordReportSpec extends RPTAbstractReportSpec {

	static final long serialVersionUID = -4198674138493454717L;

	private boolean stateless;
	
	public RPTRecordReportSpec(String name,  boolean stateless) {
		super(name);
		this.stateless = stateless;
	}

	@Override
	protected void addOutgoingEventClasses(ArrayList classes, IRPTStateQuery stateQuery) {
		super.addOutgoingEventClasses(classes, stateQuery);
		classes.add(RPTRecordEvent.class);
	}

	@Override
	public void checkStructure() throws RPTElementStructureException {
	}

	@Override
	public boolean canHaveSource(IRPTElementSpec element) {
		return false;
	}

	@Override
	public Object clone() {
		return new RPTRecordReportSpec(this.getReportName(), stateless);
	}

	public boolean isStateless() {
		return stateless;
	}

}
