package com.zalrizo.workflow;

import com.zalrizo.util.Configurator;
import com.zalrizo.util.expr.IExprEvaluatable;

/**
 * WfRequester abstract class represents a generic requester.
 * 
 */
public abstract class WfRequester {
    /**
    * Constructor
    *   @param originator The object that originated this request.
    */
	public WfRequester(Object originator) {
		// Without request criteria this requester matches no process until setRequestCriteria is
		// called.
		this(originator, null, null);
	}

	public WfRequester(Object originator, Configurator config) {
		this(originator, config, null);
	}

	public WfRequester(Object originator, Configurator config, IExprEvaluatable request) {
		this.config_ = config;
		this.originator_ = originator;
		this.criteria_ = request;
	}

	/**
	 * Receives a result produced by the workflow for this request.
	 */
	public abstract void update(WfResult result);

    /**
     * Returns IExprEvaluatable representation of this request, as
     * it is to be matched against Boolean Expression of the partipating
     * processes.
     */
	public final IExprEvaluatable getRequestCriteria() { return criteria_; }

	/**
	 * Not final, unlike the other accessors, so subclasses may override how criteria are set.
	 */
	public void setRequestCriteria(IExprEvaluatable request) { this.criteria_ = request; }

	public final void setConfig(Configurator config) { this.config_ = config; }

	public final Configurator getConfig() { return config_; }

	public final Object getOriginator() { return originator_; }

	protected Object originator_;
	protected IExprEvaluatable criteria_;
	protected Configurator config_;
}
