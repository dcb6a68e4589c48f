package com.zalrizo.rmi;

import com.zalrizo.directory.DefaultDirectoryResource;
import com.zalrizo.directory.DirectoryException;
import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.directory.IDirectoryResource;
import com.zalrizo.directory.SimpleDirectoryAccess;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.IInitializer;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.esevent.SevereSystemErrorEvent;
import com.zalrizo.util.xml.XMLData;

import java.io.Writer;
import java.net.MalformedURLException;
import java.rmi.AccessException;
import java.rmi.MarshalledObject;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIFailureHandler;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;

public abstract class RMIUtilityFunctions {

	/**
	 * Wraps the stub in a MarshalledObject, serializes it and renders the bytes as hex, so the
	 * reference can be kept as text; string_to_object reverses this, and any failure is logged and
	 * rethrown unchecked.
	 */
	public final static String object_to_string(Remote obj) {

		try {
			return UtilityFunctions.bytesToHexString(UtilityFunctions.objectToBytes(new MarshalledObject<Remote>(obj)));
		} catch (Exception e) {
			GlobalSystem.getLogFacility().error().write(e.getMessage());
			throw new IllegalStateException(e);
		}

	}

	/**
	 * Turns hex into bytes, deserializes them and unmarshals with get(); a string that is not a
	 * marshalled object ends in a ClassCastException, which is wrapped like any other failure.
	 */
	public final static Remote string_to_object(String str) {

		try {
			return ((MarshalledObject<Remote>) UtilityFunctions.bytesToObject(UtilityFunctions.hexStringToBytes(str))).get();
		} catch (Exception e) {
			GlobalSystem.getLogFacility().error().write(e.getMessage());
			throw new IllegalStateException(e);
		}

	}

	public static final int TIMEOUT_INFINITE = 0;

	private static final int jrmpMode = 0;

	private static final int directoryMode = 1;

	/**
	 * When true, inward adapters are exported through RMIUnicastServerRef instead of
	 * UnicastRemoteObject; the static block clears it again if the debug classes cannot be set up.
	 */
	private static boolean debugEnabled = false;

	static {

		// Boolean.getBoolean is true only when the system property equals "true" (case ignored),
		// so an absent or other value selects directory mode.
		if (Boolean.getBoolean("useRMIRegistry")) {
			rmiMode = jrmpMode;
		} else {
			rmiMode = directoryMode;
		}

		// Returning true asks the RMI runtime to retry server socket creation, and every failure
		// also publishes a severe system error event and is logged.
		RMISocketFactory.setFailureHandler(new RMIFailureHandler() {

			public boolean failure(Exception ex) {
				SevereSystemErrorEvent evt = new SevereSystemErrorEvent();
				evt.setErrorMessage("RMI failure happens. " + ex.getMessage());
				GlobalSystem.publishSevereSystemErrorEvent(evt);
				GlobalSystem.getLogFacility().error().write("RMI failure happens", ex);
				return true;
			}
		});

		debugEnabled = Boolean.getBoolean("rmiDebug");

		if (debugEnabled) {
			try {
				// Loads RMIUnicastRef up front; any Throwable here, such as a missing class, turns
				// debug mode off so exports fall back to the plain path.
				Class.forName("com.zalrizo.rmi.RMIUnicastRef");

				// The command is registered in a later initializer and only if a command
				// interpreter exists by then.
				GlobalSystem.registerInitializer(new IInitializer() {

					public void initialize() {
						if (GlobalSystem.getCmdInterpreter() != null) {
							GlobalSystem.getCmdInterpreter().registerCmdHandler("rmiDebug", new ICmdHandler() {

								public int commandEntered(Writer writer, String cmd, String[] params) throws IllegalArgumentException {

									// "stat" prints statistics, "on" needs a template as a second
									// parameter, and "off" takes an optional one; anything else,
									// such as "on" alone, falls through to the usage text, and
									// every path returns 0.
									if (params.length == 1 || params.length == 2) {
										if ("stat".equalsIgnoreCase(params[0])) {
											UtilityFunctions.writeln(writer, RMIUnicastRef.getStatistics());
											return 0;
										} else if ("on".equalsIgnoreCase(params[0])) {
											if (params.length == 2) {
												RMIUnicastRef.setup(true, params[1]);
												UtilityFunctions.writeln(writer, RMIUnicastRef.getState());
												return 0;
											}

										} else if ("off".equalsIgnoreCase(params[0])) {
											RMIUnicastRef.setup(false, params.length == 2 ? params[1] : null);
											UtilityFunctions.writeln(writer, RMIUnicastRef.getState());
											return 0;
										}
									}

									UtilityFunctions.writeln(writer, "Usage: rmiDebug on|off template \nor\nrmiDebug stat");

									return 0;
								}
							}, "Dumps rmi calls selected by template");
						}
					}
				});
			} catch (Throwable e) {
				debugEnabled = false;
				GlobalSystem.getLogFacility().debug().write(e);
			}
		}
	}

	/**
	 * Has no initializer, so the value assigned in the static block above stands; adding one here
	 * would overwrite it, because static initializers run in textual order.
	 */
	private static int rmiMode;

	// general functions for using server name
	final static String jrmpGetServerName(IRMIInwardAdapter dAdapter) {
		return "rmi://" + dAdapter.getConfigProvider().getRegistryHost() + ":" + dAdapter.getConfigProvider().getRegistryPort() + "/" + dAdapter.getConfigProvider().getAdapterName();
	}

	final static String jrmpGetServerName(IRMIOutwardAdapter dAdapter) {
		return "rmi://" + dAdapter.getConfigProvider().getRegistryHost() + ":" + dAdapter.getConfigProvider().getRegistryPort() + "/" + dAdapter.getConfigProvider().getAdapterName();
	}

	// functions for rmi -- connect/disconnet server using rmi
	final static void jrmpConnect(IRMIInwardAdapter dAdapter) throws CannotConnectException {

		try {

			if (debugEnabled) {
				new RMIUnicastServerRef(dAdapter.getConfigProvider().getServerPort()).exportObject((Remote) dAdapter, null);
			} else {
				UnicastRemoteObject.exportObject((Remote) dAdapter, dAdapter.getConfigProvider().getServerPort());
			}

		} catch (Exception e) {
			GlobalSystem.getLogFacility().error().write(e.getMessage());
			throw new CannotConnectException(e);
		}
	}

	final static void jrmpDisconnect(IRMIInwardAdapter dAdapter) {
		try {
			// Forced unexport proceeds even with calls in progress; errors such as an adapter that
			// was never exported are swallowed, so disconnecting is quiet.
			UnicastRemoteObject.unexportObject((Remote) dAdapter, true);
		} catch (Exception e) {
		}
	}

	// functions for rmi registry binding/unbinding access
	final static void jrmpBind(IRMIInwardAdapter dAdapter) throws RemoteException, AccessException, MalformedURLException {
		String serverName = jrmpGetServerName(dAdapter);
		GlobalSystem.getLogFacility().debug().write(2, "Register RMI server as " + serverName);
		// rebind replaces any existing binding under the same name rather than failing.
		Naming.rebind(serverName, (Remote) dAdapter);
	}

	final static void jrmpUnbind(IRMIInwardAdapter dAdapter) throws RemoteException, NotBoundException, AccessException, MalformedURLException {
		Naming.unbind(jrmpGetServerName(dAdapter));
	}

	final static Remote jrmpLookup(IRMIOutwardAdapter dAdapter) throws RemoteException, NotBoundException, MalformedURLException {
		Remote retVal = Naming.lookup(jrmpGetServerName(dAdapter));
		// pings to check that it is ok!
		((IRMIPingable) retVal).ping();
		return retVal;
	}

	final static void jrmpConnectImpl(IRMIInwardAdapter dAdapter) throws CannotConnectException {
		// do connections
		try {

			jrmpConnect(dAdapter);

			// Only named adapters are bound; an unnamed one is exported but cannot be found
			// through the registry.
			if (dAdapter.getConfigProvider().getAdapterName() != null && dAdapter.getConfigProvider().getAdapterName().length() > 0) {
				jrmpBind(dAdapter);
			}

		} catch (Exception e) {
			GlobalSystem.getLogFacility().error().write(e.getMessage());
			throw new CannotConnectException(e);
		}
	}

	/**
	 * Unexports first and then unbinds; any failure is only logged at debug level, so callers
	 * never see an exception.
	 */
	final static void jrmpDisconnectImple(IRMIInwardAdapter dAdapter) {
		try {
			jrmpDisconnect(dAdapter);
			if (dAdapter.getConfigProvider().getAdapterName() != null && dAdapter.getConfigProvider().getAdapterName().length() > 0) {
				jrmpUnbind(dAdapter);
			}
		} catch (Exception e) {
			GlobalSystem.getLogFacility().debug().write(2, e.getMessage());
		}
	}

	final static Remote jrmpLookupImpl(IRMIOutwardAdapter dAdapter) throws CannotConnectException {

		GlobalSystem.getLogFacility().debug().write(2, "Finding server on: " + jrmpGetServerName(dAdapter));

		try {

			// A configured remote reference bypasses the registry and also the ping.
			if (dAdapter.getConfigProvider().getRemoteReference() != null && dAdapter.getConfigProvider().getRemoteReference().length() > 0) {
				return string_to_object(dAdapter.getConfigProvider().getRemoteReference());
			} else {
				return jrmpLookup(dAdapter);
			}

		} catch (Exception e) {
			throw new CannotConnectException(e);
		}
	}

	// functions for directory access -- just for directory access
	final static String directoryServerName(IRMIInwardAdapter dAdapter) {
		return DirectorySystem.getObjectName(dAdapter.getConfigProvider());
	}

	final static String directoryServerName(IRMIOutwardAdapter dAdapter) {
		// A lookup succeeds only where this objects-home/kind/name path equals the one the inward
		// side stored under DirectorySystem.getObjectName.
		return DirectorySystem.getObjectsHome() + "/" + dAdapter.getAdapterKind() + "/" + dAdapter.getConfigProvider().getAdapterName();
	}

	final static void directoryConnectImpl(IRMIInwardAdapter dAdapter) throws CannotConnectException {

		// Export runs outside the try, so its CannotConnectException reaches the caller unwrapped.
		jrmpConnect(dAdapter);

		if (dAdapter.getConfigProvider().getAdapterName() != null && dAdapter.getConfigProvider().getAdapterName().length() > 0) {
			// do connections
			try {

				// The stored directory value is the hex text of the marshalled stub, converted to
				// bytes.
				SimpleDirectoryAccess.storeResource(directoryServerName(dAdapter), new DefaultDirectoryResource(UtilityFunctions.stringToBytes(object_to_string((Remote) dAdapter))));

			} catch (DirectoryException e) {
				GlobalSystem.getLogFacility().error().write(new Object[] { "Attempt to setup adapter: " + dAdapter + " failed", e.getMessage() });
				throw new CannotConnectException(e);
			}
		}
	}

	final static void directoryDisconnectImpl(IRMIInwardAdapter dAdapter) {
		jrmpDisconnect(dAdapter);
		if (dAdapter.getConfigProvider().getAdapterName() != null && dAdapter.getConfigProvider().getAdapterName().length() > 0) {
			try {
				// A failed removal is logged and not thrown, so disconnect always completes.
				SimpleDirectoryAccess.removeResource(directoryServerName(dAdapter));
			} catch (DirectoryException e) {
				GlobalSystem.getLogFacility().error().write(e.getMessage());
			}
		}

	}

	final static Remote directoryLookupImpl(IRMIOutwardAdapter dAdapter) throws CannotConnectException {
		DirectoryException err = null;
		IRMIPingable ref = null;

		try {

			String objAsStr = null;

			if (dAdapter.getConfigProvider().getRemoteReference() != null && dAdapter.getConfigProvider().getRemoteReference().length() > 0) {
				objAsStr = dAdapter.getConfigProvider().getRemoteReference();
			} else {
				IDirectoryResource res = SimpleDirectoryAccess.retrieveResource(directoryServerName(dAdapter));

				// A missing entry is thrown as CannotConnectException, which the catch below
				// passes on as is instead of wrapping it again.
				if (res == null) {
					throw new CannotConnectException("Directory resouce is not found for adapter " + dAdapter);
				}

				objAsStr = UtilityFunctions.bytesToString(res.getDirectoryValue());
			}

			// The stub from a remote reference or from the directory is cast to IRMIPingable and
			// pinged in both cases.
			ref = (IRMIPingable) string_to_object(objAsStr);

			ref.ping();

			return ref;

		} catch (Exception e) {

			if (e instanceof CannotConnectException) {
				throw (CannotConnectException) e;
			}

			GlobalSystem.getLogFacility().debug().write(2, new Object[] { "Error for looking up adapter " + dAdapter, e });

			throw new CannotConnectException(e);
		}
	}

	// public functions for usage in the rmi adapters
	public final static void connect(IRMIInwardAdapter adapter) throws CannotConnectException {
		GlobalSystem.getLogFacility().debug().write(2, "Attempting to setup " + adapter);

		switch (rmiMode) {
		case jrmpMode:
			jrmpConnectImpl(adapter);
			break;
		case directoryMode:
			directoryConnectImpl(adapter);
			break;
		default:
			throw new IllegalMonitorStateException("Unsupported RMI mode!");
		}

		GlobalSystem.getLogFacility().debug().write(2, adapter + " was setup successfully");
	}

	public final static void disconnect(IRMIInwardAdapter adapter) {
		GlobalSystem.getLogFacility().debug().write(2, "Disconnect: " + adapter);
		switch (rmiMode) {
		case jrmpMode:
			jrmpDisconnectImple(adapter);
			break;
		case directoryMode:
			directoryDisconnectImpl(adapter);
			break;
		default:
			throw new IllegalMonitorStateException("Unsupported RMI mode!");
		}
	}

	public final static Remote lookup(IRMIOutwardAdapter adapter) throws CannotConnectException {
		GlobalSystem.getLogFacility().debug().write(2, "Trying to lookup counterpart for " + adapter);

		CannotConnectException err = null;

		Remote retVal = null;

		try {

			switch (rmiMode) {
			case jrmpMode:
				retVal = jrmpLookupImpl(adapter);
				break;
			case directoryMode:
				retVal = directoryLookupImpl(adapter);
				break;
			default:
				throw new IllegalMonitorStateException("Unsupported RMI mode!");
			}

			GlobalSystem.getLogFacility().debug().write(2, "Counterpart for " + adapter + " was found successfully");

			return retVal;

		} catch (CannotConnectException e) {

			// Only CannotConnectException is wrapped with the adapter in its message; runtime
			// exceptions from the mode switch pass through unchanged.
			throw new CannotConnectException("Counterpart for " + adapter + " was not found", e);
		}
	}

	public final static XMLData convertXMLDataToJava(String data) {
		// Null or empty text gives null, so with convertXMLDataToRMI mapping null to "" a null
		// value survives a round trip.
		return (data == null || data.length() == 0) ? null : XMLData.valueOf(data);
	}

	public final static XMLData[] convertXMLDataToJava(String[] data) {
		// A null array gives an empty array, not null; each element is converted on its own, so
		// null or empty strings become null entries.
		XMLData[] retVal = new XMLData[data == null ? 0 : data.length];

		for (int i = retVal.length - 1; i >= 0; i--) {
			retVal[i] = convertXMLDataToJava(data[i]);
		}

		return retVal;
	}

	public final static String convertXMLDataToRMI(XMLData data) {
		return data == null ? "" : data.stringValue();
	}

	public final static String[] convertXMLDataToRMI(XMLData[] data) {
		// A null array gives an empty array, and null elements become empty strings.
		String[] retVal = new String[data == null ? 0 : data.length];

		for (int i = retVal.length - 1; i >= 0; i--) {
			retVal[i] = convertXMLDataToRMI(data[i]);
		}

		return retVal;
	}

	/**
	 * Sets the timeout per attempts.
	 * 
	 * @param num
	 *            - the new timeout per attempts
	 */
	public final static void setTimeOutPerAttempts(int num) {
		// Stores the value as given, with no range check and no synchronization.
		timeOutPerAttempts = num;
	}

	/**
	 * 
	 * @return current timeout per attempts
	 */
	public final static int getTimeOutPerAttempts() {
		return timeOutPerAttempts;
	}

	/**
	 * Sets the timeout per lookup.
	 * 
	 * @param num
	 *            - the new timeout per lookup
	 */
	public final static void setTimeOutPerLookup(int num) {
		timeOutPerLookup = num;
	}

	/**
	 * 
	 * @return current timeout per lookup
	 */
	public final static int getTimeOutPerLookup() {
		return timeOutPerLookup;
	}

	/**
	 * Default of 1000, used until setTimeOutPerAttempts is called; timeOutPerLookup starts at 5000
	 * in the same way.
	 */
	private static int timeOutPerAttempts = 1000;

	private static int timeOutPerLookup = 5000;
}
