package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.IProtocolSpec;
import com.zalrizo.protocol.fast.error.FastSessionResetException;

import java.io.IOException;

/**
 * Represents server-side session of the FAST protocol.
 * <p>
 * Message dispatcher is associated with the session.
 * If {@code 0 >= FastServerSessionSpec.getMaxCapacityInKB() }
 * then {@link FastMessageSynchronousDispatcher} is used; 
 * {@link FastMessageBufferedDispatcher} is created otherwise.
 * <p>
 * @see FastServerSessionSpec 
 * @see IFastMessageDispatcher
 *
 */
public class FastServerSession extends FastSession {

	/**
	 * Constructs FAST server-side session.
	 * 
	 * @param sp session specification
	 */
	public FastServerSession(IProtocolSpec sp) {
		super(sp);
		// Any other spec type fails here with ClassCastException.
		final FastServerSessionSpec fsfs = (FastServerSessionSpec)sp;
		// A capacity above 0 KB uses a buffered dispatcher; 0 or a negative value uses a
		// synchronous one.
		dispatcher_ = 0 < fsfs.getMaxCapacityInKB() ? new FastMessageBufferedDispatcher(this, fsfs) : new FastMessageSynchronousDispatcher(this, fsfs);
	}

	/**
	 * Assigns an identifier for the session and initializes it. 
	 * 
	 * @param cid session identifier
	 * @throws Exception in case of any problem
	 */
	public void initialize(FastServerHandler handler, int cid) throws Exception {
		// The identifier is set before the base initialization, because the handler uses it as the
		// key when the session closes.
		identifier_ = cid;
		initialize(handler);
		
	}
	
	@Override
	protected void onOpen() throws Exception {
		dispatcher_.open();
	}	

	@Override
	public void write(byte[] p, int origPosition, int length, byte [] body, int bodyPos, int bodyLength) throws IOException, FastSessionResetException {
		// When waitForOpenIfNecessary returns false, the write is silently dropped.
		if(waitForOpenIfNecessary()) dispatcher_.write(p, origPosition, length, body, bodyPos, bodyLength);
	}

	@Override
	public void close() throws Exception {
		// Returns early when the session is not open, so the dispatcher is closed at most once.
		if(!isOpen()) return;
		super.close();
		dispatcher_.close();
	}

	@Override
	public final int getIdentifier() {
		return identifier_;
	}
	
	@Override
	public final int hashCode() {
		// The hash equals the identifier, and identifiers are unique per handler, so handles hash
		// without collisions within one server.
		return identifier_;
	}
	
	/**
	 * Returns session message dispatcher.
	 * 
	 * @return session message dispatcher
	 */
	public final IFastMessageDispatcher getDispatcher() {
		return dispatcher_;
	}
	
	@Override
	public final void startDecoderStatsMesurement(){
		// Switching measurement_ between active_ and noOp_ keeps the data in active_, so stopping
		// and starting again resumes from the same counts.
		measurement_ = active_;
		dispatcher_.startStatsMesurement();	
	}

	@Override
	public final void resetDecoderStatsMeasurement() {
		// Resets the active counters even while measurement is stopped.
		active_.reset();
		dispatcher_.resetStatsMeasurement();
	}

	@Override
	public final void stopDecoderStatsMeasurement() {
		measurement_ = noOp_;
		dispatcher_.stopStatsMeasurement();
	}
	
	@Override
	public void reportState(StringBuilder out, String indent, boolean abbreviation)  {
		// The dispatcher state is written before the decoder measurement.
		dispatcher_.reportState( out,  indent,  abbreviation);
		measurement_.reportState(out, indent, abbreviation);
	}

	protected final IFastMessageDispatcher dispatcher_;
	protected volatile int identifier_;
}
