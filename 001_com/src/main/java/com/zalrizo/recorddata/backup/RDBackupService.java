/*
 * Tracks record-data facilities that configuration groups into backup groups, learns from
 * application-admin JMS events which facility processes are up, and keeps an active server for
 * each group. initialize loads the groups and then starts the rest: an RMI export of a support
 * object, an admin-topic listener and a notification publisher. When a facility reports on its
 * admin topic that a record was added or removed, the group's shared record set is updated and a
 * replication event goes to the group's other available facilities. Server switches are published
 * on the notification topic and on the admin topics of the group's available facilities. A
 * per-facility use counter lets teardown wait for threads still publishing through that facility.
 */
package com.zalrizo.recorddata.backup;

import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsReadyEvent;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.appadmin.esevent.ComponentOperatorEvent;
import com.zalrizo.appadmin.esevent.ComponentUnregisteredEvent;
import com.zalrizo.jms.eventsrvc.ESSession;
import com.zalrizo.recorddata.RDException;
import com.zalrizo.recorddata.event.RDFacilityInfoEvent;
import com.zalrizo.recorddata.event.RDReplicationEvent;
import com.zalrizo.recorddata.event.RDServerSwitchEvent;
import com.zalrizo.recorddata.event.RDSubscriptionEvent;
import com.zalrizo.rmi.RMIServiceExporter;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializable;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSubscriber;

/**
 * Stays inert until initialize succeeds: the maps start empty, and the publishers and listeners
 * exist only after loadFacilityGroups returns true, so publishEvent silently skips while
 * notificationPublisher is null.
 */
public class RDBackupService implements IInitializable {

	private final String simpleName = getClass().getSimpleName();

	/**
	 * Used as the topic name with no suffix, for group-wide notices such as server switches and
	 * facility availability changes.
	 */
	public static final String NOTIFICATION_TOPIC_NAME = "RDBackupService::Notification";

	/**
	 * Per-facility topic names are the facility name plus a suffix, e.g. facility "quotes" uses
	 * "quotes::event::admin" and "quotes::event::replication".
	 */
	private static final String ADMIN_TOPIC_SUFFIX = "::event::admin";

	private static final String REPLICATION_TOPIC_SUFFIX = "::event::replication";

	/**
	 * registerFacility compares the server part of a handle against the same literal text and
	 * ignores handles whose server part matches it.
	 */
	public static final String RDF_INTERNAL_PREFIX = "INTERNAL_RDF";

	/**
	 * Configuration layout read by loadFacilityGroups: a FacilityGroups element holding
	 * FacilityGroup elements with groupName, facilityList and defaultServerName attributes, while
	 * primaryServerName on the root element gives a fallback default server.
	 */
	private static final String FACILITY_GROUPS_TAG = "FacilityGroups";

	private static final String FACILITY_GROUP_TAG = "FacilityGroup";

	private static final String GROUP_NAME_ATTRIBUTE = "groupName";

	private static final String FACILITY_LIST_ATTRIBUTE = "facilityList";

	private static final String DEFAULT_SERVER_NAME_ATTRIBUTE = "defaultServerName";

	private static final String PRIMARY_SERVER_NAME_ATTRIBUTE = "primaryServerName";

	/**
	 * Placeholder value for maps used as concurrent sets; only their keys carry meaning.
	 */
	private static final Object SUBSCRIBED_MARKER = new Object();
	
	/**
	 * Null before startRmiExport runs and again after a failed connect, so the next call builds a
	 * new exporter.
	 */
	private RMIServiceExporter rmiExporter;
	private RDBackupSupportImpl supportImpl;
	/**
	 * True when the default topic session is an ESSession; events are then sent and received as
	 * Message objects themselves rather than wrapped in ObjectMessage.
	 */
	private boolean essSession;
	private TopicPublisher notificationPublisher;

	// <<<<<<<< Lifecycle >>>>>>>>
	private ConcurrentHashMap<String, FacilityGroup> groupsByName = new ConcurrentHashMap<String, FacilityGroup>(4);
	/**
	 * Filled only from configuration: several facility keys share one FacilityGroup instance, and
	 * groupsByName maps each group name to the same instances.
	 */
	private ConcurrentHashMap<String, FacilityGroup> groupsByFacility = new ConcurrentHashMap<String, FacilityGroup>(16);
	/**
	 * Holds only facilities registered as up; registerFacility adds entries and the admin listener
	 * removes them when a facility or its whole process goes away.
	 */
	private ConcurrentHashMap<String, FacilityInfo> facilityInfos = new ConcurrentHashMap<String, FacilityInfo>(16);

	
	// <<<<<<<< State >>>>>>>>
	private ConcurrentHashMap<FacilityGroup, ConcurrentHashMap<String, Object>> subscriptionsByGroup = new ConcurrentHashMap<FacilityGroup, ConcurrentHashMap<String, Object>>(4);
	/**
	 * Stripped process handle to the set of facility names hosted in that process, used to tear
	 * all of them down when the process itself is reported down. subscriptionsByGroup holds the
	 * union of record names subscribed by any facility of a group.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, Object>> facilitiesByProcess = new ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>(4);
	/**
	 * Created lazily per group when its first facility registers, seeded with the configured
	 * default server; getStateSnapshot hands out this map directly.
	 */
	private ConcurrentHashMap<String, RDFacilityGroupInfo> groupInfos = new ConcurrentHashMap<String, RDFacilityGroupInfo>(4);
	
	public RDBackupService() {
		RDException.initialize();
	}


	/**
	 * When loadFacilityGroups finds no groups, nothing else is created. essSession must be set
	 * before any message is created or unpacked, so it comes first.
	 */
	@Override public void initialize(XMLData configurationData) {
		if (loadFacilityGroups(configurationData)) {
			essSession = (GlobalSystem.getDefaultTopicSession() instanceof ESSession);
			// The result is ignored; a failed connect is logged and leaves rmiExporter null.
			startRmiExport();
			try {
				// The listener registers itself on its subscriber in the constructor, so no
				// reference needs to be kept here.
				new AppAdminListener();
			} catch (JMSException ex) {
				GlobalSystem.getLogFacility().error().write(simpleName, ex);
			}
			// May end up null when creation fails; publishEvent then skips every notification.
			notificationPublisher = createPublisher2(NOTIFICATION_TOPIC_NAME, null);
		}
	}


	/**
	 * Returns a copy of the record names held by the facility's group. Returns null when the
	 * facility belongs to no group or when deinit dropped the group's set because no facility was
	 * left available.
	 */
	String[] getSubscribedNames(String aFacilityName) {
		String[] result = null;
		FacilityGroup group = groupsByFacility.get(aFacilityName);
		if (group != null) {
			ConcurrentHashMap<String, Object> map = subscriptionsByGroup.get(group);
			if (map != null) {
				result = map.keySet().toArray(new String[map.size()]);
			}
		}
		if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
			GlobalSystem.getLogFacility().debug().write(simpleName, "Sent snapshot of " + ((result == null) ? "null" : Arrays.toString(result)) + " records to facility '" + aFacilityName + "'.");
		}
		return result;
	}


	/**
	 * Accepts either a facility name or a group name, trying the facility lookup first. Returns ""
	 * when nothing matches or when no facility of the group has registered yet, since groupInfos
	 * is filled lazily.
	 */
	String getCurrentServerName(String aFacilityName) {
		String result = "";
		FacilityGroup group = groupsByFacility.get(aFacilityName);
		if (group == null) {
			group = groupsByName.get(aFacilityName);
		}
		if (group != null) {
			RDFacilityGroupInfo groupInfo = groupInfos.get(group.groupName_);
			if (groupInfo != null) {
				result = groupInfo.getActiveServerName();
			}
		}
		return result;
	}


	/**
	 * Each key may be a facility name or a group name, as in the single-entry overload.
	 */
	void setCurrentServerName(Map<String, String> facilityVsServer) {
		for (Map.Entry<String, String> entry : facilityVsServer.entrySet()) {
			setCurrentServerName(entry.getKey(), entry.getValue());
		}
	}

	
	/**
	 * A null publisher is skipped. JMS failures are logged only when aPrintError is set and are
	 * never reported to the caller; replication sends pass false.
	 */
	private void publishEvent(TopicPublisher aPublisher, Serializable anEvent, boolean aPrintError) {
		if (aPublisher != null) {
			try {
				aPublisher.publish(createMessage(anEvent));
			} catch (JMSException ex) {
				if (aPrintError) {
					GlobalSystem.getLogFacility().error().write(simpleName, ex);
				}
			}
		}
	}


	/**
	 * Rejects a null or empty facility name and a null server name, but accepts an empty server
	 * name, which callers pass when no facility is left available. The switch is recorded in the
	 * group info and always announced on the notification topic. It goes to the facilities' admin
	 * topics only when some registered facility of the group runs on the new server.
	 */
	void setCurrentServerName(String aFacilityName, String aServerName) {
		if (aFacilityName != null && !aFacilityName.isEmpty() && aServerName != null) {
			GlobalSystem.getLogFacility().debug().write(simpleName, 
				"Switching facility group '" + aFacilityName + "' to server '" + aServerName + "'."
			);
			// Collected only for the debug message at the end.
			List<String> upedFacilities = new ArrayList<String>(facilityInfos.size());
			FacilityGroup group = groupsByFacility.get(aFacilityName);
			// Callers such as registerFacility and the admin listener pass the group name, so the
			// group-name lookup is needed.
			if (group == null) {
				group = groupsByName.get(aFacilityName);
			}
			if (group != null) {
				RDFacilityGroupInfo groupInfo = groupInfos.get(group.groupName_);
				if (groupInfo != null) {
					groupInfo.selectServer(aServerName);
				}
				RDServerSwitchEvent event = new RDServerSwitchEvent(aFacilityName, aServerName);
				publishEvent(notificationPublisher, event, true);
				
				// Example: group {A, B}, A on "Main", B on "Reserve". Switching to "Reserve" finds
				// B, so A and B each get the event if available. Switching to "" finds no match
				// because registerFacility never stores an empty server name, so only the
				// notification topic hears it.
				boolean upedFacilityFound = false;
				for (String facilityName : group.getFacilityNames()) {
					FacilityInfo facility = facilityInfos.get(facilityName);
					if (facility != null && facility.serverName_.equals(aServerName)) {
						upedFacilityFound = true;
						break;
					}
				}

				if (upedFacilityFound) {
					for (String facilityName : group.getFacilityNames()) {
						FacilityInfo facility = facilityInfos.get(facilityName);
						if (facility != null) {
							// The counter goes up before isAvailable_ is read. deinit clears the
							// flag first and then waits for the counter to reach zero before
							// closing publishers, so a publisher is not closed in the middle of
							// this publish.
							facility.usesCount_.incrementAndGet();
							if (facility.isAvailable_) {
								publishEvent(facility.adminPublisher_, event, true);
								upedFacilities.add(facility.facilityName_);
							}
							facility.usesCount_.decrementAndGet();
						}
					}
				}
			}
			GlobalSystem.getLogFacility().debug().write(simpleName, 2,
				"New server event '" + aServerName + "' is sent to admin topics for facilities " + upedFacilities + " in group '" + ((group == null) ? "null" : group.groupName_) + "'.");
		} else {
			GlobalSystem.getLogFacility().debug().write(simpleName, "Incorrect server switch request for facility group '" + aFacilityName + "' to server '" + aServerName + "'.");
		}
	}


	/**
	 * Live map, not a copy: callers see later changes made by this service.
	 */
	Map<String, RDFacilityGroupInfo> getStateSnapshot() {
		return groupInfos;
	}


	/**
	 * Counts the group's available facilities whose own subscribed set holds the record. With
	 * aDoUnsubscribe, the asking facility is skipped and its own entry is removed instead; without
	 * it, the asking facility is counted too. Example: group {A, B, C}, A and C hold "X", A
	 * unsubscribes: A's entry goes, C is counted, the result is 1 and nothing more happens. If
	 * only A held it, the result is 0 and A's listener gets onNameRemoved.
	 */
	int getOriginalSubscribersCount(String aFacilityName, String aRecordName, boolean aDoUnsubscribe) {
		int result = 0;
		FacilityGroup group = groupsByFacility.get(aFacilityName);
		boolean facilitySubscriptionRemoved = false;
		if (group != null) {
			for (String facilityName : group.getFacilityNames()) {
				FacilityInfo facility = facilityInfos.get(facilityName);
				if (facility != null) {
					facility.usesCount_.incrementAndGet();
					if (facility.isAvailable_) {
						if (aDoUnsubscribe && aFacilityName.equals(facilityName)) {
							facilitySubscriptionRemoved = (facility.subscribedNames_.remove(aRecordName) != null);
						} else if (facility.subscribedNames_.containsKey(aRecordName)) {
							++result;
						}
					}
					facility.usesCount_.decrementAndGet();
				}
			}
		}
		// onNameRemoved leads back through handleEvent to this method with aDoUnsubscribe set.
		// That second pass finds nothing left to remove, so it does not recurse again, and it
		// drops the name from the group set and replicates the removal once.
		if (facilitySubscriptionRemoved && result == 0) {
			// Был последний оригинальный клиент
			FacilityInfo facility = facilityInfos.get(aFacilityName);
			if (facility != null) {
				facility.usesCount_.incrementAndGet();
				if (facility.isAvailable_) {
					facility.subscriptionListener_.onNameRemoved(aRecordName);
				}
				facility.usesCount_.decrementAndGet();
			}
		}
		return result;
	}


	/**
	 * Checks configured group names only, not whether any facility of the group is running.
	 */
	public boolean isFacilityGroupRegistered(String aGroup) {
		return groupsByName.containsKey(aGroup);
	}


	/**
	 * Checks configured facility names only; a facility can be registered here while no process
	 * for it is up.
	 */
	public boolean isFacilityRegistered(String aFacilityName) {
		return groupsByFacility.containsKey(aFacilityName);
	}


	/**
	 * Also removes the record from the caller's own subscribed set as a side effect.
	 */
	boolean tryToUnsubscribe(String aFacilityName, String aRecordName) {
		// Пытаемся отписаться от записи, проверяя,
		// не подписан ли кто-то еще на эту запись в других сервисах.
		return (getOriginalSubscribersCount(aFacilityName, aRecordName, true) == 0);
	}

	
	/**
	 * Does nothing for unknown or unavailable facilities. Otherwise the request is handled like an
	 * add: the record joins the group set and the facility's own set, and it is replicated only if
	 * the group did not already hold it.
	 */
	void tryToSubscribe(String aFacilityName, String aRecordName) {
		FacilityInfo facility = facilityInfos.get(aFacilityName);
		if (facility != null) {
			facility.usesCount_.incrementAndGet();
			if (facility.isAvailable_) {
				FacilityEventListener listener = facility.subscriptionListener_;
				if (listener != null) {
					listener.onNameRequested(aRecordName);
				}
			}
			facility.usesCount_.decrementAndGet();
		}
	}
	

	/**
	 * Parses handles of the form "...RDF.<facility>::<server>::<process>". Example: "n1
	 * RDF.quotes::Main::p7" yields facility "quotes", server "Main" and stripped handle "p7".
	 * Handles without "RDF." are ignored, and the server part must be non-empty and not the
	 * internal prefix. Two "::" separators must follow the prefix, or substring throws.
	 */
	void registerFacility(String processHandle) {
		int index = processHandle.indexOf("RDF.");
		if (index >= 0) {
			int index2 = processHandle.indexOf("::", index);
			String facilityName = processHandle.substring(index + "RDF.".length(), index2);
			int index3 = processHandle.indexOf("::", index2 + "::".length());
			String servername = processHandle.substring(index2 + "::".length(), index3);
			String processHandleStripped = processHandle.substring(index3 + "::".length());
			if (!"INTERNAL_RDF".equals(servername) && !servername.isEmpty()) {
				// putIfAbsent lets only the first registration of a facility name win; a repeated
				// ready event for the same name keeps the existing entry.
				FacilityInfo facilityInfo = facilityInfos.putIfAbsent(facilityName, new FacilityInfo(facilityName, servername, processHandleStripped, createReplicationPublisher(facilityName), createAdminPublisher(facilityName), new FacilityEventListener(facilityName)));
				if (facilityInfo == null) {
					// New facility
					ConcurrentHashMap<String, Object> facilities = facilitiesByProcess.get(processHandleStripped);
					// Get, then putIfAbsent: if another thread inserted a set in between, its set
					// is used, so both facilities land in one map.
					if (facilities == null) {
						facilities = new ConcurrentHashMap<String, Object>(4);
						ConcurrentHashMap<String, Object> previous = facilitiesByProcess.putIfAbsent(processHandleStripped, facilities);
						if (previous != null) {
							facilities = previous;
						}
					}
					facilities.put(facilityName, SUBSCRIBED_MARKER);
					FacilityGroup group = groupsByFacility.get(facilityName);
					if (group != null) {
						RDFacilityGroupInfo groupInfo = groupInfos.get(group.groupName_);
						// Same race-safe lazy creation, with the group's configured default server
						// as the starting active server.
						if (groupInfo == null) {
							groupInfo = new RDFacilityGroupInfo(group.groupName_, group.defaultServerName_);
							RDFacilityGroupInfo groupInfoPrevoius = groupInfos.putIfAbsent(group.groupName_, groupInfo);
							if (groupInfoPrevoius != null) {
								groupInfo = groupInfoPrevoius;
							}
						}
						// Captured before this facility is added to the group info, to decide
						// whether a switch is needed.
						RDFacilityInfo currentServerFacility = groupInfo.getFacilityForServer(groupInfo.getActiveServerName());
						// Switching is considered only when the active server already has a
						// facility record that is marked unavailable; with no record for the
						// active server, no switch happens.
						boolean wasUnavailable = (currentServerFacility != null && !currentServerFacility.isAvailable_);
						boolean isCurrentServerFacility = false;
						// Locks the same map as validateFacilityInfo, so the lookup and insert
						// cannot interleave with its availability update. An existing record from
						// an earlier registration is kept as it is.
						synchronized (groupInfo.getFacilityInfos()) {
							RDFacilityInfo facilityInfoGS = groupInfo.getFacilityInfos().get(facilityName);
							// True when the returning facility is the active server's own one;
							// otherwise this facility replaces an unavailable one on another
							// server.
							isCurrentServerFacility = (facilityInfoGS == currentServerFacility);
							if (facilityInfoGS == null) {
								facilityInfoGS = new RDFacilityInfo(facilityName, groupInfo.getName(), servername, processHandleStripped, true);
								groupInfo.getFacilityInfos().put(facilityName, facilityInfoGS);
							}
						}
						if (wasUnavailable) {
							GlobalSystem.getLogFacility().debug().write(simpleName, 2, isCurrentServerFacility ? ("Facility '" + currentServerFacility.facilityName_ + "' for current server '" + currentServerFacility.serverName_ + "' becomes available in process '" + currentServerFacility.processName_ + "'.")
										           : ("Facility '" + currentServerFacility.facilityName_ + "' for current server '" + currentServerFacility.serverName_ + "' is unavailable, switching to facility '" + facilityName + "' for server '" + servername + "'."));
							// Example: the active server is "Main" and its facility is marked
							// unavailable. When "quotesR" registers on "Reserve", the group
							// switches to "Reserve". If the returning facility is Main's own, the
							// same server is re-announced.
							setCurrentServerName(groupInfo.getName(), servername);
						}
					}
					if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
						GlobalSystem.getLogFacility().debug().write(simpleName, "Facility '" + facilityName
							+ "' on server '" + servername + "' in process '" + processHandleStripped
							+ "' belonging to group '" + ((group == null) ? "null" : group.groupName_)
							+ "' is up.");
					}
				} else if (!processHandleStripped.equals(facilityInfo.processHandle_)) {
					// The first process's registration is kept; the second one is only logged.
					GlobalSystem.getLogFacility().error().write(simpleName, "Duplicated facility '" + facilityName + "' was registered for processes '" + processHandleStripped + "' and '" + facilityInfo.processHandle_ + "'.");
				}
			}
		}
	}


	/**
	 * Returns null when the facility's configuration attributes are valid, otherwise the joined
	 * reasons. As side effects it records the topic suffix on the facility, sets the group-info
	 * availability flag to the outcome and publishes an RDFacilityInfoEvent. Example: "quotes" and
	 * "quotesR" share a group, "quotesR" has suffix "A" and "quotes" is validated with "A": a
	 * uniqueness reason is returned and "quotes" is marked unavailable.
	 */
	String validateFacilityInfo(Configurator<String, String> configurationAttributes) {
		StringBuilder reason = new StringBuilder();
		// Check if facility is registered in Backup support service
		boolean facilityFound = false;
		String facilityName = configurationAttributes.getPropertyStringValue("facilityName", null);
		String groupName = null;
		if (facilityName == null || facilityName.isEmpty()) {
			reason.append("Facility name must be set in '").append("facilityName").append("' parameter. ");
		} else {
			FacilityGroup group = groupsByFacility.get(facilityName);
			if (group == null) {
				reason.append("Facility '").append(facilityName).append("' is not registered in Backup support service. ");
			} else {
				groupName = group.groupName_;
				String suffix = configurationAttributes.getPropertyStringValue("topicNameSuffix", null);
				if (suffix == null) {
					reason.append("Topic name suffix must be set in '").append("topicNameSuffix").append("' parameter. ");
				} else {
					// Only registered facilities are compared, and the checked facility's suffix
					// is stored even when a clash makes it invalid.
					for (String facilityNameFromGroup : group.getFacilityNames()) {
						FacilityInfo info = facilityInfos.get(facilityNameFromGroup);
						if (info != null) {
							if (facilityNameFromGroup.equals(facilityName)) {
								facilityFound = true;
								info.topicNameSuffix_ = suffix;
							} else if (suffix.equals(info.topicNameSuffix_)) {
								reason.append("Topic name suffix '").append(suffix).append("' must be unique between '").append(facilityName).append("' and '").append(facilityNameFromGroup).append("' facilities. ");
							}
						}
					}
					// An unregistered facility only causes a warning; validation can still
					// succeed.
					if (!facilityFound) {
						GlobalSystem.getLogFacility().warning().write(simpleName, "Could not find facility '" + facilityName + "' in group '" + group.groupName_ + "'.");
					}
				}
			}
		}
		boolean isValid = (reason.length() == 0);
		// groupName stays null when the name is missing or not configured, and then no
		// availability update or event happens.
		if (groupName != null) {
			RDFacilityInfoEvent event = null;
			RDFacilityGroupInfo groupInfo = groupInfos.get(groupName);
			if (groupInfo != null) {
				synchronized (groupInfo.getFacilityInfos()) {
					RDFacilityInfo info = groupInfo.getFacilityInfos().get(facilityName);
					if (info != null) {
						info.isAvailable_ = isValid;
						event = new RDFacilityInfoEvent(info);
					}
				}
			}
			// Published outside the lock so the JMS call does not hold the group's facility map.
			if (event != null) {
				publishEvent(notificationPublisher, event, true);
			}
		}
		return isValid ? null : reason.toString();
	}


	/**
	 * Synchronized so concurrent callers build one exporter. An existing exporter is reused, and
	 * on connect failure it is dropped so the next call rebuilds it. Returns whether the connect
	 * succeeded.
	 */
	private synchronized boolean startRmiExport() {
		if (rmiExporter == null) {
			supportImpl = new RDBackupSupportImpl(this);
			rmiExporter = new RMIServiceExporter(supportImpl, IRDBackupSupport.class, "rdBackupRmi");
		}
		boolean result = false;
		try {
			rmiExporter.connect();
			result = true;
		} catch (CannotConnectException ex) {
			GlobalSystem.getLogFacility().error().write(simpleName + ": Could not initialize RMI support for market data backup: ", ex);
			rmiExporter = null;
		}
		return result;
	}


	/**
	 * Returns true once at least one FacilityGroup element exists, even if each was rejected for
	 * an empty facility list. The group name defaults to the first facility, and the default
	 * server falls back to the root primaryServerName, then "Primary". A facility listed twice is
	 * remapped to the later group, and a repeated group name replaces the earlier group; both
	 * cases are logged.
	 */
	private boolean loadFacilityGroups(XMLData configurationData) {
		boolean result = false;
		XMLData facilityGroupsData = configurationData.getDocumentPart(FACILITY_GROUPS_TAG, false);
		if (facilityGroupsData != null) {
			ISizedIterator iter = facilityGroupsData.getDocumentPartsByTagName(FACILITY_GROUP_TAG, false);
			if (iter == null || !iter.hasNext()) {
				GlobalSystem.getLogFacility().warning().write(simpleName, "Absent facility groups '" + FACILITY_GROUP_TAG + "' in RDBackupService configuration. RDBackupService will not be available.");
			} else {
				while (iter.hasNext()) {
					XMLData dataGroup = (XMLData) iter.next();
					String groupName = dataGroup.getAttributeStringValue(GROUP_NAME_ATTRIBUTE, null);
					String defaultSN = dataGroup.getAttributeStringValue(DEFAULT_SERVER_NAME_ATTRIBUTE, null);
					if (defaultSN == null) {
						defaultSN = configurationData.getAttributeStringValue(PRIMARY_SERVER_NAME_ATTRIBUTE, "Primary");
						GlobalSystem.getLogFacility().warning().write(simpleName,
							"Default server name for facility group was not set in \"" + DEFAULT_SERVER_NAME_ATTRIBUTE + "\", using name '" + defaultSN + "' in RDBackupService configuration.");
					}
					String[] facilities = dataGroup.getAttributeArrayValue(FACILITY_LIST_ATTRIBUTE, true);
					if (facilities != null && facilities.length > 0) {
						FacilityGroup strings = new FacilityGroup(facilities);
						for (String facility : facilities) {
							// Taken from the first facility only, because after that groupName is
							// no longer null.
							if (groupName == null) {
								groupName = facility;
								GlobalSystem.getLogFacility().warning().write(simpleName,
									"Facility group name was not set in \"" + GROUP_NAME_ATTRIBUTE + "\", using first facility name '" + facility + "' in RDBackupService configuration.");
							}
							if (groupsByFacility.put(facility, strings) != null) {
								GlobalSystem.getLogFacility().error().write(simpleName, "Duplicated facility name '" + facility + "' in RDBackupService configuration.");
							}
						}
						strings.groupName_ = groupName;
						strings.defaultServerName_ = defaultSN;
						// Pre-creates the group's shared record set; handleEvent recreates it if
						// deinit later removes it.
						subscriptionsByGroup.put(strings, new ConcurrentHashMap<String, Object>(128));
						if (groupsByName.put(strings.groupName_, strings) != null) {
							GlobalSystem.getLogFacility().error().write(simpleName, "Duplicated group name '" + strings.groupName_ + "' in RDBackupService configuration.");
						}
					} else {
						GlobalSystem.getLogFacility().error().write(simpleName, "Absent facility names list in attribute '" + FACILITY_LIST_ATTRIBUTE + "' in RDBackupService configuration.");
					}
				}
				result = true;
			}
		} else {
			GlobalSystem.getLogFacility().warning().write(simpleName, "Absent facility groups list '" + FACILITY_GROUPS_TAG + "' in RDBackupService configuration. RDBackupService will not be available.");
		}
		return result;
	}


	/**
	 * Builds the same admin topic name as createAdminPublisher, so a facility's listener hears
	 * what is published to that facility. Returns null on failure.
	 */
	private TopicSubscriber createAdminSubscriber(String facilityName) {
		TopicSubscriber result = null;
		try {
			String adminTopicName = facilityName + "::event::admin";
			Topic topic = GlobalSystem.getDefaultTopicSession().createTopic(adminTopicName);
			result = GlobalSystem.getDefaultTopicSession().createSubscriber(topic);
		} catch (JMSException ex) {
			GlobalSystem.getLogFacility().error().write(simpleName, ex);
		}
		return result;
	}


	private TopicPublisher createReplicationPublisher(String facilityName) {
		return createPublisher2(facilityName, REPLICATION_TOPIC_SUFFIX);
	}


	private TopicPublisher createAdminPublisher(String facilityName) {
		return createPublisher2(facilityName, ADMIN_TOPIC_SUFFIX);
	}


	/**
	 * A null suffix uses the name unchanged, as for the notification topic. Returns null on
	 * failure, which publishEvent treats as "do not publish".
	 */
	private TopicPublisher createPublisher2(String publisherName, String topicSuffix) {
		TopicPublisher result = null;
		try {
			String publishTopicName = (topicSuffix == null) ? publisherName : (publisherName + topicSuffix);
			Topic topic = GlobalSystem.getDefaultTopicSession().createTopic(publishTopicName);
			result = GlobalSystem.getDefaultTopicSession().createPublisher(topic);
		} catch (JMSException ex) {
			GlobalSystem.getLogFacility().error().write(simpleName, ex);
		}
		return result;
	}

/**
 * In ESSession mode the event must itself be a Message or the cast throws ClassCastException;
 * otherwise it is wrapped in an ObjectMessage. Returns null when wrapping fails.
 */
private Message createMessage(Serializable aMessage) {
	Message result = null;
	if (essSession) {
		result = (Message) aMessage;
	} else {
		try {
			result = GlobalSystem.getDefaultTopicSession().createObjectMessage(aMessage);
		} catch (JMSException ex) {
			GlobalSystem.getLogFacility().error().write(simpleName, ex);
		}
	}
	return result;
}

/**
 * Reverses createMessage, taking the session kind as an argument. Returns null when getObject
 * fails; in non-ESS mode a message that is not an ObjectMessage makes the cast throw.
 */
public static Object unpackMessage(Message aMessage, boolean anEssSession) {
	Object result = null;
	if (anEssSession) {
		result = aMessage;
	} else {
		try {
			result = ((ObjectMessage) aMessage).getObject();
		} catch (JMSException ex) {
			GlobalSystem.getLogFacility().error().write(ex);
		}
	}
	return result;
}

private Object unpack(Message aMessage) {
	return unpackMessage(aMessage, essSession);
}


	/**
	 * Has no equals or hashCode override, so subscriptionsByGroup is keyed by instance identity.
	 * loadFacilityGroups fills groupName_ and defaultServerName_ after construction.
	 */
	private final static class FacilityGroup {
		public String groupName_;
		public String defaultServerName_;
		private String[] facilityNames;
		private ArrayList<String> facilityNameList = new ArrayList<String>(4);

		public FacilityGroup(String[] facilityNames) {
			// Copies the names into a new list and array, so later changes to the caller's array
			// do not reach the group.
			facilityNameList = new ArrayList<String>(Arrays.asList(facilityNames));
			this.facilityNames = facilityNameList.toArray(new String[facilityNameList.size()]);
		}

		/**
		 * Returns the internal array; callers here only iterate over it.
		 */
		public String[] getFacilityNames() {
			return facilityNames;
		}

		@Override public String toString() {
			StringBuilder result = new StringBuilder(200 + facilityNames.length * 20);
			result.append("Facility group '").append(groupName_).append("', facilities count=").append(facilityNames.length).append(", facility names=").append(Arrays.toString(facilityNames));
			return result.toString();
		}
	}

	
	/**
	 * Ready events register a facility. Unavailable or unregistered events tear down either one
	 * facility, when the handle names one, or every facility of a process, when the handle is a
	 * bare process handle.
	 */
	protected final class AppAdminListener implements MessageListener {

		private TopicSubscriber subscriber;

		protected AppAdminListener() throws JMSException {
			String topicName = AppAdminJMSUtil.getAppAdminDestination();
			Topic appAdminTopic = GlobalSystem.getDefaultTopicSession().createTopic(topicName);
			subscriber = GlobalSystem.getDefaultTopicSession().createSubscriber(appAdminTopic);
			subscriber.setMessageListener(this);
		}

		@Override
		public void onMessage(Message message) {
			try {
				Object object;
				// Same unpacking as unpackMessage, but a JMSException reaches the outer catch and
				// is logged there.
				if (essSession) {
					object = message;
				} else {
					object = ((ObjectMessage) message).getObject();
				}

				if (object instanceof ComponentIsReadyEvent) {
					String handle = ((ComponentIsReadyEvent) object).getHandle();
					registerFacility(handle);
				} else if (object instanceof ComponentIsUnavailableEvent || object instanceof ComponentUnregisteredEvent) {
					// Both event types are read through their common ComponentOperatorEvent type
					// for the handle.
					String handle = ((ComponentOperatorEvent) object).getHandle();
					// Parses the handle as registerFacility does, skipping the server part.
					// Removing from facilityInfos first keeps new lookups from finding the
					// facility while deinit waits for current users.
					int index = handle.indexOf("RDF.");
					if (index >= 0) {
						int index2 = handle.indexOf("::", index);
						String facilityName = handle.substring(index + "RDF.".length(), index2);
						int index3 = handle.indexOf("::", index2 + "::".length());
						String processHandleStripped = handle.substring(index3 + "::".length());
						FacilityInfo info = facilityInfos.remove(facilityName);
						if (info != null) {
							info.deinit();
						}
						ConcurrentHashMap<String, Object> facilities = facilitiesByProcess.get(processHandleStripped);
						// With a known process set, the group's active server moves to any
						// available facility's server, or to "" when none is left. This happens
						// even if the removed facility was not on the active server.
						if (facilities != null) {
							facilities.remove(facilityName);
							FacilityGroup group = groupsByFacility.get(facilityName);
							if (group != null) {
								RDFacilityGroupInfo groupInfo = groupInfos.get(group.groupName_);
								if (groupInfo != null) {
									RDFacilityInfo facilityInfo = groupInfo.getAnyAvailableFacility();
									String newServerName = (facilityInfo == null) ? "" : facilityInfo.serverName_;
									setCurrentServerName(groupInfo.getName(), newServerName);
								}
							}
						}
					} else {
						// One of applications went down
						ConcurrentHashMap<String, Object> facilities = facilitiesByProcess.remove(handle);
						// Keys are facility names despite the variable name. Only facilities whose
						// deinit returned true, meaning they were available on their group's
						// active server, lead to a switch.
						Map<String, String> groupVsServerName = new HashMap<String, String>(16);
						if (facilities != null) {
							for (String facilityName : facilities.keySet()) {
								FacilityInfo info = facilityInfos.remove(facilityName);
								if (info != null && info.deinit()) {
									groupVsServerName.put(facilityName, null);
								}
							}
							for (Map.Entry<String, String> entry : groupVsServerName.entrySet()) {
								FacilityGroup group = groupsByFacility.get(entry.getKey());
								if (group != null) {
									RDFacilityGroupInfo groupInfo = groupInfos.get(group.groupName_);
									if (groupInfo != null) {
										RDFacilityInfo facilityInfo = groupInfo.getAnyAvailableFacility();
										String newServerName = (facilityInfo == null) ? "" : facilityInfo.serverName_;
										// The chosen server is stored only for the debug message
										// below.
										entry.setValue(newServerName);
										setCurrentServerName(groupInfo.getName(), newServerName);
									}
								}
							}
							if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
								GlobalSystem.getLogFacility().debug().write(simpleName, "Process '" + handle + "' is down, switching turned off facilities " + facilities.keySet() + " to other servers: " + groupVsServerName + ".");
							}
						}
					}
				}
			} catch (JMSException exc) {
				GlobalSystem.getLogFacility().error().write(simpleName, exc);
			}
		}
	}


	/**
	 * One listener per registered facility, attached to that facility's admin topic for
	 * RDSubscriptionEvent messages. tryToSubscribe and getOriginalSubscribersCount also call it
	 * directly.
	 */
	protected final class FacilityEventListener implements MessageListener {

		private String facilityName;
		private TopicSubscriber subscriber;

		protected FacilityEventListener(String aFacilityName) {
			facilityName = aFacilityName;
			subscriber = createAdminSubscriber(facilityName);
			if (subscriber != null) {
				try {
					subscriber.setMessageListener(this);
				} catch (JMSException ex) {
					GlobalSystem.getLogFacility().error().write(simpleName, ex);
					// Closing here leaves subscriber null, so later closeSubscriber calls do
					// nothing.
					closeSubscriber();
				}
			}
		}

		/**
		 * Safe to call repeatedly, since the field is null after the first call, and close errors
		 * are ignored.
		 */
		private void closeSubscriber() {
			if (subscriber != null) {
				try {
					subscriber.close();
				} catch (JMSException exc) {
					// Do nothing
				}
				subscriber = null;
			}
		}

		public void onNameAdded(String aRecordName) {
			handleEvent(aRecordName, RDSubscriptionEvent.NAME_ADDED);
		}

		
		/**
		 * Mapped to the same action as onNameAdded, so the "request" label in handleEvent's log is
		 * not produced by these methods.
		 */
		public void onNameRequested(String aRecordName) {
			handleEvent(aRecordName, RDSubscriptionEvent.NAME_ADDED);
		}

		
		public void onNameRemoved(String aRecordName) {
			handleEvent(aRecordName, RDSubscriptionEvent.NAME_REMOVED);
		}

		
		// anAction: 0 - add, 1 - remove
		private void handleEvent(String aRecordName, int anAction) {
			FacilityGroup group = groupsByFacility.get(facilityName);
			RDReplicationEvent event = null;
			if (group == null) {
				GlobalSystem.getLogFacility().warning().write(simpleName, "Received event for unexpected facility '" + facilityName + "' and record '" + aRecordName + "'.");
				closeSubscriber();
			} else {
				ConcurrentHashMap<String, Object> subscribedNames = subscriptionsByGroup.get(group);
				// Recreates the set that deinit removes when no facility in the group was left
				// available.
				if (subscribedNames == null) {
					subscribedNames = new ConcurrentHashMap<String, Object>(128);
					ConcurrentHashMap<String, Object> previous = subscriptionsByGroup.putIfAbsent(group, subscribedNames);
					if (previous != null) {
						subscribedNames = previous;
					}
				}
				FacilityInfo facilityInfo = facilityInfos.get(facilityName);
				if (facilityInfo != null) {
					facilityInfo.usesCount_.incrementAndGet();
				}
				if (facilityInfo == null || facilityInfo.isAvailable_) {
					if (anAction == RDSubscriptionEvent.NAME_ADDED) {
						// Example: A adds "X" first, so the group gains "X" and B and C are told.
						// When B adds "X" later, putIfAbsent finds it and no event is sent, but
						// B's own set records it, so a later removal by A keeps "X" in the group.
						if (subscribedNames.putIfAbsent(aRecordName, SUBSCRIBED_MARKER) == null) {
							event = new RDReplicationEvent(new RDSubscriptionEvent(aRecordName, anAction));
						}
						if (facilityInfo != null) {
							facilityInfo.subscribedNames_.put(aRecordName, SUBSCRIBED_MARKER);
						}
					} else if (anAction == RDSubscriptionEvent.NAME_REMOVED) {
						if (tryToUnsubscribe(facilityName, aRecordName)) {
							if (subscribedNames.remove(aRecordName) != null) {
								event = new RDReplicationEvent(new RDSubscriptionEvent(aRecordName, anAction));
							}
						}
					}
				}
				if (facilityInfo != null) {
					facilityInfo.usesCount_.decrementAndGet();
				}
				if (event != null) {
					int receivers = 0;
					StringBuilder receiverNames = null;
					if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
						receiverNames = new StringBuilder(100);
					}
					for (String facilityNameFromGroup : group.getFacilityNames()) {
						// The originating facility is skipped so it does not receive its own
						// change back.
						if (!facilityName.equals(facilityNameFromGroup)) {
							FacilityInfo info = facilityInfos.get(facilityNameFromGroup);
							if (info != null) {
								info.usesCount_.incrementAndGet();
								if (info.isAvailable_ && info.replicationPublisher_ != null) {
									// Replication failures are not logged (aPrintError is false),
									// and each receiver is guarded by its use counter like other
									// sends.
									publishEvent(info.replicationPublisher_, event, false);
									if (receiverNames != null) {
										++receivers;
										if (receivers > 1) {
											receiverNames.append(", ");
										}
										receiverNames.append(info.facilityName_);
									}
								}
								info.usesCount_.decrementAndGet();
							}
						}
					}
					if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
						GlobalSystem.getLogFacility().debug().write(simpleName,
							"Propagating '" + ((anAction == RDSubscriptionEvent.NAME_ADDED) ? "add" : ((anAction == RDSubscriptionEvent.NAME_REMOVED) ? "remove" : "request")) + "' event for record '" + aRecordName + "' from facility '" + facilityName + "' to " + receivers + " facilities " + receiverNames.toString());
					}
				}
			}
		}

		@Override
		public void onMessage(Message message) {
			// Messages that do not unpack to an RDSubscriptionEvent are ignored.
			Object event = unpack(message);
			if (event instanceof RDSubscriptionEvent) {
				RDSubscriptionEvent subscriptionEvent = (RDSubscriptionEvent) event;
				handleEvent(subscriptionEvent.getRecordName(), subscriptionEvent.getAction());
			}
		}
	}


	/**
	 * Runtime record for one registered facility. It is an inner class so deinit can reach the
	 * service's maps and notification publisher.
	 */
	private final class FacilityInfo {

		public String facilityName_;
		public String serverName_;
		public String processHandle_;
		public TopicPublisher replicationPublisher_;
		public TopicPublisher adminPublisher_;
		public FacilityEventListener subscriptionListener_;
		/**
		 * Records this facility itself asked for, as opposed to the group-wide union;
		 * getOriginalSubscribersCount reads it.
		 */
		public ConcurrentHashMap<String, Object> subscribedNames_ = new ConcurrentHashMap<String, Object>();
		/**
		 * Set true by the constructor and false only by deinit; readers check it after raising
		 * usesCount_.
		 */
		public volatile boolean isAvailable_;
		/**
		 * Number of threads currently using this facility's publishers or listener; deinit waits
		 * for it to reach zero.
		 */
		public AtomicInteger usesCount_;
		/**
		 * Null until validateFacilityInfo stores it; compared across the group for uniqueness.
		 */
		public volatile String topicNameSuffix_;

		public FacilityInfo(String aFacilityName, String aServerName, String aProcessHandle, 
			TopicPublisher aReplicationPublisher, TopicPublisher anAdminPublisher, FacilityEventListener aSubscriptionListener) {
			facilityName_ = aFacilityName;
			serverName_ = aServerName;
			processHandle_ = aProcessHandle;
			replicationPublisher_ = aReplicationPublisher;
			adminPublisher_ = anAdminPublisher;
			subscriptionListener_ = aSubscriptionListener;
			isAvailable_ = true;
			usesCount_ = new AtomicInteger(0);
		}

		@Override public String toString() {
			StringBuilder result = new StringBuilder(100 + subscribedNames_.size() * 10);
			result.append("Facility '").append(facilityName_).append("' on server '").append(serverName_).append("' in process '").append(processHandle_).append("', topic name suffix '").append(topicNameSuffix_).append("' [");
			boolean firstIdx = true;
			for (String name : subscribedNames_.keySet()) {
				if (firstIdx) {
					firstIdx = false;
				} else {
					result.append(", ");
				}
				result.append(name);
			}
			result.append("]");
			return result.toString();
		}

		/**
		 * Clears availability first so new users skip the facility. If no facility in
		 * facilityInfos for the group is still available, the group's record set is dropped. The
		 * group-info record is then marked unavailable and announced. Returns true only when this
		 * facility ran on the group's active server and was marked available there, which callers
		 * use to decide whether to switch servers.
		 */
		public boolean deinit() {
			boolean result = false;
			isAvailable_ = false;
			if (GlobalSystem.getLogFacility().debug().getOutputLevel() >= 2) {
				GlobalSystem.getLogFacility().debug().write(simpleName, toString() + " is no longer available.");
			}
			FacilityGroup group = groupsByFacility.get(facilityName_);
			if (group != null) {
				boolean anyOtherUp = false;
				for (String facilityNameFromGroup : group.getFacilityNames()) {
					// Callers remove this facility from facilityInfos before calling deinit, and
					// its own flag is already false, so it never counts itself.
					FacilityInfo info = facilityInfos.get(facilityNameFromGroup);
					if (info != null && info.isAvailable_) {
						anyOtherUp = true;
						break;
					}
				}
				if (!anyOtherUp) {
					subscriptionsByGroup.remove(group);
				}
				RDFacilityGroupInfo groupInfo = groupInfos.get(group.groupName_);
				if (groupInfo != null) {
					RDFacilityInfo facilityInfo = groupInfo.getFacility(facilityName_);
					if (facilityInfo != null) {
						if (serverName_.equals(groupInfo.getActiveServerName())) {
							result = facilityInfo.isAvailable_;
						}
						facilityInfo.isAvailable_ = false;
						RDFacilityInfoEvent event = new RDFacilityInfoEvent(facilityInfo);
						publishEvent(notificationPublisher, event, true);
					}
				}
			}
			// Polls every 10 ms and keeps waiting after an interrupt, blocking the calling
			// listener thread until in-flight publishes finish; only then are the publishers and
			// subscriber closed.
			while (usesCount_.get() > 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException exc) {
					// Do nothing
				}
			}
			subscriptionListener_.closeSubscriber();
			try {
				replicationPublisher_.close();
			} catch (JMSException exc) {
				// Do nothing
			}
			try {
				adminPublisher_.close();
			} catch (JMSException exc) {
				// Do nothing
			}
			subscriptionListener_.closeSubscriber();
			return result;
		}
	}
}
