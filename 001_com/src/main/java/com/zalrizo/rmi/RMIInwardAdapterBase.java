/*
 * Base for RMI inward adapters that keeps a static list of connected adapters. connect connects
 * the adapter through RMIUtilityFunctions and then adds it to the list. disconnect removes it and
 * calls RMIUtilityFunctions.disconnect only when it was listed, so repeated calls, including the
 * one from finalize, act only once. disconnectAll works on a snapshot, so adapters can leave the
 * list while it runs.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class RMIInwardAdapterBase implements IRMIInwardAdapter, IRMIPingable {
	protected RMIInwardAdapterConfigProvider configProvider_;

	private static final List<IRMIInwardAdapter> adapters = new ArrayList<IRMIInwardAdapter>(10);
	
	public RMIInwardAdapterBase(RMIInwardAdapterConfigProvider configProvider_) {
		if (configProvider_ == null)
			throw new IllegalArgumentException("Configuration provider cannot be null!");
		this.configProvider_ = configProvider_;
	}

	public static void disconnectAll() {
		IRMIInwardAdapter adapters[] = getAllAdapters();
		for (IRMIInwardAdapter adapter : adapters)
			adapter.disconnect();
	}

	@Override
	public void connect() throws CannotConnectException {
		RMIUtilityFunctions.connect(this);
		// The adapter is added only after RMIUtilityFunctions.connect returns, so a failed connect
		// leaves it unlisted.
		synchronized (adapters) {
			adapters.add(this);
		}
	}

	@Override
	public void disconnect() {
		boolean disconnect = false;
		synchronized (adapters) {
			disconnect = adapters.remove(this);
		}
		if (disconnect)
			RMIUtilityFunctions.disconnect(this);
	}

	@Override
	public final String getAdapterKind() {
		return "RMI";
	}

	@Override
	public final RMIInwardAdapterConfigProvider getConfigProvider() {
		return configProvider_;
	}

	@Override
	public void ping() throws RemoteException {
		// Pings fail while the process is uninitializing, so callers see this process as
		// unavailable.
		if (GlobalSystem.isUninitializing())
			throw new RemoteException("Ping failed - process '"
					+ GlobalSystem.getProcessTypeAndName()
					+ "' is uninitializing.");
	}

	@Override
	public String getStringReference() {
		return RMIUtilityFunctions.object_to_string(this);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		disconnect();
	}

	@Override
	public final String toString() {
		// A non-empty adapter name gives "with name ..."; otherwise the adapter is described as a
		// callback, followed by its class name.
		return getConfigProvider().getAdapterKind() 
			+ " inward adapter" 
			+ (getConfigProvider().getAdapterName() != null && getConfigProvider().getAdapterName().length() > 0 ? " with name " + getConfigProvider().getAdapterName() :
			   " registered as callback. Adapter " + getClass().getName());
	}
	static IRMIInwardAdapter[] getAllAdapters() {
		IRMIInwardAdapter[] result = null;
		synchronized(adapters) {
			result = new IRMIInwardAdapter[adapters.size()];
			// Copies under the lock into an array of exactly the list's size, so callers get a
			// snapshot.
			System.arraycopy(adapters.toArray(), 0, result, 0, result.length);
		}
		return result;
	}
}
