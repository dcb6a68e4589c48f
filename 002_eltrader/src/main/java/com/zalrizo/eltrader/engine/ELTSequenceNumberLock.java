package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELTSystem;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Orders threads by sequence number: a caller holding number n proceeds only once lastSeqNum
 * equals n-1.
 */
public class ELTSequenceNumberLock {
	
	public static final boolean DEBUG = false;
	
	private final static int SPIN_LIMIT = 5000;
	private final static int BLOCK_TIMEOUT_MS = 1*60*1000;	// 1 min.
	
	private final AtomicInteger sequenceNumber;
	/**
	 * Volatile because waiting threads spin on it without locking.
	 */
	private volatile int lastSeqNum;
	private int pendingSeqNum;
	private Thread owner;
	private int depth;
	
	public ELTSequenceNumberLock() {
		sequenceNumber = new AtomicInteger(0);
		lastSeqNum = sequenceNumber.get();
		pendingSeqNum = sequenceNumber.get();
		owner = null;
		depth = 0;
	}
	
	public int getNextSequenceNumber() {
		return sequenceNumber.incrementAndGet();
	}
	
	/**
	 * 
	 * @param seqNum the sequence number to wait for
	 * @throws InterruptedException if thread was
	 * 		   interrupted while waiting for the number.
	 */
	public void acquire(int seqNum) throws InterruptedException {
		int lastSeqNum = this.lastSeqNum;
		int depth = 1;
		Thread thisThread = Thread.currentThread(); 
		
		// Wait until the previous sequence number has been advanced.
		// 
		if ( lastSeqNum != seqNum - 1 ) {
			// Check if the thread holding the lock is current thread.
			// 
			if ( this.owner == thisThread ) {
				// Reentry by the owner raises the depth and publishes its pending number first, so
				// a later number it waits for is not blocked by itself.
				depth = this.depth + 1;
				
				// Release the ownership and reuse the monitor
				// 
				this.owner = null;
				this.lastSeqNum = pendingSeqNum;
			}
			
			// Spin until 'lastSeqNum' reaches the preceding number.
			// 
			int slack = 0;
			// The first report comes after 5000 spins; later ones only after the counter passes
			// BLOCK_TIMEOUT_MS iterations, each about 1 ms of sleep.
			int bTimeoutAt = SPIN_LIMIT;	  
			while ( this.lastSeqNum != seqNum - 1 )  {
				// After a few spins yield, and after 32 spins sleep for 1 ms;
				// report the block once the spin limit is exceeded.
				// 
				if ( ++slack > 4 ) {
					// Spins 1 to 4 busy-wait, 5 to 32 yield with sleep(0), and after that sleep 1
					// ms.
					Thread.sleep( slack > 32 ? 1 : 0 );
					if ( slack > bTimeoutAt ) {
						slack = 0;
						bTimeoutAt = BLOCK_TIMEOUT_MS;			
						reportBlock( seqNum );
					}
				}
			}
		}

		this.depth = depth;
		this.owner = thisThread;
		this.pendingSeqNum = seqNum;
	}
		
	public boolean advance(int seqNum) {
		// Advances only from the directly preceding number, so a skipped or repeated number
		// returns false and changes nothing.
		if ( lastSeqNum == seqNum - 1 ) {
			lastSeqNum = seqNum;
			return true;	
		}
		
		return false;
	}
	
	/**
	 * Must be balanced with acquire; the pending number is published only when the depth reaches
	 * zero.
	 */
	public void release(){
		if ( --depth == 0 ) {
			owner = null;
			lastSeqNum = pendingSeqNum;
		}
	}
	
	private void reportBlock( int currentSeqNum ) {
		// Describe the thread owning the lock 
		// 
		Thread thread = this.owner;
		StringBuilder ownerStr = null;
		// Details are given only for a non-runnable owner, as a running owner is assumed to still
		// be progressing.
		if ( thread != null && thread.getState() != Thread.State.RUNNABLE ) {
            ownerStr = new StringBuilder();			            	    
			ownerStr.append("Blocked by ")
			        .append(thread.getName())
				    .append(" (")
				    .append(thread.getId())
				    .append(")\n");
			
			for (StackTraceElement threadTraceElement : thread.getStackTrace()) {
				ownerStr.append("\tat ").append(threadTraceElement).append("\n");
			}
		}
		
		ELTSystem.getLogFacility().error().write(this, 0, "@[acquire] BLOCKED! lastSeqNum_=" + lastSeqNum + ", currentSeqNum=" + currentSeqNum, " ", new Exception("stack trace"), ownerStr != null ? ownerStr : "");
	}
}
