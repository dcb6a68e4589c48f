/*
 * Wraps a multi-producer LMAX Disruptor ring buffer so that any thread can post data while a
 * caller drains it by polling. The constructor fills every slot through the factory's newInstance.
 * post claims a slot, copies the data into it and publishes it. dispatchEvents hands up to the
 * requested number of published slots to the dispatcher. The poller's sequence gates the buffer,
 * so producers wait once every slot holds an event that has not been polled yet.
 */
package com.zalrizo.util.eventqueue.disruptor;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventPoller;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.Sequence;
import com.lmax.disruptor.YieldingWaitStrategy;

public class PollableDisruptorQueue<DataToPost, QueueElement> implements IPollableDisruptorQueue<DataToPost>{
	private final IEventDataFactory<DataToPost, QueueElement> copier;
	private final RingBuffer<QueueElement> ringBuffer;
	private final EventPoller<QueueElement> poller;
	private final PollerHandler<QueueElement> pollerHandler;

	public PollableDisruptorQueue( int bufferSize, final IEventDataFactory<DataToPost, QueueElement> copier, IEventDispatcher<QueueElement> dispatcher ){
		this.copier = copier;
		ringBuffer = RingBuffer.createMultiProducer( new EventFactory<QueueElement>(){
			public QueueElement newInstance(){
				return copier.newInstance();
			}
		}, bufferSize, new YieldingWaitStrategy() );

		poller = ringBuffer.newPoller( new Sequence[0] );
		// Without this gating sequence, producers could wrap around and overwrite slots the poller
		// has not read yet.
		ringBuffer.addGatingSequences( poller.getSequence() );
		pollerHandler = new PollerHandler<QueueElement>( dispatcher );
	}

	@Override
	public void post( DataToPost data, Object dataSource ){
		// next() blocks (yielding) while the buffer is full, and publish must follow for every
		// claimed sequence or later consumers stall. If copyDataToDisruptor throws, the claimed
		// sequence is still published.
		long seq = ringBuffer.next();
		try{
			copier.copyDataToDisruptor( data, ringBuffer.get( seq ), dataSource );
		}finally{
			ringBuffer.publish( seq );
		}
	}

	@Override
	public void dispatchEvents( int numberOfEventsToDispatch ){
		pollerHandler.resetCounter( numberOfEventsToDispatch );
		try{
			poller.poll( pollerHandler );
		}catch( Exception e ){
			GlobalSystem.getLogFacility().error().write( e );
		}
	}

	private static class PollerHandler<QueueElement> implements EventPoller.Handler<QueueElement>{
		private int counter;
		private final IEventDispatcher<QueueElement> dispatcher;

		public PollerHandler( IEventDispatcher<QueueElement> dispatcher ){
			this.dispatcher = dispatcher;
		}

		public void resetCounter( int counter ){
			this.counter = counter;
		}

		@Override
		public boolean onEvent( QueueElement element, long sequence, boolean endOfBatch ) throws Exception{
			dispatcher.dispatchEvent( element );
			// Returning false stops the poll after this event, so a count of 3 dispatches at most
			// three events. A count of 0 or less still dispatches one event when any is available.
			return --counter > 0;
		}
	}
}
