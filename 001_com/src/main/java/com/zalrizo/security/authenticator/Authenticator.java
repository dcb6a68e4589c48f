/*
 * Authenticates logins and keeps the table of live sessions that every later decision reads. A
 * login is checked in order for client version, password, permission, deployment id, host quota
 * and duplicate users, and only then is it stored in sessionIds_. Sessions leave the table through
 * logout, the "unregister" console command, or a JMS event reporting that a component is
 * unavailable. The host quota combines configuration properties, the AppAdmin component list and
 * the stored sessions, and each login that passes it is recorded in loginCounter. The public
 * session methods synchronize on the instance, and the JMS listener takes the same lock.
 */
package com.zalrizo.security.authenticator;

import com.zalrizo.appadmin.AppAdmin;
import com.zalrizo.appadmin.ComponentOperatorData;
import com.zalrizo.appadmin.IAppAdmin;
import com.zalrizo.appadmin.esevent.AppAdminJMSUtil;
import com.zalrizo.appadmin.esevent.ComponentIsUnavailableEvent;
import com.zalrizo.appadmin.esevent.ComponentOperatorEvent;
import com.zalrizo.security.SecurityService;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.permissions.LoginPermission;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.Configurator;
import com.zalrizo.util.DualHashMap;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IHiddenCmdHandler;
import com.zalrizo.util.IInitializer;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.Version;
import com.zalrizo.util.map.CaseInsensitiveTreeMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Subclasses may change how session ids are built and what version a client must have, but the
 * login checks and quota rules stay here.
 */
public abstract class Authenticator implements IAuthenticator {
	protected final static String CFG_LOGININFO_STATE = "LoginInfo";
	protected final static String CFG_USER_NAME = "userName";
	protected final static String CFG_PROCESS_TYPE = "processType";
	protected final static String CFG_PROCESS_NAME = "processName";
	protected final static String CFG_PROCESS_HANDLE = "processHandle";
	protected final static String CFG_SECURITY_PROCESS_ID = "securityProcessId";
	protected final static String CFG_HOST_ID = "hostId";
	protected final static String CFG_INIT_START_TIME = "initStartTime";
	protected final static String CFG_LOGIN_TIME = "loginTime";
	
	/**
	 * Maps each session id to its LoginInfo and can look up in both directions. unregister removes
	 * entries by value and the disconnection listener looks up a key from its value, so both rely
	 * on LoginInfo.equals and hashCode.
	 */
	protected DualHashMap<String, LoginInfo> sessionIds_ = new DualHashMap<String, LoginInfo>();
	/**
	 * Starts as true, is replaced in the constructor by the SecuritySystem setting, and can then
	 * be toggled at run time with the "multilogin" console command.
	 */
	private boolean multiloginAllowed = true;
	
	/**
	 * Immutable record of one logged-in session. initStartTime is the value that links a session
	 * to an AppAdmin component through ComponentOperatorData.getInitializationStartTime.
	 */
	public static class LoginInfo {
		private final String processHandle;
		private final String processType;
		private final String processName;
		private final String userName;
		private final String securityProcessId;
		private final String hostId;
		private final long initStartTime;
		private final long loginTime;

		public LoginInfo(String userName, String processType, String processName, String processHandle, 
				String securityProcessId, String hostId, long initStartTime, long loginTime) {
			this.userName = userName;
			this.processType = processType;
			this.processName = processName;
			this.processHandle = processHandle;
			this.securityProcessId = securityProcessId;
			this.hostId = hostId;
			this.initStartTime = initStartTime;
			this.loginTime = loginTime;
		}
		
		/**
		 * Compares all eight fields, so two sessions with the same user and handle but different
		 * login times are different entries.
		 */
		@Override
		public boolean equals(Object o) {
			if (! (o instanceof LoginInfo)) {
				return false;
			}
			LoginInfo lInfo = (LoginInfo)o;
			return lInfo.userName.equals(this.userName)&&
					lInfo.processType.equals(this.processType)&&
					lInfo.processName.equals(this.processName)&&
					lInfo.processHandle.equals(this.processHandle)&&
					lInfo.securityProcessId.equals(this.securityProcessId)&&
					lInfo.hostId.equals(this.hostId)&&
					lInfo.initStartTime==this.initStartTime&&
					lInfo.loginTime==this.loginTime;
		}

		public String getUserName() {
			return userName;
		}

		public String getProcessType() {
			return processType;
		}

		public String getProcessName() {
			return processName;
		}
		
		public String getProcessHandle() {
			return processHandle;
		}

		public String getSecurityProcessId() {
			return securityProcessId;
		}

		public String getHostId() {
			return hostId;
		}

		public long getInitStartTime() {
			return initStartTime;
		}

		long getLoginTime() {
			return loginTime;
		}
		
		/**
		 * Builds an element named by CFG_LOGININFO_STATE, with one attribute per field named by
		 * the CFG_ constants.
		 */
		public XMLData toXMLData() {
			XMLData data = XMLData.valueOf("<" + CFG_LOGININFO_STATE + " />");
			data.setAttributeValue(CFG_USER_NAME, userName);
			data.setAttributeValue(CFG_PROCESS_TYPE, processType);
			data.setAttributeValue(CFG_PROCESS_NAME, processName);
			data.setAttributeValue(CFG_PROCESS_HANDLE, processHandle);
			data.setAttributeValue(CFG_SECURITY_PROCESS_ID, securityProcessId);
			data.setAttributeValue(CFG_HOST_ID, hostId);
			data.setAttributeValue(CFG_INIT_START_TIME, initStartTime);
			data.setAttributeValue(CFG_LOGIN_TIME, loginTime);
			return data;
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("[");
			sb.append(CFG_USER_NAME).append("=").append(userName).append("; ");
			sb.append(CFG_PROCESS_TYPE).append("=").append(processType).append("; ");
			sb.append(CFG_PROCESS_NAME).append("=").append(processName).append("; ");
			sb.append(CFG_PROCESS_HANDLE).append("=").append(processHandle).append("; ");
			sb.append(CFG_SECURITY_PROCESS_ID).append("=").append(securityProcessId).append("; ");
			sb.append(CFG_HOST_ID).append("=").append(hostId).append("; ");
			sb.append(CFG_INIT_START_TIME).append("=").append(initStartTime).append("; ");
			sb.append(CFG_LOGIN_TIME).append("=").append(loginTime);
			sb.append("]");
			return sb.toString();
		}
		
		/**
		 * Leaves out the two time fields. Objects that are equal still get equal hashes, and
		 * sessions that differ only in time fall into the same bucket.
		 */
		@Override
		public int hashCode() {
			return (userName+processType+processName+processHandle+hostId+securityProcessId).hashCode();
		}
	}
	
    /**
     * Java runs field initializers, including loginCounter declared below, before this body. The
     * listener registers itself with JMS, so no reference to it needs to be kept.
     */
    public Authenticator() {
    	new DisconnectionListener();
    	GlobalSystem.registerInitializer(new CmdInterpreterCommandsInstaller());
    	setMultiloginAllowed(SecuritySystem.getInstance().isMultiloginAllowed());
	}
    
    private final LoginCounter loginCounter = new LoginCounter();

    /**
     * The checks run from cheapest to costliest. checkHostLimit also records the login in
     * loginCounter when it passes, and the session is stored only after every check has succeeded.
     */
    @Override
    public synchronized UserTicket login(String userName, String password, String hostId, String processType, 
    		String processName, String processHandle, Version clientVersion, long initStartTime) throws SecurityLoginException {
    	if (!isVersionCompatible(processType, processName, clientVersion))
    		throw SecurityLoginException.createOldVersion(clientVersion);
    	
    	// The id is generated before the password check so that failed attempts are logged with a
    	// full LoginInfo too.
    	String securityProcessId = SecurityService.generateUniqueId();
    	String loginName = checkUser(userName, password);
    	if (loginName == null) {
    		GlobalSystem.getLogFacility().warning().write("Unsuccessful login " + new LoginInfo(userName, processType, processName, processHandle, 
        			securityProcessId, hostId, initStartTime, System.currentTimeMillis()));
    		
    		throw SecurityLoginException.createWrongUserOrPassword(userName);
    	}
    	
    	// Continue with the user name as stored in the user properties
    	userName = loginName;
    	
    	LoginInfo info = new LoginInfo(userName, processType, processName, processHandle, securityProcessId, hostId, 
    			initStartTime, System.currentTimeMillis());
    	
    	// The session id is built from the canonical user name returned by checkUser, not from the
    	// name the client typed.
    	UserTicket userTicket = new UserTicket(
    			createSessionId(userName, processType, processName, securityProcessId),
    			userName, hostId, processType, processName, processHandle);

    	// The permission check needs a ticket, so one is built here even though the login may
    	// still be rejected.
    	if(! SecurityService.checkPermission(userTicket, processType, "login", LoginPermission.createParameters(userTicket)))
       		throw SecurityLoginException.createNoAccessInApplication(userName, processType);
    	
		if (!isDeploymentIdValid())
			throw SecurityLoginException.createInvalidDeploymentId();
    	
    	if (!checkHostLimit(info))
    		throw SecurityLoginException.createExceedHostLicence();

    	if (!isLoginAllowedForUser(userName, processType)) {
    		throw SecurityLoginException.createMultiloginIsNotAllowed(userName, processType);
    	}
 		
		// The quota counts in checkHostLimit read only sessions that were already stored, so the
		// login being checked is not among them.
		storeSessionId(userTicket.getSessionId(), info); 
		
	    return userTicket;
    }

	/**
	 * Passes when "filedb_path" is absent, null or empty. Otherwise its string value must equal
	 * the current deployment id.
	 */
	private boolean isDeploymentIdValid() {
		Value filedbPath = (Value)GlobalSystem.getConfigProperties().get("filedb_path");
		return filedbPath == null ||
			filedbPath.isNull() ||
			filedbPath.stringValue().isEmpty() ||
			filedbPath.stringValue().equals(GlobalSystem.getDeploymentId()); 
	}
    
	/**
	 * Allows the login for the system user, for any support user, for a user with no session of
	 * this process type yet, or for anyone when multilogin is on. The lookup is case-insensitive
	 * when case-insensitive logins are configured.
	 */
	private boolean isLoginAllowedForUser(String userName, String processType) {
		return UserTicket.getSystemTicket().getUserId().equals(userName) ||
				getSupportUserNames().contains(userName) ||
    		!getUsersAndHandlesForProcessType(processType).containsKey(userName) ||
    		multiloginAllowed;
	}
    
    @Override
    public synchronized void logout(UserTicket user) throws SecurityLogoutException {
		removeSessionId(user.getSessionId());
    }

    @Override
    public synchronized Map<String, Set<String>> getUsersAndHandlesForProcessType(String processType) {
 		Map<String, Set<String>> set = SecuritySystem.getInstance().isCaseInsensitiveLogins() ? 
 				new CaseInsensitiveTreeMap<Set<String>>() : new TreeMap<String, Set<String>>();
        for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
        	LoginInfo loginInfo = iter.next();
         	if (loginInfo.getProcessType().equals(processType)) {
          		Set<String> handles = set.get(loginInfo.getUserName());
          		if (handles == null) {
          			handles = new HashSet<String>();
          			set.put(loginInfo.getUserName(), handles);
          		}
         		handles.add(loginInfo.getProcessHandle());
        	}
        }
        return set;
    }
    
    @Override
    public synchronized String getLogonUserForProcessHandle(String processHandle) {
		for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
			LoginInfo loginInfo = iter.next();
			if (loginInfo.getProcessHandle().equals(processHandle)) {
				return loginInfo.getUserName();
			}
		}
		return null;
    }
    
    /**
     * For example, user "ann", type "Viewer", name "main" and id "X1" give "ann_Viewer_main_X1".
     */
    protected String createSessionId(String user, String processType, String processName, String securityProcessId) {
    	return user + "_" + processType + "_" + processName + "_" + securityProcessId;
    }
    
    /**
     * The process type is passed in as applicationName. A client older than the check version is
     * rejected, for example check 2.1 against client 2.0, but a client reporting "0.0" is always
     * accepted.
     */
    private boolean isVersionCompatible(String applicationName, String componentName, Version clientVersion) {
    	boolean isCompatible = true;
    	Version checkVersion = getCheckVersion(applicationName, componentName);
    	if (checkVersion != null) {
    		isCompatible = checkVersion.compareTo(clientVersion) <= 0;
    	}
		isCompatible |= clientVersion.compareTo("0.0") == 0;
		return isCompatible;
	}
    
    /**
     * Falls back to the server's own version when no lowest backward-compatible version is
     * configured for this component.
     */
    protected Version getCheckVersion(String applicationName, String componentName) {
    	Version server = GlobalSystem.getLowestBackwardCompatibleVersion(applicationName, componentName);
		if (server == null) {
			server = GlobalSystem.getVersion();
		}
		return server;
	}
    
    /**
     *  Checks whether user name and password is compatible, refers to SA
     *  If yes, then return with the normalized username, so case cannot make difference
     */
    @Override
    public String checkUser(String userName, String password) {
    	String loginName = null;
    	try {
    		String userPassword = null;
    		// An unknown user gives null properties, so no password is found and the login fails.
    		Configurator userProperties = SecuritySystem.getInstance().getAdminAssistant().getUserProperties(null, userName);
			if (userProperties != null) {
				userPassword = userProperties.getPropertyStringValue("password", null);
			}
			// MessageDigest.isEqual compares the UTF-8 bytes of both strings. A missing stored
			// password or a null input leaves loginName null.
			if (userPassword != null && password != null &&
					MessageDigest.isEqual(userPassword.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8))) {
				// Returns the user name stored in the properties so that later steps use one
				// spelling. If that property is absent, the typed name is used.
				loginName = userProperties.getPropertyStringValue(CFG_USER_NAME, userName);
			}
		} catch (SecurityAssistantException e) {
			GlobalSystem.getLogFacility().warning().write(e);
		}
 		return loginName;
   }
    
    /**
     * Frontend logins first try the support-user quota and then the group quotas. If neither
     * decides, every login is compared against a ratio or mask limit on occupied entries. An
     * AppAdmin connection failure rejects the login.
     */
    private boolean checkHostLimit(LoginInfo loginInfo) {
  		try {
  			String normalizedHostId = normalizeName(loginInfo.getHostId());
  			ComponentOperatorData componentOperatorDataList[] = GlobalSystem.getAppAdmin().getComponentOperatorDataList();
  			boolean isBackend = false;
  			// The first component of the same type decides. A type that matches no component
  			// counts as frontend.
  			for (ComponentOperatorData cod : componentOperatorDataList) {
  				if (cod.getType().equals(loginInfo.getProcessType())) {
  					isBackend = cod.isBackendComponent();
  					break;
  				}
  			}
  			
  			int frontendHostCount = 0;
  			if (!isBackend) {
  				// The "max_report_size" property is read here as the host limit for support users.
  				int maxNumberOfHosts = ((Value)GlobalSystem.getConfigProperties().get("max_report_size")).intValue();
  				if (getSupportUserNames().contains(loginInfo.getUserName())) {
  					// A support user joining a host that already has any session takes up no new
  					// host.
  					if (getOccupiedHostIds().contains(normalizedHostId)) {
  						loginCounter.add("ELTView_scale", loginInfo);
  						GlobalSystem.getLogFacility().debug().write("User \"" + loginInfo.getUserName() + 
  								"\" passed check as support user logging in occupied host.");
  						return true;
  					} else if (countOccupiedHosts(getSupportUserNames()) < maxNumberOfHosts) {
  						loginCounter.add("max_report_size", loginInfo);
  						GlobalSystem.getLogFacility().debug().write("User \"" + loginInfo.getUserName() + 
  								"\" passed check for exceeding maximum of hosts as support user.");
  						return true;
  					} else {
  						GlobalSystem.getLogFacility().debug().write("User \"" + loginInfo.getUserName() + 
  								"\" did not pass check for exceeding maximum of hosts as support user. " +
  								"Checking another posssibility...");
  					}
  				}
   				
  	  			try {
  	  				// For each group of the user that has a frequency limit, support users are
  	  				// removed from the group's members first. The user passes if a user slot and a
  	  				// host slot are both free, or already held. Example: with a limit of 3, and 2
  	  				// members logged in on 2 hosts, a new member on a new host passes because 2 <
  	  				// 3 twice.
  	  				Set<String> passedGroups = new HashSet<String>();
  	  				for (String groupName : SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(null, loginInfo.getUserName())) {
  		  				if (getFrequencyLimits().keySet().contains(groupName)) {
  		  					passedGroups.add(groupName);
  		  					Set<String> groupUsers = new HashSet<String>(Arrays.asList(SecuritySystem.getInstance().getAdminAssistant().getUsersOfGroup(null, groupName)));
  		  					groupUsers.removeAll(getLoggedInUsersIn(getSupportUserNames()));
  			  				if ((getLoggedInUsersIn(groupUsers).contains(loginInfo.getUserName()) || getLoggedInUsersIn(groupUsers).size() < getFrequencyLimits().get(groupName)) && 
  			  						((getOccupiedHostIds().contains(normalizedHostId) || 
  			  						 countOccupiedHosts(groupUsers) < getFrequencyLimits().get(groupName)))) {
  		  						GlobalSystem.getLogFacility().debug().write("User \"" + loginInfo.getUserName() + 
  		  								"\" passed check for exceeding maximum of hosts as member of group \"" + groupName + "\"");
  		  						loginCounter.add("frequency_mode", loginInfo);
  	  	  		  				return true;
  			  				}		  				
  		  				}
  	  				}
  	  				// A member of at least one limited group who fits none of them is rejected
  	  				// here and never reaches the mask check.
  	  				if (passedGroups.size() > 0) {
  	  					GlobalSystem.getLogFacility().debug().write("User \"" + loginInfo.getUserName() + 
  	  							"\" did not passed check for exceeding maximum of hosts as member of groups " + passedGroups);
  	  					return false;
  	  				}	
  				} catch (SecurityAssistantException e) {
  					GlobalSystem.getLogFacility().error().write(e);
  					return false;
  				}

  				// Users counted within the support and group quotas are added to the allowed
  				// number, which offsets the frontend entries those users take up in occupiedHosts
  				// below.
  				frontendHostCount = countAllowedHosts(getSupportUserNames(), maxNumberOfHosts, loginInfo.getProcessType());
  				for (String groupName : getFrequencyLimits().keySet()) {
  					try {
  						frontendHostCount += countAllowedHosts(Arrays.asList(SecuritySystem.getInstance().getAdminAssistant().getUsersOfGroup(null, groupName)), 
  								getFrequencyLimits().get(groupName), loginInfo.getProcessType());
  					} catch (SecurityAssistantException e) {
  						GlobalSystem.getLogFacility().error().write(e);
  					}
  				}
  			}
  			
  			// Stays at MAX_VALUE when no ratio is set and no component has this process type, so
  			// the check then passes.
  			int allowedHostsNumber = Integer.MAX_VALUE;
  		 			
  			// A "<processType>_ratio" property takes priority over the backend and frontend masks.
  			Value ratioValue = getRatioValue(loginInfo.getProcessType());
  			boolean ratioSet = false;
  			if (ratioValue == null) {
  				// No ratio for this process type: use the backend or frontend mask
  				for (ComponentOperatorData cod : componentOperatorDataList) {
  					if (cod.getType().equals(loginInfo.getProcessType())) {
  		  				allowedHostsNumber = frontendHostCount;
  		  				// Without a mask property, the allowed number is just frontendHostCount.
  		  				Value value =  (Value)GlobalSystem.getConfigProperties().get(isBackend ? "backend_mask" : "frontend_mask");
  		  				if (value != null) {
  		  					allowedHostsNumber += value.intValue();
  		  				}
  		  				break;
  					}
  				}
  			} else {
  				ratioSet = true;
  				allowedHostsNumber = ratioValue.intValue() + frontendHostCount;
  			}
  			
  			// Backend components are counted by host name. Frontend components are counted as
  			// "host_user" entries, so one user on one host counts once, while two users sharing a
  			// host count twice.
  			Set<String> occupiedHosts = new HashSet<String>();
  			for (ComponentOperatorData cod : componentOperatorDataList) {
  				String hostName = normalizeName(cod.getHostName());
  				if (hostName != null) {
  					if (ratioSet) {
  						if (cod.getType().equals(loginInfo.getProcessType())) {
  			  				if (cod.isBackendComponent()) {
  			  					occupiedHosts.add(hostName);
  			  				} else {
  			  					// Finds the session started by this component. If there is none,
  			  					// the new login's own entry is used, so such components merge with
  			  					// it.
  			  					String frontEndEntry = findFrontendSessionEntry(cod);
  			  					occupiedHosts.add(frontEndEntry != null ? frontEndEntry : createFrontendEntry(
  			  							normalizedHostId, loginInfo.getUserName())); 
  			  				}
  		  				}
  					} else {
  						// Without a ratio, only components whose type also has no ratio are
  						// counted, and only those of the same kind, backend or frontend.
  						if (getRatioValue(cod.getType()) == null) {
  							if (isBackend && cod.isBackendComponent()) {
  								occupiedHosts.add(hostName);
  							} else if (!isBackend && !cod.isBackendComponent()) {
  								String frontEndEntry = findFrontendSessionEntry(cod);
  								occupiedHosts.add(frontEndEntry != null ? frontEndEntry : createFrontendEntry(
  										normalizedHostId, loginInfo.getUserName()));
  							}
  						}
  					}
  				}
  			}
   	
  			// Equality passes. For example, frontend_mask 5, a frontendHostCount of 0 and 5
  			// distinct entries give 5 >= 5.
  			boolean result = allowedHostsNumber >= occupiedHosts.size();
 			if (result) {
 				// The counter key names the limit that admitted the login: "<type>_ratio",
 				// "backend_mask" or "frontend_mask".
 				loginCounter.add(ratioSet ? loginInfo.getProcessType() + "_ratio" : (isBackend ? "backend_mask" : "frontend_mask"), loginInfo);
 			}
  			GlobalSystem.getLogFacility().debug().write("User \"" + loginInfo.getUserName() + 
  					"\" " + (result ? "passed" : "did not pass") +" check for exceeding maximum of hosts for " + 
  					(ratioSet ? loginInfo.getProcessType() : (isBackend ? "backend" : "frontend")) + " process.");
  			return result;
  				
  		} catch (CannotConnectException e) {
  			GlobalSystem.getLogFacility().error().write(e);
  		}
  		return false;
	}

	private Value getRatioValue(String processType) {
		return (Value)GlobalSystem.getConfigProperties().get(processType + "_ratio"); 
	}
	
	/**
	 * Scans every session without stopping early, so if several sessions have the component's
	 * start time, the last one found wins.
	 */
	private String findFrontendSessionEntry(ComponentOperatorData cod) {
		String ret = null;
		for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
			LoginInfo loginInfo = iter.next();
			if (loginInfo.getInitStartTime() == cod.getInitializationStartTime()) {
				ret = createFrontendEntry(loginInfo.getHostId(), loginInfo.getUserName());
 			}
		}
		return ret;
	}
	
	/**
	 * For example, "PC01" and "bob" give "pc01_bob".
	 */
	static String createFrontendEntry(String hostId, String userName) {
		return normalizeName(hostId) + "_" + userName;
	}

	/**
	 * Lowercases with the default locale, so host ids that differ only in case compare equal. A
	 * null id stays null.
	 */
	static String normalizeName(String hostId) {
	    return hostId == null ? null : hostId.toLowerCase();
    }

	/**
	 * Parses the property on every call. Parentheses are removed and the rest is split on "|", so
	 * "(ann|bob)" gives {ann, bob}. A missing property gives an empty set.
	 */
	private Set<String> getSupportUserNames() {
		Set<String> properties = new HashSet<String>();
		Object value = GlobalSystem.getConfigProperties().get("ELTView_scale");
 		if (value != null) {
	   		String supportUsers = value.toString().replace("(", "").replace(")", "");
	   		StringTokenizer st = new StringTokenizer(supportUsers, "|", false);
	   		while (st.hasMoreTokens()) {
	   			properties.add(st.nextToken());
	   		}
 		}
   		return properties;
    }

	/**
	 * Tokens alternate between group name and limit, so "(g1=2|g2=5)" gives g1→2 and g2→5. An odd
	 * number of tokens throws NoSuchElementException, and a non-numeric limit throws
	 * NumberFormatException.
	 */
	private ObjectToIntHashMap<String> getFrequencyLimits() {
		ObjectToIntHashMap<String> properties = new ObjectToIntHashMap<String>();
		Object value = GlobalSystem.getConfigProperties().get("frequency_mode");
 		if (value != null) {
	   		String frequencyMode = value.toString().replace("(", "").replace(")", "");
	   		StringTokenizer st = new StringTokenizer(frequencyMode, "|=", false);
	   		while (st.hasMoreTokens()) {
	   			properties.put(st.nextToken(), Integer.valueOf(st.nextToken()));
	   		}
 		}
   		return properties;
    }
   
    /**
     * Includes the hosts of every session, backend and frontend alike.
     */
    private Set<String> getOccupiedHostIds() {
    	Set<String> occupiedHosts = new HashSet<String>();
		for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
			LoginInfo loginInfo = iter.next();
			occupiedHosts.add(normalizeName(loginInfo.getHostId()));
		}
    	return occupiedHosts;
    }

    /**
     * Finds the component by start time and asks AppAdmin for the component list on each call. A
     * session with no matching component is not treated as frontend.
     */
    private boolean isFrontendSession(LoginInfo loginInfo) throws CannotConnectException {
		for (ComponentOperatorData cod : GlobalSystem.getAppAdmin().getComponentOperatorDataList()) {
			if (loginInfo.getInitStartTime() == cod.getInitializationStartTime()) {
  				return ! cod.isBackendComponent(); 
  			}
  		}
		return false;
    }
    
	/**
	 * Counts hosts whose sessions are all frontend sessions of the given users. Example: host A
	 * with only bob's frontend session and host B with bob and carol, for users {bob}, gives 1.
	 */
	private int countOccupiedHosts(Collection<String> users) throws CannotConnectException {
		Set<String> toSubtract = new HashSet<String>();
		
		for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
			LoginInfo loginInfo = iter.next();
 			if (isFrontendSession(loginInfo) && users.contains(loginInfo.getUserName())) {
				toSubtract.add(normalizeName(loginInfo.getHostId()));
			}
		}
		
		for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
			LoginInfo loginInfo = iter.next();
			if (!users.contains(loginInfo.getUserName()) || ! isFrontendSession(loginInfo)) {
				toSubtract.remove(normalizeName(loginInfo.getHostId()));
 			}
		}
		return toSubtract.size();
	}
	
	// Sums the users of the earliest logged-in hosts up to maxNumberOfHosts; hosts shared with other sessions are always counted
	private int countAllowedHosts(Collection<String> users, int maxNumberOfHosts, String processType) throws CannotConnectException {
    	int result = 0;
    	
    	// With a ratio, users are counted only from sessions of this process type. Without one,
    	// they are counted only from sessions whose own type has no ratio.
    	boolean hasRatio = getRatioValue(processType) != null;
    	
		DualHashMap<String, Long> hostIdsToFirstLoginTime = new DualHashMap<String, Long>();
		Map<String, Set<String>> hostsToUsers = new HashMap<String, Set<String>>();
		
		// Collects hosts that also carry a session not belonging to these users' frontends. Such
		// hosts are counted without using up maxNumberOfHosts.
		Set<String> migrations = new HashSet<String>();
		
		for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
			LoginInfo loginInfo = iter.next();
			String hostId = normalizeName(loginInfo.getHostId());
			if (isFrontendSession(loginInfo) &&
					users.contains(loginInfo.getUserName())) {
				Set<String> userNames = hostsToUsers.get(hostId);
				if (userNames == null) {
					userNames = new HashSet<String>();
					hostsToUsers.put(hostId, userNames);
				}
				if (hasRatio ? loginInfo.getProcessType().equals(processType) : getRatioValue(loginInfo.getProcessType()) == null) {
					userNames.add(loginInfo.getUserName());
				}
				Long firstLoginTime = hostIdsToFirstLoginTime.getValue(hostId);
				// Keeps the earliest login time per host, so hosts are ranked by when they were
				// first occupied.
				if (firstLoginTime == null || firstLoginTime > loginInfo.getLoginTime()) {
					hostIdsToFirstLoginTime.put(hostId, loginInfo.getLoginTime());
				}
			} else {
				migrations.add(hostId);
			}
		}
		
		List<Long> firstLoginList = UtilityFunctions.iteratorToList(hostIdsToFirstLoginTime.valueIterator());
 		// Sorting in ascending order means the limit admits the longest-held hosts first.
 		Collections.sort(firstLoginList);
 		
 		int hostCount = 0;
 		for (Long firstLogin : firstLoginList) {
 			String hostId = hostIdsToFirstLoginTime.getKey(firstLogin);
 			// Example: with a limit of 1, host A first at t=1 and host B at t=2, where B is in
 			// migrations, A uses the one slot and B is still added, so the users of both hosts are
 			// summed.
 			if (hostCount < maxNumberOfHosts || migrations.contains(hostId)) {
 				if (!migrations.contains(hostId)) {
 					hostCount++;
 				}
 				result += hostsToUsers.get(hostId).size();
 			}
 		}
 		return result;
    }
    
    /**
     * Returns those users who have at least one frontend session.
     */
    private Set<String> getLoggedInUsersIn(Collection<String> users) throws CannotConnectException {
		Set<String> result = new HashSet<String>();
		for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
			LoginInfo loginInfo = iter.next();
 			if (isFrontendSession(loginInfo) && users.contains(loginInfo.getUserName())) {
				result.add(loginInfo.getUserName());
			}
		}
		return result;
	}

	/**
	 * Called from login while the lock is already held, which works because Java monitors are
	 * reentrant.
	 */
	protected synchronized void storeSessionId(String sessionId, LoginInfo loginInfo) {
    	sessionIds_.put(sessionId, loginInfo);
		GlobalSystem.getLogFacility().debug().write("Store session " + loginInfo);
    }
    
    /**
     * Also releases the session's entry in loginCounter. An unknown id does nothing.
     */
    protected synchronized void removeSessionId(String sessionId) {
    	LoginInfo loginInfo = sessionIds_.getValue(sessionId);
    	if (loginInfo != null) {
    		GlobalSystem.getLogFacility().debug().write("Remove session " + loginInfo);
    		sessionIds_.removeByKey(sessionId);
    		loginCounter.remove(loginInfo);
    	}
    }
    
    /**
     * Collects the matches first and removes them afterwards, so the map is not changed while its
     * iterator is open. Every session with this handle is removed.
     */
    protected synchronized void unregister(String processHandle) {
		List<LoginInfo> loginItemsToForget = new ArrayList<LoginInfo>();
		for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
    		LoginInfo loginInfo = iter.next();
			if (loginInfo.getProcessHandle().equals(processHandle)) {
				loginItemsToForget.add(loginInfo);
			}
    	}
		for (LoginInfo loginInfo : loginItemsToForget) {
    		GlobalSystem.getLogFacility().debug().write("Remove session " + loginInfo);
			sessionIds_.removeByValue(loginInfo);
			loginCounter.remove(loginInfo);
		}
    }
    
	/**
	 * Installs the commands only if a "security" command group is already registered. Otherwise
	 * neither command is available.
	 */
	protected class CmdInterpreterCommandsInstaller implements IInitializer {
 		@Override
 		public void initialize() {
  			CmdGroupHandler cmdGroupHandler = (CmdGroupHandler)GlobalSystem.getCmdInterpreter().getCmdHandler("security");
			if (cmdGroupHandler != null) {
				cmdGroupHandler.registerCmdHandler(
						AllowMultiloginSecurityCmdHandler.multiloginCommand, new AllowMultiloginSecurityCmdHandler(), 
						AllowMultiloginSecurityCmdHandler.multiloginDescription, null);
				cmdGroupHandler.registerCmdHandler(
						UnregisterProcessHandleSecurityCmdHandler.unregisterCommand, 
						new UnregisterProcessHandleSecurityCmdHandler(), UnregisterProcessHandleSecurityCmdHandler.unregisterDescription, 
						null);
			}
		}
 	}
	
	/**
	 * Takes exactly one argument, "on", "off" or "info", in any letter case. Every branch returns
	 * 0.
	 */
	protected class AllowMultiloginSecurityCmdHandler implements IHiddenCmdHandler {
		private static final String multiloginCommand = "multilogin";
		private static final String multiloginUsage = "Usage: " + multiloginCommand + " on|off|info"; 
		private static final String multiloginDescription = "Allows or forbids login current process type with duplicated user id.\n" + multiloginUsage; 

		@Override
		public int commandEntered(Writer out, String commandName, String[] args) throws IllegalArgumentException {
			if (args == null || args.length != 1) {
				UtilityFunctions.writeln(out, "command usage error: " + multiloginUsage); 
			} else {
				if (args[0].equalsIgnoreCase("on")) {
					setMultiloginAllowed(true);
				} else if (args[0].equalsIgnoreCase("off")) {
					setMultiloginAllowed(false);
				} else if (args[0].equalsIgnoreCase("info")) {
					UtilityFunctions.writeln(out, multiloginCommand + " " + (isMultiloginAllowed()? "on" : "off"));
				} else {
					UtilityFunctions.writeln(out, "{" + args[0] + "} is not a recognized command, usage: " + multiloginUsage);
				}
			}
			return 0;
		}
 		
	}
	
	/**
	 * A single handle argument is unregistered whether or not it is stale. With "-stale" first,
	 * the remaining arguments are patterns applied to stale handles only.
	 */
	protected class UnregisterProcessHandleSecurityCmdHandler implements IHiddenCmdHandler {
		private static final String unregisterCommand = "unregister";
		private static final String wildcardHandle = "*";
		private static final String staleFlag = "-stale";
		private static final String unregisterUsage = "Usage: " + unregisterCommand + "<processHandle> | " + 
													  staleFlag + " <processHandleMask>[{ <processHandleMask>}]\n" +
 													  "Examples:\n" + 
													  "    " + unregisterCommand + " ELTView" + "        --- Unregister ELTView process\n" + 
													  "    " + unregisterCommand + " " + staleFlag + " " + wildcardHandle + "        --- Unregister all stale processes\n" + 
													  "    " + unregisterCommand + " " + staleFlag + " .*View" + "        --- Unregister all stale processes ending with 'View'\n" + 
													  "    " + unregisterCommand + " " + staleFlag + " .*MarketData.*" + "        --- Unregister all stale processes having 'MarketData' in name\n" + 
													  "    " + unregisterCommand + " " + staleFlag + " ELTMarketDataFacilities ELTMarketDataFacilitiesBackup" + 
													  	"        --- Unregister 'MarketData' if it's stale and 'MarketDataBackup' if it's stalee\n" + 
													  "    " + unregisterCommand + " " + staleFlag + "        --- Show list of all stale processes";
		private static final String unregisterDescription = "Cleans login data for specified process handle.\n" + unregisterUsage;

		@Override
		public int commandEntered(Writer out, String commandName, String[] args) throws IllegalArgumentException {
			if (args == null || args.length <= 0) {
				UtilityFunctions.writeln(out, "command usage error: " + unregisterUsage);
			} else {
 				if (staleFlag.equals(args[0])) {
 					printStaleProcesses(out, args);
 				} else if (args.length == 1) {
 					unregister(args[0]);
 				} else {
 					UtilityFunctions.writeln(out, "command usage error: " + unregisterUsage);
 				}
 			}
			return 0;
		}
		
		/**
		 * The stale list is only available from the concrete AppAdmin. The loop starts at 1
		 * because arg[0] is the flag, so "-stale" on its own only prints the list.
		 */
		private void printStaleProcesses(Writer out, String[] arg) {
			IAppAdmin appAdmin = GlobalSystem.getAppAdmin();
			if (appAdmin instanceof AppAdmin) {
				AppAdmin appAdminImpl = (AppAdmin)appAdmin;
				String staleProcesses[] = appAdminImpl.getStaleComponentsList();
				if (staleProcesses.length > 0) {
					UtilityFunctions.writeln(out, "Stale processes: " + Arrays.toString(staleProcesses));
					for (int i=1; i < arg.length; i++) {
						unregisterMatching(staleProcesses, arg[i]);
					}
				} else {
					UtilityFunctions.writeln(out, "All processes are healthy.");
				}
 			} else {
 				UtilityFunctions.writeln(out, "Could not obtain the list of stale processes" + 
 						(appAdmin == null? ": no AppAdmin is registered" : " from " + appAdmin.getClass().getName()));
 			}
		}

		/**
		 * "*" unregisters every stale handle. Any other pattern is a Java regular expression that
		 * must match the whole handle, so ".*View" matches "ELTView". An invalid pattern throws
		 * PatternSyntaxException.
		 */
		private void unregisterMatching(String[] staleProcesses, String handlePattern) {
			if (staleProcesses != null) {
				for (String handle : staleProcesses) {
					if (wildcardHandle.equals(handlePattern)) {
						unregister(handle);
					} else if (handle.matches(handlePattern)) {
						unregister(handle);
					}
				}
			}
		}
		
	}
	
	/**
	 * Without a default topic session, nothing subscribes, and sessions then end only through
	 * logout or the console.
	 */
	private class DisconnectionListener implements MessageListener {
		
		public DisconnectionListener() {
			TopicSession session = GlobalSystem.getDefaultTopicSession();
			if (session != null) {
				try {
					TopicSubscriber subscriber = session.createSubscriber(session.createTopic(AppAdminJMSUtil.getAppAdminDestination()));
					subscriber.setMessageListener(this);
				} catch (JMSException e) {
					GlobalSystem.getLogFacility().error().write(e);
				}
			}
		}
		
		@Override
		public void onMessage(Message message) {
			try {
 				// Under the ES provider the message itself is the event. Otherwise the event is
 				// unwrapped from an ObjectMessage.
 				Object object = (GlobalSystem.isTopicProviderES() ? message : ((ObjectMessage)message).getObject());
				if (object instanceof ComponentIsUnavailableEvent) {
 					ComponentOperatorEvent coe = (ComponentOperatorEvent)object;
					// Locks the outer instance so that removal does not interleave with login or
					// with the quota scans. The break ends the loop right after the map has
					// changed, so at most one session is removed per event.
					synchronized (Authenticator.this) {
						for (Iterator<LoginInfo> iter = sessionIds_.valueIterator(); iter.hasNext(); ) {
							LoginInfo loginInfo = iter.next();
							if (loginInfo.getInitStartTime() == coe.getInitializationStartTime()) {
								removeSessionId(sessionIds_.getKey(loginInfo));
								break;
							}
						}
					}
				}
			} catch (JMSException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
		}
	}

	protected void setMultiloginAllowed(boolean multiloginAllowed) {
		this.multiloginAllowed = multiloginAllowed;
	}

	protected boolean isMultiloginAllowed() {
		return multiloginAllowed;
	}
}
