/*
 * Wraps an already built event so it can be published again. It drops the copied routing,
 * ownership and serialized forms and writes the original as its body.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.EventService;

import java.io.IOException;

public class ESRepublishedEvent extends ESEventBase
{
	public ESRepublishedEvent(ESEventBase a_originalEvt)
	{
		super(a_originalEvt);

		// Clear out data pointing to original event.
		destination_ = null;
		topic_ = null;
		setOwner(null);
		setSerializedHeader(null, 0);
		setSerializedBody(null, 0, false);

		wasPublished_ = false;

		originalEvt_ = a_originalEvt;
	}

	public String getClassName() { return originalEvt_.getClassName(); }

	/**
	 * The type id and class name come from the original, so the wrapper is identified as that
	 * event.
	 */
	public int getImplId() { return EventService.getObjectImplId(originalEvt_); }

	protected final void writeBodyExternal(IESEventWriteExternalContext a_ctxt)
		throws IOException
	{
		originalEvt_.writeExternal(a_ctxt.getBodyObjectOutStream());
	}

	public ESEventBase originalEvt_;
}
