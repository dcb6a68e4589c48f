package com.zalrizo.eltrader.engine;

import com.zalrizo.util.State;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

/**
 * A class that represents the state of an ELT connection
 */
public final class ELTConnectionState extends State
{
	/**
	 * The STATE_ labels name the link part of toString output, and the MSGING_STATE_ labels name
	 * the messaging part. They are display text, not the int flags tested by the is methods.
	 */
	public static final String STATE_CONNECTED = "connected";
	public static final String STATE_NOT_CONNECTED = "disconnected";
	public static final String STATE_AUTHORIZING = "authorizing";
	public static final String STATE_UNAVAILABLE = "unavailable";
	public static final String STATE_AVAILABLE = "available";	
	public static final String STATE_CONNECTING = "connecting";
	public static final String STATE_DISCONNECTING = "disconnecting";
	public static final String STATE_ON_HOLD = "on hold";
	public static final String STATE_MUTED = "muted";
	public static final String STATE_STANDBY = "standby";
	public static final String STATE_MAINTENANCE = "maintenance";
	
	public static final String MSGING_STATE_ACTIVE = "active";
	public static final String MSGING_STATE_IDLE = "idle";
	public static final String MSGING_STATE_TIMED_OUT = "timed out";
	public static final String MSGING_STATE_BROKEN = "broken";
	public static final String MSGING_STATE_LOGGED_OUT = "logged out";
	public static final String MSGING_STATE_UNREACHABLE = "unreachable";
	public static final String MSGING_STATE_REJECTED = "rejected";
	public static final String MSGING_STATE_DB_ERROR = "db error";
	public static final String MSGING_STATE_CRYPT_ERROR = "crypt error";

	public ELTConnectionState()
	{
		super();
	}
	
	/** 
	 * A convenience constructor
	 * 
	 * @param state_ The current state of the ELT connection
	 */
	public ELTConnectionState(int state_)
	{
		// Only state_ is set here, so timeLastStateChange_ stays 0 and lastError_ stays null.
		this();
		this.state_ = state_;
	}
	
	/**
	 * A convenience constructor
	 * 
	 * @param state_ The current state of the ELT connection
	 * @param timeLastStateChange_ The time of the last state change
	 */
	public ELTConnectionState(int state_, long timeLastStateChange_)
	{
		this(state_, timeLastStateChange_, null);
	}

	/**
	 * Constructor
	 * 
	 * @param state_ The current state of the ELT connection
	 * @param timeLastStateChange_ The time of the last state change
	 * @param lastError_ Description of last error
	 */
	public ELTConnectionState(int state_,
							  long timeLastStateChange_,
							  String lastError_)
	{
		super();
		this.state_ = state_;
		this.timeLastStateChange_ = timeLastStateChange_;
		this.lastError_ = lastError_;
	}

	/**
	 * Returns the remote address of this connection.
	 * 
	 * @return the remote address
	 */
	public String getRemoteAddress()
	{
		return remoteAddress_;
	}
	
	/**
	 * Returns the local address of this connection.
	 * 
	 * @return the local address.
	 */
	public String getLocalAddress()
	{
	    return localAddress_;
	}
	
	/**
	 * Returns the current state of the ELT connection.
	 * 
	 * @return The state of the connection
	 */
	public int getState()
	{
		// The value is read through State.getIntValue rather than the state_ field, so subclass
		// handling in State applies.
		return getIntValue();
	}
	
	/**
	 * Returns a description of the last error that occurred on this ELT Connection,
	 * or <CODE>null</CODE> if no error has occurred.
	 * 
	 * @return The last error that occurred
	 */
	public String getLastError()
	{
		return lastError_;
	}
	
	/**
	 * Returns the time of the last state change of this ELT Connection, represented
	 * as milliseconds since January 1, 1970 00:00:00 GMT.
	 * 
	 * @return The time of the last state change
	 */
	public long getTimeLastStateChange()
	{
		return timeLastStateChange_;
	}
	
	/**
	 * Returns the heartbeat setting of this connection (-1 unless set).
	 * 
	 * @return the heartbeat setting.
	 */
	public int getHeartbeats()
	{
		return heartbeats_;
	}
	
	/**
	 * Returns the name of the cipher suite currently used by this connection.
	 * 
	 * @return the name of the cipher suite used by this connection.
	 */
	public String getCipherSuite()
	{
		return cipherSuite_;
	}
	
	/** 
	 * Check if the connection has explicitly logged out
	 * @return <code>true</code> if explicitly logged out, <code>false</code>
	 * otherwise
	 */
	public final boolean isLoggedOut()
	{
		// Each is check tests one ELTEngineDefs flag against the combined state through
		// State.isStateActive. Several checks can be true at once.
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_EXPLICIT_LOGOUT);
	}
	
	/**
	 * Check if the Link is currently Active
	 * @return <code>true</code> if Active, <code>false</code> otherwise
	 */
	public boolean isLinkActive()
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_LINK_ACTIVE);
	}
	
	/**
	 * Checks if the session of the connection is currently active
	 * 
	 * @return <code>true</code> if the session of the connection is currently active,
	 * <code>false</code> otherwise
	 */
	public boolean isSessionActive()
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_SESSION_ACTIVE);
	}
	
	/**
	 * Checks if the connection is on hold
	 * 
	 * @return <code>true</code> if the connection is on hold,
	 * <code>false</code> otherwise
	 */
	public boolean isOnHold()
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_ON_HOLD);
	}
	
	public boolean isMuted() 
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_MUTED);
	}
	
	public boolean isStandby() 
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_STANDBY);
	}
	
	public boolean isMaintenance() 
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_MAINTENANCE);
	}
		
	/**
	 * Checks if messaging is currently idle
	 * 
	 * @return <code>true</code> if messaging is currently idle,
	 * <code>false</code>otherwise
	 */
	public boolean isMessagingIdle()
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_MESSAGING_IDLE);
	}

	/** 
	 * Check if connection has disconnected
	 * 
	 * @return <code>true</code> if disconnected, <code>false</code> otherwise
	 */
	public final boolean hasDisconnected()
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_HAS_DISCONNECTED);
	}
	
	public final boolean isUnavailable()
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_SERVER_UNAVAILABLE);
	}
	
	public final boolean isStarted()
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_STARTED);
	}

	public final boolean isStopped()
	{
		return isStateActive(ELTEngineDefs.CONNECTION_STATE_STOPPED);
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		// Build string representation
		StringBuffer tmp = new StringBuffer();
		// The raw state is shown in hex before the summary, so bits without a label can still be
		// seen in the output.
		tmp.append(" [0x");
		tmp.append(Integer.toHexString(state_));
		tmp.append(" ]");
		tmp.append(" [");
		
		{
			// The order of this chain sets precedence, so only one link label is shown. An active
			// link hides standby, on hold and maintenance, and disconnected is shown when none of
			// them apply.
			if (isLinkActive())
			{
				tmp.append(STATE_CONNECTED);
			} 
			else if (isStandby()) 
			{
				tmp.append(STATE_STANDBY);
			}
			else if (isOnHold()) 
			{
				tmp.append(STATE_ON_HOLD);
			}
			else if (isMaintenance())
			{
				tmp.append(STATE_MAINTENANCE);
			}
			else 
			{
				tmp.append(STATE_NOT_CONNECTED);
			}
			
			// Muted is independent of the link label and is appended after it.
			if (isMuted())
				tmp.append(", ").append(STATE_MUTED);
			
			tmp.append(". ");
		}
		
		// With a session active, only idle or active is reported for messaging. Otherwise the
		// messaging part names at most one reason.
		if (isSessionActive())
		{
			tmp.append("Logged on]");
			tmp.append(" [Messaging: ");
			if (isMessagingIdle()) 
			{
				tmp.append(MSGING_STATE_IDLE);
			}
			else
			{
				tmp.append(MSGING_STATE_ACTIVE);	
			}
			tmp.append("]");
		}
		else 
		{
			if (isLinkActive())
			{
				tmp.append("Not logged on] ");
			}
			else
			{
				tmp.append("] ");
			}
			
			boolean appended = false;
			tmp.append(" [Messaging: ");
			// Only the first matching reason is reported, in this order: logged out, broken pipe,
			// timed out, db error, crypt error, unreachable, unavailable. When none match, the
			// brackets are left empty.
			if (isLoggedOut())
			{
				appended = true;
				tmp.append("Logged out");
			}
			else if (isStateActive(ELTEngineDefs.CONNECTION_STATE_BROKEN_PIPE))
			{
				if (appended)
					tmp.append(" ,");
				appended = true;
				tmp.append(MSGING_STATE_BROKEN);
			}
			else if (isStateActive(ELTEngineDefs.CONNECTION_STATE_TIMED_OUT))
			{
				if (appended)
					tmp.append(" ,");
				appended = true;						
				tmp.append(MSGING_STATE_TIMED_OUT);
			}
			else if (isStateActive(ELTEngineDefs.CONNECTION_STATE_DB_ERROR))
			{
				if (appended)
					tmp.append(" ,");
				appended = true;						
				tmp.append(MSGING_STATE_DB_ERROR);
			}
			else if (isStateActive(ELTEngineDefs.CONNECTION_STATE_CRYPT_ERROR))
			{
				if (appended)
					tmp.append(" ,");
				appended = true;						
				tmp.append(MSGING_STATE_CRYPT_ERROR);
			}
			else if (isStateActive(ELTEngineDefs.CONNECTION_STATE_SERVER_UNREACHABLE))
			{
				if (appended)
					tmp.append(" ,");
				appended = true;
				tmp.append(MSGING_STATE_UNREACHABLE);
			}
			else if (isStateActive(ELTEngineDefs.CONNECTION_STATE_SERVER_UNAVAILABLE))
			{
				if (appended)
					tmp.append(" ,");
				appended = true;
				tmp.append(STATE_UNAVAILABLE);				
			}
			tmp.append("]");
		}
		if (tmp.length() == 0)
		{
			tmp.append(STATE_NOT_CONNECTED);
		}
		tmp.append(" [Remote address: ");
		tmp.append(remoteAddress_);
		tmp.append("]");
		tmp.append(" [Local address: ");
        tmp.append(localAddress_);
        tmp.append("]");
		tmp.append(" [Last state change: ");
		// A connection that never changed state has time 0, which prints as the epoch.
		tmp.append(new Date(timeLastStateChange_));
		tmp.append("]");
		tmp.append(" [Heartbeat: ");
		// -1 here means the heartbeat was never set.
		tmp.append(heartbeats_);
		tmp.append("]");
		tmp.append(" [Cipher suite: ");
		tmp.append(cipherSuite_);
		tmp.append("]");
		// The last error is printed only when one has been set.
		if (lastError_ != null)
		{
			tmp.append(" [Last error: ");
			tmp.append(lastError_);
			tmp.append("]");
		}
		
		tmp.append(" [Last in: msgType=");
		tmp.append(lastInMsg_);
		tmp.append("; seqNum=");
		tmp.append(lastInSeqNum_);
		tmp.append("; uniformId=");
		tmp.append(lastInUniformId_);
		tmp.append("; text=");
		tmp.append(lastInText_);
		tmp.append("]");
			
		tmp.append(" [Last out msgType=");
		tmp.append(lastOutMsg_);
		tmp.append("; seqNum=");
		tmp.append(lastOutSeqNum_);
		tmp.append("; uniformId=");
		tmp.append(lastOutUniformId_);
		tmp.append("; text=");
		tmp.append(lastOutText_);
		tmp.append("]");
		
		tmp.append(" [Last uniform ID: ");
		tmp.append(uniformId_);
		tmp.append("]");

		return tmp.toString();
	}
	
	/**
	 * @see com.zalrizo.util.State#enterState(int)
	 */
	public synchronized void enterState(int state) 
	{
		// The timestamp is taken after the flag changes and even if the flag was already in that
		// state. Being synchronized keeps the flag and the time updated together for other
		// synchronized callers.
		super.enterState(state);
		timeLastStateChange_ = System.currentTimeMillis();
	}

	/**
	 * @see com.zalrizo.util.State#leaveState(int)
	 */
	public synchronized void leaveState(int state) 
	{
		super.leaveState(state);
		timeLastStateChange_ = System.currentTimeMillis();
	}

	/**
	 * Sets last error
	 * 
	 * @param newLastError_ - String describing the last error
	 */
	public void setLastError(String newLastError_)
	{
		lastError_ = newLastError_;
	}

    /**
     * Sets the remote address of this connection.
     *
     * @param address_ the remote address
     */
    public void setRemoteAddress(String address_)
	{
		remoteAddress_ = address_;
	}

    public void setLocalAddress(String address_)
    {
            localAddress_ = address_;
    }
    
	/** 
	 * Sets the heartbeat setting
	 * @param newHeartbeats_ The new heartbeat setting
	 */
	public void setHeartbeats(int newHeartbeats_)
	{
		heartbeats_ = newHeartbeats_;
	}

	/**
	 * Sets the name of the cipher suite currently used by this connection.
	 *  
	 * @param cipherSuite_ The name of the cipher suite used by this connection
	 */
	public void setCipherSuite(String cipherSuite_)
	{
		this.cipherSuite_ = cipherSuite_;
	}
	

	/**
	 * Records the last inbound message and raises uniformId_ to the highest id seen. For example,
	 * with uniformId_ 10, an incoming 7 leaves it at 10 and an incoming 12 sets it to 12.
	 */
	public synchronized void setLastInMessageInfo(String msgType_, int seqNum_, int uniformId, String text_)
	{
		lastInMsg_=msgType_;
		lastInSeqNum_=seqNum_;
		lastInUniformId_=uniformId;
		lastInText_=text_;
		// keep the highest uniform id seen so far
		if( lastInUniformId_> uniformId_){
			uniformId_=lastInUniformId_;
		}
	}

	/**
	 * Copies another state's inbound details through its getters. That state's lock is not taken.
	 */
	public void setLastInMessageInfo(ELTConnectionState state)
	{
		setLastInMessageInfo(state.getLastInMsg(), state.getLastInSeqNum(), state.getLastInUniformId(), state.getLastInText());
	}
	
	/**
	 * The outbound counterpart of setLastInMessageInfo. It feeds the same uniformId_ maximum, so
	 * inbound and outbound ids share one high-water mark.
	 */
	public synchronized void setLastOutMessageInfo(String msgType_, int seqNum_, int uniformId, String text_)
	{
		lastOutMsg_=msgType_;
		lastOutSeqNum_=seqNum_;
		lastOutUniformId_=uniformId;
		lastOutText_=text_;
		// keep the highest uniform id seen so far
		if( lastOutUniformId_> uniformId_){
			uniformId_=lastOutUniformId_;
		}
	}

	public void setLastOutMessageInfo(ELTConnectionState state)
	{
		setLastOutMessageInfo(state.getLastOutMsg(), state.getLastOutSeqNum(), state.getLastOutUniformId(), state.getLastOutText());
	}
	
	/**
	 * These single-field setters do not touch uniformId_.
	 */
	public void setLastInMsg(String lastInMsg_)
	{
		this.lastInMsg_ = lastInMsg_;
	}

	public String getLastInMsg()
	{
		return lastInMsg_;
	}

	public void setLastInSeqNum(int lastInSeqNum_)
	{
		this.lastInSeqNum_ = lastInSeqNum_;
	}

	public int getLastInSeqNum()
	{
		return lastInSeqNum_;
	}
	
	public int getLastInUniformId()
	{
		return lastInUniformId_;
	}

	public String getLastInText()
	{
		return lastInText_;
	}

	public void setLastOutMsg(String lastOutMsg_)
	{
		this.lastOutMsg_ = lastOutMsg_;
	}

	public String getLastOutMsg()
	{
		return lastOutMsg_;
	}

	public void setLastOutSeqNum(int lastOutSeqNum_)
	{
		this.lastOutSeqNum_ = lastOutSeqNum_;
	}

	public int getLastOutSeqNum()
	{
		return lastOutSeqNum_;
	}

	public int getLastOutUniformId()
	{
		return lastOutUniformId_;
	}
	
	public String getLastOutText()
	{
		return lastOutText_;
	}
	
	/**
	 * Unlike the message-info setters, this overwrites uniformId_ directly, so it can lower the
	 * value.
	 */
	public void setLastUniformId(int uniformId_)
	{
		this.uniformId_ = uniformId_;
	}
	
	public int getUniformId()
	{
		return this.uniformId_;
	}

	/**
	 * These setters return the value just assigned, so a caller can set and use it in one
	 * expression.
	 */
	public int setResendMessageId(int resendMessageId)
	{
		return this.resendMessageId_ = resendMessageId;
	}

	public int getResendMessageId()
	{
		return this.resendMessageId_;
	}

	public int setAdminMessageFromCounterPartyId(int adminMessageFromCounterPartyId)
	{
		return this.adminMessageFromCounterPartyId_ = adminMessageFromCounterPartyId;
	}

	public int getAdminMessageFromCounterPartyId()
	{
		return this.adminMessageFromCounterPartyId_;
	}

	public int setAdminMessageToCounterPartyId(int adminMessageToCounterPartyId)
	{
		return this.adminMessageToCounterPartyId_ = adminMessageToCounterPartyId;
	}

	public int getAdminMessageToCounterPartyId()
	{
		return this.adminMessageToCounterPartyId_;
	}

	public int setAppMessageFromCounterPartyId(int appMessageFromCounterPartyId)
	{
		return this.appMessageFromCounterPartyId_ = appMessageFromCounterPartyId;
	}

	public int getAppMessageFromCounterPartyId()
	{
		return this.appMessageFromCounterPartyId_;
	}

	public int setAppMessageToCounterPartyId(int appMessageToCounterPartyId)
	{
		return this.appMessageToCounterPartyId_ = appMessageToCounterPartyId;
	}

	public int getAppMessageToCounterPartyId()
	{
		return this.appMessageToCounterPartyId_;
	}

	/**
	 * The field order written here must match readExternal exactly, because nothing in the stream
	 * marks which field is which. New fields must go in the same position in both methods.
	 */
	public void writeExternal(ObjectOutput out)
			throws IOException
	{
		super.writeExternal(out);
		UtilityFunctions.writeString(out, lastError_);
		out.writeLong(timeLastStateChange_);
		UtilityFunctions.writeString(out, remoteAddress_);
		UtilityFunctions.writeString(out, localAddress_);
		out.writeInt(heartbeats_);
		UtilityFunctions.writeString(out, cipherSuite_);
		UtilityFunctions.writeString(out, lastInMsg_);
		out.writeInt(lastInSeqNum_);
		UtilityFunctions.writeString(out, lastOutMsg_);
		out.writeInt(lastOutSeqNum_);
		out.writeInt(uniformId_);
		out.writeInt(resendMessageId_);
		out.writeInt(adminMessageFromCounterPartyId_);
		out.writeInt(adminMessageToCounterPartyId_);
		out.writeInt(appMessageFromCounterPartyId_);
		out.writeInt(appMessageToCounterPartyId_);
		out.writeInt(lastInUniformId_);
		out.writeInt(lastOutUniformId_);
		UtilityFunctions.writeString(out, lastInText_);
		UtilityFunctions.writeString(out, lastOutText_);
	}

	/**
	 * The StringBuilder is handed to every readString call on this object, as the parent
	 * readExternal also receives it.
	 */
	public void readExternal(ObjectInput in,
							  StringBuilder stringBuilder) throws IOException, ClassNotFoundException
	{
		// The parent State data comes first in the stream, matching writeExternal.
		super.readExternal(in, stringBuilder);
		lastError_ = UtilityFunctions.readString(in, stringBuilder);
		timeLastStateChange_ = in.readLong();
		remoteAddress_ = UtilityFunctions.readString(in, stringBuilder);
		localAddress_ = UtilityFunctions.readString(in, stringBuilder);
		heartbeats_ = in.readInt();
		cipherSuite_ = UtilityFunctions.readString(in, stringBuilder);
		lastInMsg_ = UtilityFunctions.readString(in, stringBuilder);
		lastInSeqNum_ = in.readInt();
		lastOutMsg_ = UtilityFunctions.readString(in, stringBuilder);
		lastOutSeqNum_ = in.readInt();
		uniformId_ = in.readInt();
		resendMessageId_ = in.readInt();
		adminMessageFromCounterPartyId_ = in.readInt();
		adminMessageToCounterPartyId_ = in.readInt();
		appMessageFromCounterPartyId_ = in.readInt();
		appMessageToCounterPartyId_ = in.readInt();
		lastInUniformId_ = in.readInt();
		lastOutUniformId_ = in.readInt();
		lastInText_ = UtilityFunctions.readString(in, stringBuilder);
		lastOutText_ = UtilityFunctions.readString(in, stringBuilder);
	}
	

	private static final long serialVersionUID = 4951843772521553257L;

	/**
	 * Time of last state change
	 */
	protected long timeLastStateChange_;

	/**
	 * Last error that occurred on the ELT Connection
	 */
	protected String lastError_;
	
	/**
	 * The heartbeat setting
	 */
	protected int heartbeats_ = -1;

	/**
	 * The name of the cipher suite used by this connection.
	 */
	protected volatile String cipherSuite_;

	protected String remoteAddress_;

    protected String localAddress_;
    
	protected String lastInMsg_;
	
	protected int lastInSeqNum_;
	protected int lastInUniformId_;
	protected String lastInText_;

	protected String lastOutMsg_;
	
	protected int lastOutSeqNum_;
	protected int lastOutUniformId_;
	protected String lastOutText_;
	
	/**
	 * Highest of the inbound and outbound uniform ids recorded so far, unless it was overwritten
	 * by setLastUniformId.
	 */
	protected int uniformId_;

	/**
	 * Each id starts from its own distinct initial value. All of these are serialized, so
	 * readExternal replaces them.
	 */
	protected int resendMessageId_ = 0x5FFFFFFF;
	protected int adminMessageFromCounterPartyId_ = 0x4FFFFFFF;
	protected int adminMessageToCounterPartyId_ = 0x3FFFFFFF;
	protected int appMessageFromCounterPartyId_ = 0x1FFFFFFF;
	protected int appMessageToCounterPartyId_ = 0x00000000;	
}
