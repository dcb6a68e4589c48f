package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IConnectionHandler;
import com.zalrizo.protocol.IConnectionHandlerSpec;
import com.zalrizo.protocol.fast.api.IFastListenerAssigner;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastProtocolStackFactory;
import com.zalrizo.protocol.fast.context.FastEncoderContext;
import com.zalrizo.protocol.fast.context.IFastEncoderContext;
import com.zalrizo.protocol.fast.diagnose.FastThroughputStatsRecordNanos;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.protocol.fast.diagnose.IFastDiagnosticControl;
import com.zalrizo.protocol.fast.diagnose.IFastEncoderMeasurement;
import com.zalrizo.protocol.fast.error.FastException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Base class to implement {@link IConnectionHandler connection handler} for fast session.
 * 
 */
public abstract class FastConnectionHandler implements IConnectionHandler,
		IFastDiagnosticControl {
	
	/** The protocol stack factory. */
	protected final IFastProtocolStackFactory protocolStackFactory_;
	
	/** The listener assigner for assigning listeners. */
	protected final IFastListenerAssigner listenerAssigner_;
	
	/** The encoder context. */
	protected final IFastEncoderContext encoderContext_;
	
	protected final IConnectionHandlerSpec spec_;
	
	/** The no operation measurement. */
	protected final NoOpMeasurement noOp_ = new NoOpMeasurement();
	
	/** The performance measurement accumulator. */
	protected final PerformanceMeasurementAccumulator active_ = new PerformanceMeasurementAccumulator();
	
	/** The performance measurement. */
	protected volatile IFastEncoderMeasurement measurement_ = noOp_;
	
	/** Indicate whether it is closed. */
	protected volatile boolean isClosed_;
	
	public FastConnectionHandler(IConnectionHandlerSpec connectionHandlerSpec,
			IFastProtocolStackFactory protocolStackFactory,
			IFastListenerAssigner listenerAssigner,
			FastMessageTemplate[] initializationTemplates) {
		
		// Only the listener assigner is checked here. The spec and factory are stored as given.
		if (null == listenerAssigner)
		{
			throw new IllegalArgumentException(IFastListenerAssigner.class.getName()+" cannot be null");
		}
		spec_ = connectionHandlerSpec;
		listenerAssigner_ = listenerAssigner;
		protocolStackFactory_ = protocolStackFactory;
		// This is an overridable call made from the constructor. At that point subclass fields are
		// not yet initialised, so an override must not rely on them.
		encoderContext_ = createEncoderContext(connectionHandlerSpec);
		
		// Each initialization template is flagged before it is registered with the encoder
		// context. A null or empty array registers nothing.
		if (null != initializationTemplates && 0 < initializationTemplates.length)
		{
			for (FastMessageTemplate template : initializationTemplates) {
				// if needs to, add initialization templates.
				template.setIsInitializationTemplate();
				encoderContext_.register(template);
			}
		}
	}
	
	/**
	 * Called when the handler is ready for connections.
	 */
	@Override
	public abstract void onReadyForConnection();
	
	/**
	 * Called when this session is closed.
	 * 
	 * @param session the closed session
	 */
	public void onSessionClosed(FastSession session)
	{
		// Any failure in the session listener is logged and swallowed, so closing a session never
		// throws to the caller.
		try
		{
			session.getListener().onSessionClosed(session); 
		}
		catch(Throwable t)
		{
			GlobalSystem.getLogFacility().error().write(t);
		}
	}
	
	/**
	 * Get all sessions.
	 * 
	 * @return all sessions
	 */
	protected abstract List<IFastSessionHandle> getAllSessions();
	
	/**
	 * Register a new message template with all sessions.
	 * 
	 * @param template
	 * @throws FastException
	 * @throws FastSessionResetException
	 * @throws IOException 
	 */
	public void registerTemplate(FastMessageTemplate template) throws FastException, FastSessionResetException, IOException
	{
		registerTemplate(template, getAllSessions());
	}
	
	/**
	 * Register a template to the given sessions.
	 * 
	 * @param template
	 * @param sessions
	 * @throws FastException
	 * @throws FastSessionResetException
	 * @throws IOException 
	 */
	public void registerTemplate(FastMessageTemplate template, List<IFastSessionHandle> sessions) throws FastException, FastSessionResetException, IOException
	{
		// The encode start is stamped here, before the encode context runs, so encode time
		// includes the template registration work.
		measurement_.startEncode();
		getEncoderContext().registerTemplate(template, sessions, measurement_);
	}
	
	/**
	 * Send the given templates to the given sessions.
	 * <p>
	 * Each template is sent as XML data through the template transfer template.
	 * 
	 * @param templates the templates to send over
	 * @param sessions  the sessions to send to
	 * @throws FastException 
	 * @throws FastSessionResetException 
	 * @throws IOException 
	 */
	public void sendTemplates(List<FastMessageTemplate> templates, List<IFastSessionHandle> sessions) throws FastException, FastSessionResetException, IOException
	{
		TemplateTransferTemplate templateTransferTemplate = encoderContext_.getTemplateTransferTemplate();
		// One message object is reused for every template. It is cleared after each send so values
		// do not carry over to the next template.
		DefaultFastMessage message = new DefaultFastMessage(templateTransferTemplate, 0L);
		
		for (FastMessageTemplate template : templates)
		{
			measurement_.startEncode();
			try
			{
				String xml = template.toXMLData().toString();
				// Field tag 0 carries the template XML. The last two encode arguments send it with
				// no immediate response and as a final message.
				message.setStringValueByFieldTag(0, xml);
				templateTransferTemplate.encode(encoderContext_, message, sessions, false, true, measurement_);
			}
			finally
			{
				message.clear();
			}
		}		
	}
	
	/**
	 * Send the message to the given sessions.
	 * 
	 * @param template the template used to create the message
	 * @param message  the message to send
	 * @param sessions list of sessions where the message will be sent to
	 * @param immediateResponseRequired whether a(nother) response is needed
	 * @param isMessageFinal if the message is final
	 * @throws FastException 
	 * @throws FastSessionResetException 
	 * @throws IOException 
	 * @return the result of encoding the message
	 */
	public int send(FastMessageTemplate template, IFastMessage message, Collection<IFastSessionHandle> sessions, boolean immediateResponseRequired, boolean isMessageFinal) throws FastException, FastSessionResetException, IOException
	{
		measurement_.startEncode();
		return template.encode(encoderContext_, message, sessions, immediateResponseRequired, isMessageFinal, measurement_);
	}
	
	/**
	 * Send the message to all sessions(like a multicast).
	 * 
	 * @param template the template used to create the message
	 * @param message  the message to send
	 * @param immediateResponseRequired whether a(nother) response is needed
	 * @param isMessageFinal if the message is final
	 * @throws FastException 
	 * @throws FastSessionResetException 
	 * @throws IOException 
	 * @return the result of encoding the message, or 0 if there are no sessions
	 */
	public int send(FastMessageTemplate template, IFastMessage message, boolean immediateResponseRequired, boolean isMessageFinal) throws FastException, FastSessionResetException, IOException
	{
		// The timer starts even when there are no sessions. In that case no write follows, so this
		// start is simply overwritten by the next send on the thread.
		measurement_.startEncode();
		List<IFastSessionHandle> sessions = getAllSessions();
		int bytesWritten = 0;
		// A null or empty session list skips encoding and returns 0.
		if (null != sessions && !sessions.isEmpty())
		{
			bytesWritten = template.encode(encoderContext_, message, sessions, immediateResponseRequired, isMessageFinal, measurement_);
		}
		return bytesWritten;
	}
	
	@Override
	public final boolean isOpen() {
		return !isClosed_;
	}

	@Override
	public void close() {
		// Only sets the flag. No sessions are closed here.
		isClosed_ = true;
	}

	/**
	 * Get the listener assigner.
	 * @return the listener assigner
	 */
	final IFastListenerAssigner getListenerAssigner() {
		return listenerAssigner_;
	}
	
	/**
	 * Get the encoder context
	 */
	final IFastEncoderContext getEncoderContext()
	{
		return encoderContext_;
	}
	
	protected IFastEncoderContext createEncoderContext(IConnectionHandlerSpec spec)
	{
		return new FastEncoderContext();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	// Diagnostic Control Methods

	/**
	 * Turns on statistics tracking for all agents: encoders, decoders
	 * @see {@link IFastDiagnosticControl}
	 */
	@Override
	public final void startAllStatsMesurements() {
		startEncoderStatsMesurement();
		startAllDecoderStatsMesurements();
	}
	
	/**
	 * Resets statistics collection and timers for all associated encoders/decoders.
	 * @see {@link IFastDiagnosticControl}
	 */
	@Override
	public final void resetAllStatsMeasurements() {
		resetEncoderStatsMeasurement();
		resetAllDecoderStatsMeasurements();
	}
	
	/**
	 * Turns off statistics tracking for all agents: encoders, decoders
	 * @see {@link IFastDiagnosticControl}
	 */
	@Override
	public final void stopAllStatsMeasurements() {
		stopEncoderStatsMeasurement();
		stopAllDecoderStatsMeasurements();
	}
	
	/**
	 * Turn on statistics tracking for encoders
	 */
	@Override
	public final void startEncoderStatsMesurement() {
		// The field is volatile, so sending threads see the switch without locking. A send that
		// read the no-op before the switch records nothing for that message.
		measurement_ = active_;
	}
	
	/**
	 * Reset the encoder statistics.
	 */
	@Override
	public final void resetEncoderStatsMeasurement() {
		active_.reset();
	}
	
	/**
	 * Turn off statistics for encoders.
	 */
	@Override
	public final void stopEncoderStatsMeasurement() {
		// Callers switch to the no-op first, then stop() raises resetTime. Any send that already
		// holds the accumulator and finishes after this has an encode start time earlier than
		// resetTime, so it is discarded.
		measurement_ = noOp_;
		active_.stop();
	}
	
	/**
	 * Sets trace level for both encoder & decoder associated with this connecter.
	 * @param level - {@link FastTraceLevel} to be set
	 * @see {@link IFastDiagnosticControl}
	 * @see {@link FastTraceLevel}
	 */
	@Override
	public final void setTraceLevelForAll(FastTraceLevel level) {
		setEncoderTraceLevel(level);
		setTraceLevelForAllDecoders(level);
	}
	
	/**
	 * Sets trace level for encoder associated with this connecter.
	 * @param level - {@link FastTraceLevel} to be set
	 * @see {@link IFastDiagnosticControl}
	 * @see {@link FastTraceLevel}
	 */
	@Override
	public final void setEncoderTraceLevel(FastTraceLevel level) {
		encoderContext_.setTraceLevel(level);
	}
	
	/**
	 * @return {@link FastTraceLevel} set for encoder 
	 */
	@Override
	public final FastTraceLevel getEncoderTraceLevel() {
		return encoderContext_.getTraceLevel();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Utility inner classes
	
	/**
	 * A no-op class for {@link #measurement_} object.
	 *
	 */
	protected static final class NoOpMeasurement implements IFastEncoderMeasurement {

		@Override
		public final void startEncode() {}

		@Override
		public final void startWrite(int length) {}

		@Override
		public final void finishWrite(int length) {}

		@Override
		public final void reportState(StringBuilder b, String indent, boolean verbose) {
			b.append(indent).append("Encoder: statistics not active.\n");
		}
	};
	
	/**
	 * A container class for thread locals.
	 * 
	 */
	private static class PerformanceMeasurementHolder {
		
		/** encode start time */
		private long encodeStartTime;
		
		/** encode end time */
		private long encodeEndTime;
		
		/** write start time */
		private long writeStartTime;
		
		/** write size */
		private int writeSize;
	}
	
	protected static final class PerformanceMeasurementAccumulator implements IFastEncoderMeasurement {

		/**
		 * Each thread keeps its own timestamps, so concurrent sends do not overwrite each other
		 * between startEncode, startWrite and finishWrite. Those three calls must come from the
		 * same thread for a measurement to pair up.
		 */
		private final ThreadLocal<PerformanceMeasurementHolder> holders = new  ThreadLocal<PerformanceMeasurementHolder>() {

			@Override
			protected final PerformanceMeasurementHolder initialValue() {
				return new PerformanceMeasurementHolder();
			}
			
		}; 
		
		private final FastThroughputStatsRecordNanos encodeStats = new FastThroughputStatsRecordNanos("Encode", "msg", this);
		private final FastThroughputStatsRecordNanos writeStats = new FastThroughputStatsRecordNanos("Write", "msg", this);

		private long resetTime;

		private PerformanceMeasurementAccumulator() {}

		@Override
		public final void startEncode() {
			holders.get().encodeStartTime = encodeStats.makeTimeStamp();
		}

		@Override
		public final void startWrite(int length) {
			PerformanceMeasurementHolder holder = holders.get();
			holder.encodeEndTime = encodeStats.makeTimeStamp();
			// The write size is stored here and counted later as the encode stats' second value in
			// finishWrite.
			holder.writeSize = length;
			holder.writeStartTime = writeStats.makeTimeStamp();
		}

		@Override
		public final void finishWrite(int length) {
			long writeEndTime = writeStats.makeTimeStamp();
			PerformanceMeasurementHolder holder = holders.get();

			// Counting happens under this lock so that it cannot interleave with reset() or
			// stop(), which also hold it. A measurement is counted only if its encode began after
			// the last reset or stop, so a send already in flight when stop() runs is dropped
			// rather than counted as a partial entry.
			synchronized(this) {
				// only measurements started after the last reset/stop are counted
				if(resetTime < holder.encodeStartTime) {
					encodeStats.processMeasurement (holder.encodeEndTime - holder.encodeStartTime,
							holder.writeSize);

					writeStats.processMeasurement (writeEndTime - holder.writeStartTime,
							length);
				}
			}
		}

		public final synchronized void
		reset() {
			// Raising resetTime as well as clearing the records discards measurements that began
			// before this reset but finish after it.
			resetTime = encodeStats.makeTimeStamp();
			encodeStats.reset();
			writeStats.reset();
		}

		public final synchronized void stop() {
			resetTime = encodeStats.makeTimeStamp();
		}

		@Override
		public final synchronized void
		reportState(StringBuilder b, String indent, boolean verbose) {
			// This header ignores the indent parameter, while the stats lines below use the indent
			// plus four spaces.
			b.append("    Encoder\n");
			indent += "    ";
			b.append(encodeStats.reportState(indent, verbose));
			b.append(writeStats.reportState(indent, verbose));
		}
	}
}
