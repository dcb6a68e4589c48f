/*
 * Keeps a tab-separated file in step with the engine's type-0 connections: one row per connection
 * and remote address, each row prefixed with this host's address, the deployment id, the process
 * name and the time the file was last written. initialize resolves the file path, loads connection
 * properties, reads back the previous file and only then registers for configuration changes.
 * Config-change events rebuild the connection set through refreshConnections, while
 * connection-state events go to updateConnectionInfo. Both paths meet in the per-connection
 * ConnectionInfo records, and every change rewrites the whole file through dumpConnections.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.engine.ELTConnectionName;
import com.zalrizo.eltrader.engine.ELTConnectionState;
import com.zalrizo.eltrader.engine.ELTConnectionUnavailableException;
import com.zalrizo.eltrader.engine.ELTConnectionUnknownException;
import com.zalrizo.eltrader.engine.ELTEngineProxy;
import com.zalrizo.eltrader.engine.ELTEngineUtil;
import com.zalrizo.eltrader.engine.ELTInvalidConfigPropertiesException;
import com.zalrizo.eltrader.engine.esevent.ELTConfigChangedEvent;
import com.zalrizo.eltrader.engine.esevent.ELTConnectionStateEvent;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEventListener;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.ObjectToLongHashMap;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Observes the engine's connections and keeps a tab-separated file describing
 * their configuration, remote addresses and last connect times. The file
 * location comes from the <code>outputDestination</code> attribute, which may
 * refer to <code>hostName</code>, <code>deploymentId</code>,
 * <code>processName</code> and <code>logsDir</code>.
 */
public class ELTConnectivityTopologyAgent implements IEventListener, IInitializable {

	private static final String outputDestinationAttr = "outputDestination";

	private static final String hostNameAttr = "hostName";
	private static final String deploymentIdAttr = "deploymentId";
	private static final String processNameAttr = "processName";
	// common for all deployments
	private static final String logsDirAttr = "logsDir";

	private static final String noValue = "";
	private static final String emptyValue = "";
	private static final String tabSeparator = "\t";

	/**
	 * Leading columns shared by every row; the last entry is refreshed with the current time on
	 * each dump, so its position must stay last.
	 */
	private static final String[] stateHeaders = new String[] {
		"HostAddress",
		"DeploymentId",
		"ProcessName",
		"LastRecordUpdate"
	};

	/**
	 * Header of the file: these four columns followed by ConnectionInfo.HEADER; restoreLastState
	 * reads old rows only if the file's first line equals this exactly.
	 */
	private String headerLine;
	/**
	 * Reused for every subscribe call; refreshConnections overwrites connectionNames before each
	 * call, so each call covers the current connection.
	 */
	private XMLData subscriptionOptions;
	private HashMap<String, XMLData> connectionProperties;
	/**
	 * Sorted by connection name, so the dumped rows come out in name order.
	 */
	private TreeMap<String, ConnectionInfo> connectionInfos;
	/**
	 * Engine properties per connection name, read only to fill the listening port of server-mode
	 * connections.
	 */
	private HashMap<String, XMLData> engineProperties;
	private String deploymentId;
	private String hostAddress;
	private String processName;
	private String[] stateRow = new String[stateHeaders.length];
	private String stateFilePath;
	/**
	 * Cleared while refreshConnections runs so that the many updates it causes write the file
	 * once, at the end, instead of once per connection.
	 */
	private boolean dumpEnabled = true;


	@Override
	public void initialize(XMLData props) {
		headerLine = joinRow(stateHeaders, ConnectionInfo.HEADER);

		subscriptionOptions = new XMLData();
		subscriptionOptions.setAttributeValue("subscribeForConnInfo", true);
		subscriptionOptions.setAttributeValue("subscribeDirectly", false);

		connectionProperties = new HashMap<String, XMLData>();
		connectionInfos = new TreeMap<String, ConnectionInfo>();
		engineProperties = new HashMap<String, XMLData>();
		deploymentId = GlobalSystem.getDeploymentId();
		processName = GlobalSystem.getProcessTypeAndName();

		try
		{
			hostAddress = InetAddress.getLocalHost().getHostAddress();
			// The trailing "0" fills the LastRecordUpdate slot until the first dump replaces it
			// with the current time.
			stateRow = new String[] {
				hostAddress,
				deploymentId,
				processName,
				"0"
			};
			// Fills the placeholders of outputDestination; keys other than the four handled ones
			// report false and are left to the formatter.
			stateFilePath = TextFormatter.defaultFormat(
				props.getAttributeStringValue(outputDestinationAttr),
				new IValueFiller()
				{
					@Override
					public boolean fillValue(Object key, Value v)
					{
						if (hostNameAttr.equals(key))
						{
							v.setValue(sanitizeFileName(hostAddress));
							return true;
						}
						if (deploymentIdAttr.equals(key))
						{
							v.setValue(sanitizeFileName(deploymentId));
							return true;
						}
						if (processNameAttr.equals(key))
						{
							v.setValue(sanitizeFileName(processName));
							return true;
						}
						if (logsDirAttr.equals(key))
						{
							// When LOGS_DIR is not configured the key is still reported as handled
							// but no value is set.
							String v2 = GlobalSystem.getConfigProperties().getPropertyStringValue("LOGS_DIR");
							if (v2 != null)
							{
								v.setValue(v2);
							}
							return true;
						}
						return false;
					}
					private String sanitizeFileName(String str)
					{
						// Replaces each of ? / \ : * and " with an underscore, so for example a
						// process name "a/b" becomes the path segment "a_b".
						return str.replaceAll("[\\?/\\\\:\\*\"]", "_");
					}
				});
			// Creates the parent directory before the first write; a bare file name is resolved
			// against the working directory.
			Files.createDirectories(new File(stateFilePath).getAbsoluteFile().getParentFile().toPath());
			// load the connections and restore the previously written state
			refreshConnections(true);
			// continue with listening to config change
			ELTSystem.getEngineProxy().addConfigurationListener(this);
		}
		catch (IOException e) {
			// Reached when the local host cannot be resolved (UnknownHostException is an
			// IOException) or the parent directory cannot be created; the connection load and the
			// listener registration are then skipped.
			ELTSystem.getLogFacility().error().write(this.getClass().getName() + " could not be initialized.");
			ELTSystem.getLogFacility().error().write(e);
		}
	}

	/**
	 * Restores only the last connect times per remote address of connections that are not yet
	 * started; a missing file or a header that no longer matches leaves the fresh state untouched.
	 */
	private void restoreLastState() {
		if (!new File(stateFilePath).exists())
			return;

		// we will parse only the ConnectionName column which we will adopt for later
		// offset and we will also use the LastConnectTime in order to restore the
		// latest connect information

		try (FileReader fr = new FileReader(stateFilePath)) {
			try (BufferedReader br = new BufferedReader(fr)) {
				String readHeaderLine = br.readLine();

				// do this parsing only if the header from the file and the one expected are the same
				if (headerLine.equals(readHeaderLine)) {
					String readLine;
					// Each row holds the four state columns before the connection columns, so with
					// ConnectionName at HEADER index 0 the name is token 4.
					int connNameIdx = UtilityFunctions.indexOfInArray("ConnectionName", ConnectionInfo.HEADER);
					while ((readLine = br.readLine()) != null) {
						String[] tokens = UtilityFunctions.getTokens(readLine, tabSeparator, false, false);
						String connectionName = tokens[stateHeaders.length + connNameIdx];

						ConnectionInfo info = connectionInfos.get(connectionName);
						// Rows of connections no longer configured find no entry and are dropped;
						// several rows of the same connection each add their own remote address.
						if (info != null && !info.isStarted())
							// convert to shorter array
							info.restore(Arrays.copyOfRange(tokens, stateHeaders.length, tokens.length));
					}
				}
			}
		} catch (IOException e) {
			ELTSystem.getLogFacility().error().write(this.getClass().getName() + " could not restore last state.");
			ELTSystem.getLogFacility().error().write(e);
		}
	}

	/**
	 * Rebuilds the property maps from the engine's current connection list, refreshes each
	 * connection's state and subscription, drops records of vanished connections and, on the first
	 * call only, restores the saved file before writing it anew.
	 */
	private synchronized void refreshConnections(boolean first) {
		dumpEnabled = false;
		try
		{
			UserTicket ticket = GlobalSystem.getUserTicket();
			ELTEngineProxy proxy = ELTSystem.getEngineProxy();
			connectionProperties.clear();
			engineProperties.clear();
			for (ELTConnectionName cn : proxy.getConnectionNameList(ticket)) {
				// Connections of any other type are ignored entirely, so they get no properties,
				// no subscription and no rows.
				if (ELTEngineUtil.getConnectionType(cn) != 0) {
					continue;
				}
				connectionProperties.put(
					cn.getName(),
					proxy.getConnectionProperties(ticket, cn));
				subscriptionOptions.setAttributeValue("connectionNames", cn.getName());
				// obtain also remaining engine properties so that we can dispatch information for the server port
				String engineName = ELTSystem.getEngineProxy().getEngineName(cn);
				engineProperties.put(cn.getName(), ELTSystem.getEngineManager().getEngineProperties(
					GlobalSystem.getUserTicket(),
					engineName));

				try
				{
					// make sure we have the initial status
					updateConnectionInfo(cn, proxy.getConnectionState(ticket, cn));
				}
				catch (ELTConnectionUnknownException
					| ELTConnectionUnavailableException
					| com.zalrizo.security.SecurityException e)
				{
					ELTSystem.getLogFacility().error().write(this.getClass().getName() + " could get initial state of connection \"" + cn + "\".");
					ELTSystem.getLogFacility().error().write(e);
				}

				try
				{
					// subscribe only for the connection information
					proxy.subscribe(ticket, this, subscriptionOptions);
				}
				catch (ELTInvalidConfigPropertiesException e)
				{
					ELTSystem.getLogFacility().error().write(this.getClass().getName() + " could not subscribe to connection \"" + cn + "\".");
					ELTSystem.getLogFacility().error().write(e);
				}
			}

			// remove what is no more needed
			connectionInfos.keySet().retainAll(connectionProperties.keySet());
			// Restoring after the loop lets the saved rows attach to records that were just
			// created from the live states.
			if (first)
				restoreLastState();
		} finally {
			// Re-enabled in finally so that a failure part way through still leaves dumping on and
			// the file rewritten with what was gathered.
			dumpEnabled = true;
			// dump connections
			dumpConnections();
		}
	}

	@Override
	public synchronized void onEvent(Object e) {
		if (e instanceof ELTConfigChangedEvent) {
			// configuration changed: reload the connections
			refreshConnections(false);

		} else if (e instanceof ELTConnectionStateEvent) {
			// update the map with last minute status
			ELTConnectionStateEvent cse = (ELTConnectionStateEvent) e;
			updateConnectionInfo(cse.getConnectionName(), cse.getConnectionState());
		}
	}

	/**
	 * Creates or updates the record of a connection from its configuration and state; nothing
	 * happens for unknown connections or when the started flag equals the one already stored.
	 */
	private void updateConnectionInfo(ELTConnectionName cn, ELTConnectionState state) {
		String name = cn.getName();
		XMLData data = connectionProperties.get(name);
		ConnectionInfo old = connectionInfos.get(name);

		// react only to known connections whose started state changed
		if (data == null
			|| old != null && old.isStarted() == state.isStarted())
			return;

		String prodStatus = data.getAttributeStringValue("prodStatus", emptyValue);
		String connectionMode = data.getAttributeStringValue("connectionMode", "client");
		String counterCompanyId = data.getAttributeStringValue("counterCompanyId");
		String counterCompanySubId = data.getAttributeStringValue("counterCompanySubId", emptyValue);
		String companyId = data.getAttributeStringValue("companyId");
		String companySubId = data.getAttributeStringValue("companySubId", emptyValue);
		String protocolVersion = data.getAttributeStringValue("protocolVersion", ELTSystem.protocol().getDefaultVersion());
		String schedule = data.getAttributeStringValue("connectionIntervals", emptyValue);
		// A time zone is written only alongside a schedule; without connectionIntervals the column
		// keeps the default, and with them the zone defaults to GMT.
		String timezone = schedule.isEmpty() ? emptyValue : data.getAttributeStringValue("timezone", "GMT");

		String remaddr = resolveAddress(state.getRemoteAddress(), name);

		String serverPort;
		if ("server".equals(connectionMode))
			serverPort = engineProperties.get(name).getAttributeStringValue("serverPort");
		else
			serverPort = emptyValue;

		if (old != null)
			old.update(name,
				prodStatus,
				connectionMode,
				protocolVersion,
				companyId,
				companySubId,
				counterCompanyId,
				counterCompanySubId,
				schedule,
				timezone,
				serverPort,
				remaddr,
				state.getTimeLastStateChange(),
				state.isStarted());
		else
			connectionInfos.put(name,
				new ConnectionInfo(name,
				prodStatus,
				connectionMode,
				protocolVersion,
				companyId,
				companySubId,
				counterCompanyId,
				counterCompanySubId,
				schedule,
				timezone,
				serverPort,
				remaddr,
				state.getTimeLastStateChange(),
				state.isStarted()));

		// The file is rewritten only when a connection starts; a stop updates the record in memory
		// and shows up at the next dump.
		if (state.isStarted())
			dumpConnections();
	}

	/**
	 * Turns a reported remote address into "ip:last-part"; the part before the first slash or
	 * colon is resolved to an IP and the part after the last separator is kept, so "host:9000"
	 * becomes the resolved address of host followed by ":9000".
	 */
	private String resolveAddress(String addr, String cname)
	{
		String ip;
		
		if ( addr == null ) {
			ip = emptyValue;
		}
		else {
			String[] w = addr.split("[/:]");
			try
			{
				ip = InetAddress.getByName(w[0]).getHostAddress();
			}
			catch (UnknownHostException e)
			{
				ELTSystem.getLogFacility().error().write(this.getClass().getName() + " could not resolve address \"" + w[0] + "\" for connection \"" + cname + "\".");
				ELTSystem.getLogFacility().error().write(e);
				// If resolution fails the unresolved name is kept, so the row still identifies the
				// peer.
				ip = w[0];
			}
			ip += ":" + w[w.length - 1];
		}
		
		return ip;
	}

	/**
	 * Overwrites the whole file: the header, then one row per remote address of every record, each
	 * behind the state columns.
	 */
	private void dumpConnections() {
		if (!dumpEnabled)
			return;

		try (FileWriter fw = new FileWriter(stateFilePath)) {
			try (BufferedWriter bw = new BufferedWriter(fw)) {
				bw.write(headerLine);
				// Stamps the moment of this write into the LastRecordUpdate column shared by all
				// rows.
				stateRow[stateRow.length - 1] = String.valueOf(System.currentTimeMillis());
				for (ConnectionInfo f : connectionInfos.values()) {
					for (String[] line : f.getLines()) {
						// The line break goes before each row, so the file ends without one after
						// its last row.
						bw.newLine();
						bw.write(joinRow(stateRow, line));
					}
				}
			}
		} catch (IOException e) {
			ELTSystem.getLogFacility().error().write(this.getClass().getName() + " could not dump connections info.");
			ELTSystem.getLogFacility().error().write(e);
		}
	}

	/**
	 * Joins stem then branch with tabs; stem {"a","b"} and branch {"c"} give "a", tab, "b", tab,
	 * "c".
	 */
	private static String joinRow(String[] stem, String[] branch)
	{
		StringBuilder builder = new StringBuilder();
		for (int k = 0; k < stem.length + branch.length; k++) {
			if (k > 0)
				builder.append(tabSeparator);
			builder.append(k < stem.length ? stem[k] : branch[k - stem.length ]);
		}
		return builder.toString();
	}

	/**
	 * Connection settings plus a map from remote address to last connect time; getLines yields one
	 * row per map entry in HEADER column order.
	 */
	private static class ConnectionInfo {

		private static final String connectionNameColumn = "ConnectionName";
		private static final String prodStatusColumn = "ProdStatus";
		private static final String connectionModeColumn = "ConnectionMode";
		private static final String protocolVersionColumn = "ProtocolVersion";
		private static final String companyIdColumn = "CompanyId";
		private static final String companySubIdColumn = "CompanySubId";
		private static final String counterCompanyIdColumn = "CounterCompanyId";
		private static final String counterCompanySubIdColumn = "CounterCompanySubId";
		private static final String scheduleColumn = "Schedule";
		private static final String timeZoneColumn = "TimeZone";
		private static final String listeningPortColumn = "ListeningPort";
		private static final String remoteAddressColumn = "RemoteAddress";
		private static final String lastConnectTimeColumn = "LastConnectTime";

		/**
		 * Column order shared by getLines and restore; both must change together with this array.
		 */
		public static final String[] HEADER = {
			connectionNameColumn,
			prodStatusColumn,
			connectionModeColumn,
			protocolVersionColumn,
			companyIdColumn,
			companySubIdColumn,
			counterCompanyIdColumn,
			counterCompanySubIdColumn,
			scheduleColumn,
			timeZoneColumn,
			listeningPortColumn,
			remoteAddressColumn,
			lastConnectTimeColumn
		};

		private String connectionName;
		private String prodStatus;
		private String connectionMode;
		private String protocolVersion;
		private String companyId;
		private String companySubId;
		private String counterCompanyId;
		private String counterCompanySubId;
		private String schedule;
		private String timeZone;
		private String listeningPort;
		// remote address and last connection time
		private ObjectToLongHashMap<String> lastConnectTimes = new ObjectToLongHashMap<>();
		private boolean started;

		public ConnectionInfo(String connectionName,
			String prodStatus,
			String connectionMode,
			String protocolVersion,
			String companyId,
			String companySubId,
			String counterCompanyId,
			String counterCompanySubId,
			String schedule,
			String timeZone,
			String listeningPort,
			String remoteAddress,
			long lastConnectTime,
			boolean started) {
			update(connectionName,
				prodStatus,
				connectionMode,
				protocolVersion,
				companyId,
				companySubId,
				counterCompanyId,
				counterCompanySubId,
				schedule,
				timeZone,
				listeningPort,
				remoteAddress,
				lastConnectTime,
				started);
		}

		/**
		 * Adopts a saved row's settings and its remote address with the saved connect time,
		 * passing started as true so that update takes the time from the row rather than from the
		 * map.
		 */
		public void restore(String[] tokens)
		{
			// restore only if the connection is still not started
			// otherwise, we'll have wrong last connect times
			if (!isStarted())
			{
				String lastConnectTimeStr = tokens[UtilityFunctions.indexOfInArray(lastConnectTimeColumn, HEADER)];
				// Rows whose time column holds the noValue placeholder were written for records
				// without addresses and are skipped.
				if (!lastConnectTimeStr.equals(noValue))
					update(
						tokens[UtilityFunctions.indexOfInArray(connectionNameColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(prodStatusColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(connectionModeColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(protocolVersionColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(companyIdColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(companySubIdColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(counterCompanyIdColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(counterCompanySubIdColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(scheduleColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(timeZoneColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(listeningPortColumn, HEADER)],
						tokens[UtilityFunctions.indexOfInArray(remoteAddressColumn, HEADER)],
						Long.valueOf(lastConnectTimeStr),
						// consider this connection last session finished successfully
						true
					);
				// the connection is still not started; keep it so for later rows and start events
				started = false;
			}
		}

		/**
		 * Copies the settings and records the connect time for the given address; only the started
		 * flag and the address map carry state between calls.
		 */
		public void update(String connectionName, String prodStatus, String connectionMode, String protocolVersion, String companyId, String companySubId, String counterCompanyId, String counterCompanySubId, String schedule, String timeZone,
			String listeningPort, String
			remoteAddress, long lastConnectTime, boolean started) {
			// Example: first call with started true and time 1000 gives cl 1000; a later call with
			// started false looks the address up and keeps 1000, or 0 for an address never seen.
			long cl = 0;
			// update last connection time only if:
			//  - we are in a started state coming from a non-started state, or this is the first update
			// set the last connect time to the current connect time
			if (
				started
				&& (this.connectionName == null || !this.started)
				)
				cl = lastConnectTime;
			// in other case, pull the last connect time from the map
			// (for unknown remote address - no entry in the map, the value will be 0)
			else if ( (cl = lastConnectTimes.get(remoteAddress)) == Long.MIN_VALUE )
				cl = 0;

			this.connectionName = connectionName;
			this.prodStatus = prodStatus;
			this.connectionMode = connectionMode;
			this.protocolVersion = protocolVersion;
			this.companyId = companyId;
			this.companySubId = companySubId;
			this.counterCompanyId = counterCompanyId;
			this.counterCompanySubId = counterCompanySubId;
			this.schedule = schedule;
			this.timeZone = timeZone;
			this.listeningPort = listeningPort;
			// Addresses equal to the noValue placeholder get no map entry, so a stopped connection
			// without a peer adds no row.
			if (remoteAddress != noValue)
				lastConnectTimes.put(remoteAddress, cl);
			this.started = started;
		}

		public boolean isStarted() {
			return started;
		}

		public String[][] getLines()
		{
			int n = lastConnectTimes.size();
			String[][] lines;
			// With no recorded address a single row is still written, carrying the noValue
			// placeholder in the address and time columns, so every connection appears in the
			// file.
			if (n > 0) {
				lines = new String[n][];
				int k = 0;
				for (ObjectToLongHashMap.Entry e : (Set<ObjectToLongHashMap.Entry>) (Set) lastConnectTimes.entrySet()) {
					String remoteAddress = (String) e.getKey();
					long lastConnectTime = e.getValue();
					lines[k] = new String[] {
						connectionName,
						prodStatus,
						connectionMode,
						protocolVersion,
						companyId,
						companySubId,
						counterCompanyId,
						counterCompanySubId,
						schedule,
						timeZone,
						listeningPort,
						remoteAddress,
						String.valueOf(lastConnectTime)
					};
					k++;
				}
			} else {
				lines = new String[][] {
					new String[] {
						connectionName,
						prodStatus,
						connectionMode,
						protocolVersion,
						companyId,
						companySubId,
						counterCompanyId,
						counterCompanySubId,
						schedule,
						timeZone,
						listeningPort,
						noValue,
						noValue
					}
				};
			}
			return lines;
		}

	}

}
