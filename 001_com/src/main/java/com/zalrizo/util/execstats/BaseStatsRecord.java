package com.zalrizo.util.execstats;

import com.zalrizo.util.execstats.singlethread.STBaseStatsRecord;

/**
 * Adds a lock object to the single-thread record. Subclasses synchronize all state access on it.
 */
public abstract class BaseStatsRecord<T extends BaseStatsRecord<?>> extends STBaseStatsRecord<T> implements Cloneable{
	private final Object stateLock;

	protected BaseStatsRecord( String checkPointName, ExecStatsTimeUnit statisticsTimerUnits ){
		this( checkPointName, statisticsTimerUnits, null );
	}

	protected BaseStatsRecord( String checkPointName, ExecStatsTimeUnit statisticsTimerUnits, Object stateLock ){
		super( checkPointName, statisticsTimerUnits );
		// Without a supplied lock, a new String is built per instance, so each record gets a lock
		// of its own. Pass a shared lock to group several records under one monitor.
		this.stateLock = null == stateLock ? checkPointName + " state lock" : stateLock;
	}

	/**
	 * Get the state lock used to control access to the state variables of this BaseStatsRecord<T> object. Use it u need caution when using this BaseStatsRecord<T> implementation in another type of data structure.
	 * 
	 * @return the object used to synchronize access to the state of the BaseStatsRecord<T> object.
	 */
	public final Object getStateLock(){
		return stateLock;
	}

	@SuppressWarnings( "unchecked" )
	public T makeClone(){
		try{
			// Subclasses must be Cloneable, or the RuntimeException below is thrown.
			return (T) clone();
		}catch( CloneNotSupportedException e ){
			throw new RuntimeException( e );
		}
	}
}
