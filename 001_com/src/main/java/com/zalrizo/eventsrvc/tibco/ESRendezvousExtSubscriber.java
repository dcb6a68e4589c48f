package com.zalrizo.eventsrvc.tibco;

import com.zalrizo.eventsrvc.ESException;
import com.zalrizo.eventsrvc.IESSubscriber;
import com.zalrizo.util.GlobalSystem;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

/**
 * RendezVous subscriber auxiliary.
 * This class adapts a callback from a RendezVous message received on
 * some topic to an onEvent() call on a subscriber.
 *
 */
class ESRendezvousExtSubscriber implements TibrvMsgCallback
{
	public ESRendezvousExtSubscriber(IESSubscriber subscriber)
	{
		target_ = subscriber;
	}
	

	public void onMsg(TibrvListener listener, TibrvMsg msg)
	{
		try {
			// eventToInternal returns null when conversion fails, and that null is handed on to
			// the subscriber.
			target_.onEvent(ESRendezvousEvent.eventToInternal(msg));
		} catch (ESException e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
	}


	protected IESSubscriber target_;
}
