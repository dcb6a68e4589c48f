/*
 * Holds process-wide Rendezvous state in static fields: the service, network and daemon settings,
 * the daemon transport built from them, and a thread that dispatches the default queue. The
 * setters work only before initialize. initialize opens Rendezvous, creates the transport from the
 * current settings, starts the dispatch thread and registers uninitialize with GlobalSystem.
 * uninitialize closes Rendezvous, which ends the dispatch loop, and destroys the transport.
 */
package com.zalrizo.eventsrvc.tibco;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IUninitializer;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

/**
 * Rendezvous system manager.
 *
 */
public abstract class ESRendezvous {
	/**
	 * These three settings are read only when initialize creates the transport; the setters refuse
	 * changes once Rendezvous is open.
	 */
	protected static String Service_ = null;
	protected static String Network_ = null;
	protected static String Daemon_ = null;
	protected static ProcessThread ProcessingThread_ = null;
	protected static TibrvRvdTransport Transport_ = null;
	

	/**
	 * Initialize the rendezvous system.
	 *
	 * @throw	RendezvousInitFailException
	 */
	public static synchronized final void initialize()
		throws RendezvousInitFailException {
		// Repeated calls return here while Tibrv reports it is open, so the transport and thread
		// are created only once per open.
		if (IsInitialized()) {
			return;
		}
		GlobalSystem.getLogFacility().debug().write(
			"Initialize Rendezvous ...");
		try {
			Tibrv.open(2);
		} catch (TibrvException e) {
			throw new RendezvousInitFailException(
				"Failed to open Tibrv in native implementation: " +
				e.getMessage());
		}
		try {
			Transport_ = new TibrvRvdTransport(Service_, Network_, Daemon_);
		} catch (TibrvException e) {
			throw new RendezvousInitFailException(
				"Failed to create transport: " + e.getMessage());
		}
		ProcessingThread_ = new ProcessThread(
			"Rendezvous dispatching thread");
		ProcessingThread_.start();
		// register the Rendezvous system for uninitialization:
		GlobalSystem.registerUninitializer(
			new IUninitializer() {
				public void uninitialize() {
					ESRendezvous.uninitialize();
				}
			});
		GlobalSystem.getLogFacility().debug().write(
			"Initialize Rendezvous - done!");
	};


	/**
	 * Uninitialize the rendezvous system.
	 */
	public static synchronized final void uninitialize() {
		try {
			GlobalSystem.getLogFacility().debug().write(
				"Uninitialize Rendezvous ...");
			// Closing Rendezvous first makes IsInitialized false, which ends the dispatch thread's
			// loop; the thread reference is only dropped here, and the thread is not joined.
			Tibrv.close();
			if (ProcessingThread_ != null) {
				ProcessingThread_ = null;
			}
			if (Transport_ != null)	{
				Transport_.destroy();
				Transport_ = null;
			}
			GlobalSystem.getLogFacility().debug().write(
				"Uninitialize Rendezvous - done!");
		} catch (Exception e) {
			// The failure is logged and not rethrown, so callers, including the registered
			// uninitializer, never see an Exception from here.
			GlobalSystem.getLogFacility().error().write(new Object [] {
				"Rendezvous uninitialize fails: ", e.getMessage()});
		}
	}


	/**
	 * Check if rendezvous system is initialized.
	 */
	public static final boolean IsInitialized() {
		// The state comes from Tibrv itself rather than from the fields of this class.
		return Tibrv.isValid();
	}


	/**
	 * Set rendezvous service.
	 */
	public static final void setService(String service) {
		// Service, network and daemon must be set before initialize; after it, each setter throws.
		if (IsInitialized())	{
			throw new IllegalStateException(
				"You cannot change Rendezvous service when Rendezvous system initialized!");
		}
		Service_ = service;
	}


	/**
	 * Retreave rendezvous service.
	 */
	public static final String getService() {
		return Service_;
	}


	/**
	 * Set rendezvous network.
	 */
	public static final void setNetwork(String network) {
		if (IsInitialized()) {
			throw new IllegalStateException(
				"You cannot change Rendezvous network when Rendezvous system initialized!");
		}
		Network_ = network;
	}


	/**
	 * Reteave rendezvous network.
	 */
	public static final String getNetwork() {
		return Network_;
	}


	/**
	 * Set rendezvous daemon.
	 */
	public static final void setDaemon(String daemon) {
		if (IsInitialized()) {
			throw new IllegalStateException(
				"You cannot change Rendezvous daemon when Rendezvous system initialized!");
		}
		Daemon_ = daemon;
	}


	/**
	 * Get rendezvous daemon.
	 */
	public static final String getDaemon() {
		return Daemon_;
	}


	/**
	 * Get rendezvous listening transport.
	 */
	public static final TibrvRvdTransport getTransport() {
		return Transport_;
	}


	/*******************************
	 * The internal processor.
	 */
	static class ProcessThread extends Thread {
		/**
		 * Constructs a ProcessThread.
		 *
		 * @param name Thread name.
		 */
		public ProcessThread(String name) {
			super(name);
		}


		/**
		 * Processor thread.
		 */
		public void run() {
			try {
				// Keeps polling the default queue, the queue that subscription listeners are
				// created on, until Rendezvous is closed; an exception is logged and ends the
				// thread.
				while (ESRendezvous.IsInitialized()) {
					TibrvQueue queue = Tibrv.defaultQueue();
					if (queue != null) {
						queue.poll();
					}
				}
			} catch (Exception e) {
				GlobalSystem.getLogFacility().error().write(new Object[] {
					"Rendezvous dispatching thread raise: ", e});
			}
		}
	}
}
