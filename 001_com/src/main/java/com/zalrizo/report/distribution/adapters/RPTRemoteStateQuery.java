package com.zalrizo.report.distribution.adapters;

import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTStateQuery;
import com.zalrizo.util.GlobalSystem;

import java.io.Serializable;

/**
 * State query sent across the wire that carries only a numeric id; it never asks for sliced
 * results or a preferred context.
 */
public class RPTRemoteStateQuery implements IRPTStateQuery, Serializable {
	
	/**
	 * Fixed so serialized queries stay compatible between the two sides.
	 */
	static final long serialVersionUID = -5884726238505866359L;

	private int queryId;
	
	public RPTRemoteStateQuery(int queryId) {
		this.queryId = queryId;
	}
	
	public int getQueryId() {
		return queryId;
	}

	public boolean isSlicedResultPreferred() {
		return false;
	}

	public IRPTEventContext getPreferredEventContext() {
		return null;
	}

	/**
	 * Returns this same instance, so callers cannot tell a derived query from the original one.
	 */
	public IRPTStateQuery deriveWithContext(IRPTEventContext context) {
		// The context is ignored; the original state query is used as is
		return this;
	}
	
	@Override
	public String toString() {
		return "RPTRemoteStateQuery [queryId = " + queryId + "]";
	}
	
	/////  Methods from Cloneable and Object  ///////////////////////////////////
	/**
	 * Create new RPTRemoteStateQuery which holds same id as this state query.
	 */
	@Override
	public Object clone() {
    	// The class does not implement Cloneable in the code here, so Object.clone may throw and
    	// this returns null after logging.
    	try {
    		return super.clone();
    	} catch (CloneNotSupportedException e) {
    		GlobalSystem.getLogFacility().error().write(e);
    	}
    	return null;    	
	}
}
