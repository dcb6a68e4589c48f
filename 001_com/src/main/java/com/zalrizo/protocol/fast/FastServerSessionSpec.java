package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.ProtocolSpecBase;
import com.zalrizo.util.xml.XMLData;

/**
 * Session specification for the FAST server-side.
 * <p>
 * Specific attributes of {@code ProtocolSpec} element that configures
 * {@code FastServerSessionSpec}:
 * <p>
 * <table border="1">
 * <tr bgcolor="7FFFD4"><td>    {@code Name}     </td><td> {@code Type} </td><td> {@code Default value}  </td>
 *                     <td>  {@code Description} </td></tr>	
 * <tr><td> {@code maxCapacityInKB}  </td><td>   int      </td><td> 0         </td>
 *                     <td> capacity of the message buffer   </td></tr>
 * <tr><td> {@code dispatcherThreadPriority}</td><td>   int      </td><td> 10         </td>
 *                    <td> priority of the dispatcher thread. 
 *                     Used only if {@code 0 < getMaxCapacityInKB()} </td></tr>
 * <tr><td> {@code troubleThresholdPct}</td><td>double </td><td> 0        </td>
 *                <td> percentage of the message buffer capacity for which 
 *                  stack trace is to be reported.   
 *                     Used only if {@code 0 < getMaxCapacityInKB()} </td></tr>
 * <tr><td> {@code isSynchronizedWrite}</td><td>boolean  </td><td> true         </td>
 *                     <td>  {@code true} if {@code write} should be synchronized </td></tr>
 * <tr><td> {@code isDisconnectingIfFull}</td><td>boolean </td><td> true        </td>
 *                  <td> {@code true} if session should be closed if the  buffer is full, 
 *                      Used only if {@code 0 < getMaxCapacityInKB()} </td></tr>
 * <tr><td> {@code isLoggingWait}</td><td>boolean </td><td> true        </td>
 *                  <td> {@code true} if full message buffer  should be reported,
 *                      Used only if {@code 0 < getMaxCapacityInKB()} </td></tr>
 * </table>
 * <p>
 */
public class FastServerSessionSpec extends ProtocolSpecBase {
	private static final long serialVersionUID = 1L;

	/** configuration parameter name */
	protected static final String ATTR_MAX_CAPACITY_IN_KB = "maxCapacityInKB";

	/** configuration parameter name */
	protected static final String ATTR_DISPATCHER_THREAD_PRIORITY = "dispatcherThreadPriority";

	/** configuration parameter name */
	protected static final String ATTR_TROUBLE_THRESHOLD_PERCENTAGE = "troubleThresholdPct";
	
	/** configuration parameter name */
	protected static final String ATTR_IS_SYNCHRONIZED_WRITE = "isSynchronizedWrite";
	
	/** configuration parameter name */
	protected static final String ATTR_IS_DISCONNECTING_IF_FULL = "isDisconnectingIfFull";
	
	/** configuration parameter name */
	protected static final String ATTR_IS_LOGGING_WAIT = "isLoggingWait";
	
	/** Default value of the synchronized write flag */
	protected static final boolean DFLT_IS_SYNCHRONIZED_WRITE = true;

	/** Default value of the trouble threshold percentage */
	protected static final double DFLT_TROUBLE_THRESHOLD_PERCENTAGE = 0.0d;

	/** Default value of the maximum capacity in KB */
	protected static final int DFLT_MAX_CAPACITY_IN_KB = 0;

	/** Default value of the disconnecting if full flag */
	protected static final boolean DFLT_IS_DISCONNECTING_IF_FULL = true;
	
	/** Default value of the logging wait flag */
	protected static final boolean DFLT_IS_LOGGING_WAIT = true;
	
	/* Identifies the situation when dispatcher never reports call stack that was blocking it. */
	public static final int REPORT_NEVER = -1;
	
	/* Identifies the situation when dispatcher should report call stack that was blocking it at the earliest opportunity. */
	public static final int REPORT_IMMEDIATELY = 0;
	
	/**
	 * Constructs an empty session specification.
	 */
	public FastServerSessionSpec() { }

	/**
	 * Constructs session specification from the given data.
	 *
	 * @param data configuration data
	 */
	public FastServerSessionSpec(XMLData data) {
		super(data);
	}

	/**
	 * Returns the maximum capacity of the message buffer.
	 * @return the maximum capacity of the message buffer
	 */
	public int getMaxCapacityInKB() {
		// The default of 0 selects the synchronous dispatcher.
		return configData_.getAttributeIntValue(ATTR_MAX_CAPACITY_IN_KB, DFLT_MAX_CAPACITY_IN_KB);
	}

	/**
	 * Sets the maximum capacity of the message buffer.
	 * @param value the maximum capacity
	 */
	public void setMaxCapacityInKB(int value) {
		// Values of 0 or below select the synchronous dispatcher when the next session is
		// constructed. Sessions that already exist keep their dispatcher.
		configData_.setAttributeValue(ATTR_MAX_CAPACITY_IN_KB, value);
	}

	/**
	 * Returns the priority of the message dispatcher thread.
	 * @return the priority of the message dispatcher thread
	 */
	public int getDispatcherThreadPriority() {
		// Defaults to Thread.MAX_PRIORITY, which is 10. It only matters for the buffered
		// dispatcher.
		return configData_.getAttributeIntValue(ATTR_DISPATCHER_THREAD_PRIORITY, Thread.MAX_PRIORITY);
	}

	/**
	 * Sets the priority of the message dispatcher thread.
	 * @param value the priority
	 */
	public void setDispatcherThreadPriority(int value) {
		configData_.setAttributeValue(ATTR_DISPATCHER_THREAD_PRIORITY, value);
	}

	/**
	 * Returns the percentage of the capaciity that is used for stack trace reporting.
	 * @return the percentage of the capaciity that is used for stack trace reporting
	 */
	public double getTroubleThresholdPct() {
		// Defaults to 0.0, the same as REPORT_IMMEDIATELY, so blocking is reported at the earliest
		// opportunity unless this is set.
		return configData_.getAttributeDoubleValue(ATTR_TROUBLE_THRESHOLD_PERCENTAGE, DFLT_TROUBLE_THRESHOLD_PERCENTAGE);
	}

	/**
	 * Sets the percentage of the capaciity that is used for stack trace reporting.
	 * @param value the percentage
	 */
	public void setTroubleThresholdPct(double value) {
		configData_.setAttributeValue(ATTR_TROUBLE_THRESHOLD_PERCENTAGE, value);
	}
	
	/**
	 * Returns if the write method should be synchronized.
	 * @return {@code true} if the write method should be synchronized
	 */
	public boolean isSynchronizedWrite() {
		// Defaults to true when the attribute is absent.
		return configData_.getAttributeBooleanValue(ATTR_IS_SYNCHRONIZED_WRITE, DFLT_IS_SYNCHRONIZED_WRITE);
	}

	/**
	 * Specifies if the write method should be synchronized.
	 * @param value {@code true} if the write method should be synchronized
	 */
	public void setIsSynchronizedWrite(boolean value) {
		configData_.setAttributeValue(ATTR_IS_SYNCHRONIZED_WRITE, value);
	}
	
	/**
	 * Returns {@code true} if session should be disconnected if the dispatcher's buffer is full.
	 * @return {@code true} if session should be disconnected if the dispatcher's buffer is full
	 */
	public boolean isDisconnectingIfFull() {
		// Defaults to true, so a full buffer disconnects the session unless this is disabled.
		return configData_.getAttributeBooleanValue(ATTR_IS_DISCONNECTING_IF_FULL, DFLT_IS_DISCONNECTING_IF_FULL);
	}

	/**
	 * Specifies if session should be disconnected if the dispatcher's buffer is full.
	 * @param value {@code true} if session should be disconnected if the dispatcher's buffer is full
	 */
	public void setIsDisconnectingIfFull(boolean value) {
		configData_.setAttributeValue(ATTR_IS_DISCONNECTING_IF_FULL, value);
	}
	
	/**
	 * Returns
	 * {@code true} if a full dispatcher's buffer should be reported
	 * @return {@code true} if a full dispatcher's buffer should be reported
	 */
	public boolean isLoggingWait() {
		// Defaults to true, so waits on a full buffer are reported unless disabled.
		return configData_.getAttributeBooleanValue(ATTR_IS_LOGGING_WAIT, DFLT_IS_LOGGING_WAIT);
	}

	/**
	 * Specifies if a full dispatcher's buffer should be reported 
	 * @param value
	 * {@code true} if a full dispatcher's buffer should be reported 
	 */
	public void setIsLoggingWait(boolean value) {
		configData_.setAttributeValue(ATTR_IS_LOGGING_WAIT, value);
	}

	/* (non-Javadoc)
	 * @see com.zalrizo.protocol.ProtocolSpecBase#clone()
	 */
	@Override
	public FastServerSessionSpec clone() { return (FastServerSessionSpec)super.clone(); }
	
}
