package com.zalrizo.report;

/**
 * Stub element which does no processing of its own. Its event context is taken
 * from the first event source that subscribes it.
 */
public class RPTStubElement extends RPTAbstractElement
{
	private Object eventSource;

	protected void processSingleEvent(RPTEvent singleEvent)
	{
		// no implementation required
	}

	protected void processGroupEvent(RPTGroupEvent groupEvent)
	{
		// no implementation required
	}

	protected void processFlushEvent(RPTFlushEvent flushEvent)
	{
		// no implementation required
	}

	public synchronized void processEvent(RPTEvent event)
	{
		if (event instanceof RPTEventSourceStatusEvent)
		{
			processEventSourceStatusEvent((RPTEventSourceStatusEvent) event);
		}
		else
		{
			super.processEvent(event);
		}
	}

	protected void processEventSourceStatusEvent(RPTEventSourceStatusEvent event)
	{
		// Status events addressed to other listeners are ignored.
		if (event.getEventListener() == this)
		{
			switch (event.getAction())
			{
				case RPTEventSourceStatusEvent.ACTION_LISTENER_ADDED: // subscription starts
					// Only the first subscribing source is kept. Later sources do not replace it.
					if (eventSource == null)
					{
						eventSource = event.getSource();
					}
					break;
				case RPTEventSourceStatusEvent.ACTION_LISTENER_REMOVED: // subscription ends
					// Only the remembered source can end the binding. Ending it also drops the
					// cached event context.
					if (eventSource == event.getSource())
					{
						eventSource = null;
						clearEventContext();
					}
					break;
			}
		}
	}

	protected void applySpec(IRPTElementSpec spec)
	{
		// nothing to do
	}

	protected IRPTEventContext createEventContext()
	{
		// Gives null when there is no source or the source is not an IRPTEventSource.
		return eventSource instanceof IRPTEventSource ? ((IRPTEventSource) eventSource).getEventContext() : null;
	}

	protected void clearState()
	{
		// nothing to do
	}
}
