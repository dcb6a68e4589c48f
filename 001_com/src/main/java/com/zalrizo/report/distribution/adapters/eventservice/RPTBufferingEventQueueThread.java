/*
 * Extends an event queue so that, once the queue backs up, report events arriving as event-service
 * object messages are diverted per topic into buffered tree or record elements instead of being
 * posted. Each topic gets a lazily created bin, which learns its event context and buffer type
 * from its first messages. When the queue holds more than 20 entries, the bin starts buffering.
 * When the queue empties, every buffering bin flushes, and its buffer calls back into the bin,
 * which wraps each event in a new message on the same topic and posts it.
 */
package com.zalrizo.report.distribution.adapters.eventservice;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.event.ESEventUtilities;
import com.zalrizo.jms.eventsrvc.message.ESObjectMessage;
import com.zalrizo.report.IRPTEventContext;
import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.RPTAccessException;
import com.zalrizo.report.RPTElementStructureException;
import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.RPTIllegalListenerException;
import com.zalrizo.report.RPTStateEvent;
import com.zalrizo.report.buffered.IRPTBufferedElement;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElement;
import com.zalrizo.report.buffered.record.RPTBufferedRecordsElementSpec;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeElement;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeElementSpec;
import com.zalrizo.report.record.RPTRecordEvent;
import com.zalrizo.report.tree.event.RPTTreeEvent;
import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.IQueue;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.Serializable;
import java.util.Iterator;

import javax.jms.JMSException;

public class RPTBufferingEventQueueThread extends EventQueue {
	
	/**
	 * Caps how many RPTEvents a bin may see without getting a buffer; for an event type that gets
	 * no buffer, the 101st such event marks the bin initialized, and from then on its events pass
	 * straight through.
	 */
	protected static final int MAX_ATTEMPTS_TO_GET_BUFFER_FOR_RPTEVENT = 100;
	/**
	 * Bins are keyed by the topic's integer id; an entry is added on a topic's first message and
	 * is never removed here.
	 */
	private IntToObjectHashMap topicBins = new IntToObjectHashMap();

	public RPTBufferingEventQueueThread() {
		super();
	}

	public RPTBufferingEventQueueThread(IEventDispatcher eventDispatcher,
			String threadName, IQueue internalQueue) {
		super(eventDispatcher, threadName, internalQueue);
	}

	@Override
	protected void postEvent(Object eventObject, boolean isSystemEvent) {
		// Only ESObjectMessage instances are offered to a bin; anything else, and any message the
		// bin declines, goes through the normal queue.
		boolean bufferEvent = false;
		if (eventObject instanceof ESObjectMessage) {
			bufferEvent = bufferEventIfNeeded((ESObjectMessage) eventObject);
		}
		if (!bufferEvent) {
			super.postEvent(eventObject, isSystemEvent);
		}
	}
	
	protected boolean bufferEventIfNeeded(ESObjectMessage message) {
		ESTopic topic = message.getTopic(); 
		// The bin is created on a topic's first message, so every later message on that topic
		// shares its context and buffer state.
		TopicBin bin = (TopicBin) topicBins.get(topic.getTopicId());
		if (bin == null) {
			bin = new TopicBin(topic);
			topicBins.put(topic.getTopicId(), bin);
		}
		return bin.bufferEventIfNeeded(message);
	}
	
	/**
	 * Compares the queue's current size with a fixed threshold; with 21 queued items, a bin that
	 * is not yet buffering switches buffering on.
	 */
	protected boolean shouldStartBuffering() {
		return getSize() > 20;
	}
	
	@Override
	protected void onNotificationQueueIsEmpty() {
		// Each bin whose buffer is buffering flushes it here, and the flushed events come back
		// through TopicBin.processEvent.
		for (Iterator bins = topicBins.values().iterator(); bins.hasNext(); ) {
			TopicBin bin = (TopicBin) bins.next();
			bin.stopBuffering();
		}
	}
	
	/**
	 * Per-topic state, and also the listener its buffer calls on flush; it moves from
	 * uninitialized to initialized either without a buffer (everything passes through) or with
	 * one.
	 */
	private class TopicBin implements IRPTEventListener {

		/**
		 * Kept as Object but cast back to ESTopic when flushed events are posted again.
		 */
		private Object topic;
		
		protected IRPTEventContext eventContext_;
		protected IRPTBufferedElement buffer_;

		private boolean initialized;
		private int bufferAttempts;

		public TopicBin(Object topic) {
			this.topic = topic;
			initialized = false;
			bufferAttempts = 0;
		}

		public boolean bufferEventIfNeeded(ESObjectMessage message) {
			boolean bufferEvent = false;
			try {
				// Messages seen during initialization are never buffered themselves, so a context
				// event and the first RPTEvent always reach the queue normally.
				if (!initialized) {
					initialize(message);	
				} else if (buffer_ != null) {
					bufferEvent = bufferEvent(message);
				}
			} catch (JMSException e) {
				// A JMSException while reading the message leaves the result false, so the message
				// is posted normally.
				GlobalSystem.getLogFacility().error().write(e);
			}
			return bufferEvent;
		}

		/**
		 * @param message
		 * @throws JMSException
		 */
		protected void initialize(ESObjectMessage message) throws JMSException {
			Serializable obj = message.getObject();
			// A context event only records the context; the bin stays uninitialized so a later
			// RPTEvent can still set up the buffer.
			if (obj instanceof RPTContextEvent) {
				eventContext_ = ((RPTContextEvent) obj).getContext();
			} else if (obj instanceof RPTEvent) {
				buffer_ = createBuffer((RPTEvent) obj);
				bufferAttempts++;
				// A null buffer keeps the bin uninitialized so later RPTEvents retry, up to the
				// attempt cap.
				if (buffer_ != null || bufferAttempts > MAX_ATTEMPTS_TO_GET_BUFFER_FOR_RPTEVENT) {
					initialized = true;
				}
			} else {
				// Any other payload ends initialization with no buffer, so this topic's messages
				// are never buffered after that.
				initialized = true;
			}
		}

		/**
		 * @param message
		 * @return true if the event was taken by the buffer
		 * @throws JMSException
		 */
		protected boolean bufferEvent(ESObjectMessage message)
				throws JMSException {
			boolean bufferEvent = false;
			if (buffer_.isBuffering()) {
				Serializable obj = message.getObject();
				if (obj instanceof RPTEvent) {
					RPTEvent event = (RPTEvent) obj;
					// Stamps the context taken from the topic's context event onto each event
					// before it enters the buffer.
					if (eventContext_ != null) {
						event.setEventContext(eventContext_);
					}
					buffer_.processEvent(event);
					// Returning true makes postEvent drop the message, since its event now lives
					// only in the buffer.
					bufferEvent = true;
				}
			} else if (shouldStartBuffering()) {
				// The message that triggers buffering is still posted normally; only later
				// messages are taken by the buffer.
				buffer_.startBuffering();
			}
			return bufferEvent;
		}

		public void stopBuffering() {
			if (buffer_ != null && buffer_.isBuffering()) {
				buffer_.flushAndStopBuffering();
			}
		}
		
		/////  IRPTEventListener implementation  ///////////////////////////////

		public void processEvent(RPTEvent event) {
			// Wraps a flushed event in a new message on the bin's topic and hands it to the
			// superclass's single-argument postEvent.
			ESObjectMessage eo = new ESObjectMessage(event);
			ESEventUtilities.setTopic(eo, (ESTopic) topic);
			RPTBufferingEventQueueThread.super.postEvent(eo);
		}

		/////  TopicBin internal methods  //////////////////////////////////////
		
		/**
		 * Create buffer matching the type of given RPTEvent and subscribe this listener to it.
		 * Buffering is off until startBuffering() is called.
		 * @param event
		 * @return created buffer or null for other event types
		 */
		protected IRPTBufferedElement createBuffer(RPTEvent event) {
			IRPTBufferedElement buffer = null;
			try {
				if (event instanceof RPTTreeEvent) {
					buffer = new RPTBufferedTreeElement(new RPTBufferedTreeElementSpec(0, 0));
				} else if (event instanceof RPTRecordEvent) {
					buffer = new RPTBufferedRecordsElement(new RPTBufferedRecordsElementSpec(0, 0));
				}
				// The initial state event is fed to the buffer before the bin subscribes as its
				// listener for flushed events.
				if (buffer != null) {
					buffer.flushAndStopBuffering();
					buffer.processEvent(new RPTStateEvent(this, null));
					buffer.addListener(this, null);
				}
			} catch (RPTElementStructureException e) {
				// If construction throws, the buffer stays null and the failure is only logged, so
				// initialize retries on the next RPTEvent.
				GlobalSystem.getLogFacility().error().write(e);
			} catch (RPTAccessException e) {
				GlobalSystem.getLogFacility().error().write(e);
			} catch (RPTIllegalListenerException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
			return buffer;
		}
	}
}
