package com.zalrizo.util.data;

import com.zalrizo.util.EventQueue;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventDispatcher;
import com.zalrizo.util.TimerTask;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * Timer that persists given maps.
 */
public class PersistingTimer {
	
	/**
	 * Event queue for persisting the maps.
	 */
	private EventQueue<Runnable[]> eventQueue;
	/**
	 * The maps to persist.
	 */
	private PersistingMap[] maps;
	/**
	 * Connections that are used by the maps.
	 */
	private Set<Connection> connections;

	
	/**
	 * Creates the timer that persists given maps and commits the these operations to DB passing events through
	 * event queue.
	 * @param threadName {@link Thread} name for processing maps persistence.
	 * @param period How often persistence attempts should be done (in milliseconds).
	 * @param maps The maps to be persisted in periodic manner.
	 * @throws SQLException If an error occurs.
	 */
	public PersistingTimer(String threadName, int period, PersistingMap... maps) throws SQLException {
		this.maps = maps;
		
		connections = new HashSet<Connection>(this.maps.length);
		// Setting "autocommit(false)" to be able to manage the transactions by the timer.
		for (PersistingMap map : this.maps) {
			Connection connection = map.getConnection();
			// Auto-commit is switched off on each map's connection, so nothing from the tasks is
			// visible until runTasks commits. Maps that share a connection add it to the set only
			// once.
			connection.setAutoCommit(false);
			connections.add(connection);
		}
		
		this.eventQueue = new EventQueue<Runnable[]>(new IEventDispatcher<Runnable[]>() {
			@Override
			public void dispatchEvent(Runnable[] event) {
				runTasks(event);
			}
		}, threadName);
		// One dispatch thread runs every batch in order, so two persists never write at the same
		// time.
		this.eventQueue.startDispatching();

		// With a period of zero or less nothing is scheduled, and persist() has to be called by
		// the caller.
		if (period > 0) {
			TimerTask persistTimerTask = new TimerTask() {
				@Override
				protected void onTimerEvent() {
					persist();
				}
			};

			GlobalSystem.getTimer().schedule(persistTimerTask, period, period);
		}
	}
	
	/**
	 * Persists the maps in a periodic manner. 
	 */
	public synchronized void persist() {
		// Collecting the tasks for persistence a map.
		Runnable[] tasks = new Runnable[maps.length];
		for (int i = 0; i < maps.length; i++) {
			// Tasks are collected under this lock, so every map is cut at the same persist call
			// before the batch is queued.
			tasks[i] = maps[i].createPersistTask();
		}
		// Initiating the persistence via the event queue to keep all the persistence attempts be done in a sequence.
		eventQueue.postEvent(tasks);
	}
	
	/**
	 * Executes the persistence tasks.
	 * This method is called as a reaction on submitted event by {@link #persist()}.
	 * @param tasks
	 */
	private void runTasks(Runnable[] tasks) {
		try {
			for (Runnable task : tasks) {
				task.run();
			}

			for (Connection connection : connections) {
				// Commits happen only after every task has run. Connections are committed one at a
				// time, so if a later commit fails, earlier ones stay committed.
				connection.commit();
			}
		} catch (SQLException | RuntimeException e) {
			GlobalSystem.getLogFacility().warning().write(e);

			for (Connection connection : connections) {
				try {
					// The changes in a failed batch are not restored to the maps: reset() has
					// already cleared them, so those changes are lost.
					connection.rollback();
				}
				catch (SQLException e1) {
					GlobalSystem.getLogFacility().warning().write(e1);
				}
			}
		}
	}
}
