package com.zalrizo.security.util;

import com.zalrizo.directory.DirectorySystem;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.esevents.SecurityAllDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityGroupsDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityUserDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityUsersDataIsChangedEvent;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IEntityLoader;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.text.TextFormatter;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

import javax.jms.Message;
import javax.jms.MessageListener;

public class SecurityUtilities {
    /**
     * Every system-variable key begins with this prefix; isSystemVariable and the listener
     * registration in expandSystemVariables both test for it.
     */
    private static final String sysVarPrefix = "SysVar_";

    public static final String VAR_USER_NAME = sysVarPrefix + "UserName";
    public static final String VAR_USER_GROUPS = sysVarPrefix + "UserGroups";
    public static final String VAR_SECURITY_GROUP = sysVarPrefix + "SecurityGroup";

    public static final String GROUP_NAME_DEFAULT = "default";
    public static final String PROCESS_NAME_VIEW = "ELTView";
    
    /**
     * Uses the shared filler from getSystemVariablesValueFiller, so values come from the current
     * global ticket and are quoted with a single quote.
     */
    public static String expandSystemVariables(String msg) {
        return TextFormatter.defaultFormat(msg, getSystemVariablesValueFiller(), null, false);
    }

    /**
     * Values are quoted with a single quote; the ticket supplies the user name and the groups.
     */
    public static String expandSystemVariables(String msg, UserTicket userTicket) {
        return expandSystemVariables(msg, userTicket, "'");
    }
    
    public static String expandSystemVariables(String msg, UserTicket userTicket, String strQuote) {
    	return expandSystemVariables(msg, userTicket, strQuote, null);
    }
    
    /**
     * Backed by a WeakHashMap, so a listener stays registered only while something else holds a
     * strong reference to it. All access is synchronized on the set itself.
     */
    private static final Set<ISystemVariableListener> systemVariableListeners = Collections.newSetFromMap(new WeakHashMap<ISystemVariableListener, Boolean>());
    /**
     * Created at most once, on the first listener registration, and kept for the life of the
     * class; its constructor subscribes it to the security system.
     */
    private static SecurityListener securityListener;
    /**
     * A new filler is built on each call, so the given ticket and quote are not shared with other
     * callers. The listener is recorded only when the message refers to a system variable.
     * Creating securityListener inside the same lock ensures a single subscription even when
     * several threads register at once.
     */
    public static String expandSystemVariables(String msg, UserTicket userTicket, String strQuote, ISystemVariableListener listener) {
        String retVal= TextFormatter.defaultFormat(msg, new SysVarValueFiller(strQuote, userTicket), null, false);
        if (listener != null && msg.contains(sysVarPrefix)) {
        	synchronized (systemVariableListeners) {
        		if (securityListener == null) {
        			securityListener = new SecurityListener();
				}
				systemVariableListeners.add(listener);
			}
        }
        return retVal;
    }

    /**
     * Rewrites the group name inside each $(...) placeholder whose key starts with
     * VAR_SECURITY_GROUP, leaving other text and other placeholders unchanged; a null message
     * gives null.
     */
    public static String changeGroupName(String msg, String oldGroupName, String newGroupName) {
        if (msg == null) {
			return null;
		}
        StringBuilder sb = new StringBuilder(msg);
        
        String nameStart = "$(";
        int index = sb.indexOf(nameStart);
        while (index != -1 ) {
            String key;
            // position of the last parenthesis seen; the search continues after it
            int start = index + nameStart.length() - 1;
            // depth counts the open parentheses. The inner loop moves start to the next "(" or ")"
            // until it finds the one that closes the "$(", so a nested placeholder such as
            // $(SysVar_SecurityGroup=$(x)) is read as one key.
            int depth = 1;
            while (depth > 0) {
                int end = sb.indexOf("(", start + 1);
                int endParenthesis = sb.indexOf(")", start + 1);
                
                start = (end == -1 ? endParenthesis : Math.min(end, endParenthesis));
                // An unbalanced placeholder stops the scan and returns the text with only the
                // earlier replacements applied.
                if (start == -1) {
					return sb.toString();
				}
                depth += start == end ? 1 : -1;
                
            }
            // Example: in "a $(SysVar_SecurityGroup=old) b", index is 2 and the closing ")" is at
            // 28, so key is "SysVar_SecurityGroup=old". With old mapped to new, the key becomes
            // "SysVar_SecurityGroup=new".
            key = sb.substring(index + nameStart.length(), start);
            if (key.startsWith(VAR_SECURITY_GROUP)) {
                // String.replace changes every occurrence of oldGroupName within the key, not only
                // the part after "=".
                key = key.replace(oldGroupName, newGroupName);
                sb.replace(index + nameStart.length(), start, key);
            }
            
            // Resumes just past the closing parenthesis, measured with the key length after
            // replacement, so rewritten text is not scanned again; in the example the search
            // restarts at 29.
            index = sb.indexOf(nameStart, index + nameStart.length() + key.length() + ")".length());
        }
        return sb.toString();
    }
    
    
  /**
   * With a ticket, the resource is first prefixed with the ticket's process type, and a non-empty
   * processType then becomes a leading folder. Ticket process "ELTView", processType "reports" and
   * "layout.xml" give "reports/ELTView_layout.xml". Without a ticket the result is
   * "reports/layout.xml", and with neither just "layout.xml".
   */
  private static String buildProfileResourcePath(
      final UserTicket userTicket, final String processType, final String resource) {
   String res =
        userTicket != null ? getResourceNameForProcess(userTicket, resource) : resource;
    if (processType != null && processType.length() > 0)
      res = processType + '/' + res;
    return res;
  }

  /**
   * findResourceInUserProfile(ticket, buildProfileResourcePath (null, processType,
   * base)) for the current user
   */
   public static String findResourceInUserProfile(
       final String processType, final String base) {
     return
         findResourceInUserProfile(GlobalSystem.getUserTicket(), processType, base);
   }

  /**
   * findResourceInUserProfile(ticket, buildProfileResourcePath (null, processType,
   * base))
   */
  public static String findResourceInUserProfile(
      final UserTicket ticket, final String processType, final String base) {
    return
        findResourceInUserProfile(ticket,
          buildProfileResourcePath(null, processType, base));
  }

  /**
   * findResourceInUserProfile(ticket, buildProfileResourcePath (null, processType,
   * base), tempProfile)
   */
  public static String findResourceInUserProfile(
      final UserTicket ticket, final String processType, final String base,
      boolean tempProfile) {
    return
        findResourceInUserProfile(ticket,
          buildProfileResourcePath(null, processType, base), tempProfile);
  }

  /**
   * findResourceInUserProfile2(ticket,
   * buildProfileResourcePath (null, processType, base), tempProfile)
   */
  public static String findResourceInUserProfile2(
        final UserTicket ticket, final String processType, final String base,
        boolean tempProfile) {
    return
        findResourceInUserProfile2(ticket,
            buildProfileResourcePath(null, processType, base), tempProfile);
  }

    /**
     * findResourceInUserProfile2(ticket, buildProfileResourcePath (ticket, processType, base), tempProfile)
     * The name of the resource includes the process.
     */
    public static String findResourceForProcessInUserProfile2(UserTicket ticket, String processType, String base, boolean tempProfile) {
        // Unlike the overloads above, this passes the ticket to buildProfileResourcePath, so the
        // file name carries the ticket's process prefix, and the group fallback uses the given
        // ticket.
        return findResourceInUserProfile2(ticket, buildProfileResourcePath(ticket, processType, base), tempProfile);
    }

  /**
     * findResourceInUserProfile(ticket, buildProfileResourcePath (ticket, processType, base))
     * The name of the resource includes the process.
     */
    public static String findResourceForProcessInUserProfile(UserTicket ticket, String processType, String base) {
        // Uses the same process-prefixed path, but the group fallback runs under the current
        // global ticket; see the three-argument findResourceInUserProfile.
        return findResourceInUserProfile(ticket, buildProfileResourcePath(ticket, processType, base));
    }

    public static String findResourceForProcessInUserProfile(String processType, String base) {
        return findResourceForProcessInUserProfile(GlobalSystem.getUserTicket(), processType, base);
    }
    
  /**
   * Builds the path without a process prefix and looks it up only in the group folders, never in
   * the user's own preferences.
   */
  public static String findDefaultResourceInUserProfile(
      final String processType, final String resource) {
    return
        findDefaultResourceInUserProfile(
            buildProfileResourcePath(null, processType, resource));
  }

    public static String findDefaultResourceInUserProfile(String path) {
        return findDefaultResourceInUserProfile(path, false);
    }

    public static String findResourceInUserProfile(String base) {
        return findResourceInUserProfile(GlobalSystem.getUserTicket(), base);
    }

    public static String findResourceInUserProfile(UserTicket ticket, String base) {
        return findResourceInUserProfile(ticket, base, false);
    }

    /**
     * Looks first in the user's preferences folder, the temporary one when tempProfile is set, and
     * returns that path if the file exists. Otherwise it falls back to the group defaults, which
     * this overload resolves for the current global ticket rather than for ticket.
     */
    public static String findResourceInUserProfile(UserTicket ticket, String base, boolean tempProfile) {
        String existingResource = findExistingResource(base, DirectorySystem.getUserPreferencesHome(ticket, tempProfile));
        if (existingResource != null) {
			return existingResource;
		} else {
			return findDefaultResourceInUserProfile(base, tempProfile);
		}
        
    }

    /**
     * Same lookup as findResourceInUserProfile, except that the group fallback is resolved for the
     * given ticket.
     */
    public static String findResourceInUserProfile2(UserTicket ticket, String base, boolean tempProfile) {
        String existingResource = findExistingResource(base, DirectorySystem.getUserPreferencesHome(ticket, tempProfile));
        if (existingResource != null) {
            return existingResource;
        } else {
            return findDefaultResourceInUserProfile(ticket, base, tempProfile);
        }
    }
    
    public static String findDefaultResourceInUserProfile(UserTicket ticket, String processType, String base, boolean tempProfile) {
        return findDefaultResourceInUserProfile(ticket, buildProfileResourcePath(null, processType, base), tempProfile);
    }

    /**
     * Delegates to the security admin assistant. It returns null when security is off, and also
     * when the assistant fails after the error is logged, so a caller cannot tell a failure from a
     * missing resource.
     */
    public static String findDefaultResourceInUserProfile(UserTicket ticket, String base, boolean tempProfile) {
        if (GlobalSystem.isUseSecurity()) {
            try {
                return SecuritySystem.getInstance().getAdminAssistant().findDefaultResourceInUserProfile(ticket, base, tempProfile);
            } catch (SecurityAssistantException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        return null;
    }
    
    
    /**
     * Same as the overload above, using the current global ticket.
     */
    public static String findDefaultResourceInUserProfile(String base, boolean tempProfile) {
        if (GlobalSystem.isUseSecurity()) {
            try {
                return SecuritySystem.getInstance().getAdminAssistant().findDefaultResourceInUserProfile(GlobalSystem.getUserTicket(),
                                                                                                         base,
                                                                                                         tempProfile);
            } catch (SecurityAssistantException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        return null;
    }
    
    /**
     * A user name that is also a group name is treated as a group, so that group's parent groups
     * are searched instead of its member groups. Groups are tried in the order the assistant
     * returns them, each with its whole parent chain before the next, and the first existing file
     * wins. Each group gets a fresh visited set, so a parent shared by two groups may be checked
     * twice.
     */
    public static String findDefaultResourceInUserProfileImpl(UserTicket userTicket, String base, boolean tempProfile) {
        if (GlobalSystem.isUseSecurity()) {
            String userName = null;
            try {
                 String[] groups = SecuritySystem.getInstance().getAdminAssistant().getGroups(null);
                 userName = userTicket.getUserId();
                  String[] userGroups = UtilityFunctions.indexOfInArray(userName, groups) >= 0
                  									? SecuritySystem.getInstance().getAdminAssistant().getParentGroupsOfGroup(null, userName)
                  									: SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(null, userName);
                  if (userGroups != null) {
                      for (int i = 0; i < userGroups.length; i++) {
                          String existingResource = findResourceInGroupHierarchy(userGroups[i], base, tempProfile, new HashSet<String>());
                          if (existingResource != null) {
							return existingResource;
						}
                      }
                  }
            } catch (SecurityAssistantException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        return null;
    }

    /**
     * Returns the first group, in the assistant's order, that has no parent. If every group has a
     * parent, the IllegalStateException is not caught here and reaches the caller. An assistant
     * failure is logged and yields null.
     */
    public static String getTopmostGroupName() {
        try {
            String[] groups = SecuritySystem.getInstance().getAdminAssistant().getGroups(null);
            for (int i = 0; i < groups.length; i++) {
                if (SecuritySystem.getInstance().getAdminAssistant().getParentGroupsOfGroup(null, groups[i]).length == 0) {
					return groups[i];
				}
            }
            throw new IllegalStateException("No group that have no parent");
        } catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return null;
    }

    /**
     * Returns the group folders, such as "<home>/group_sales", that contain resourceName, covering
     * the user's groups and their ancestors. Only the non-temporary group folders are checked. The
     * result is empty when nothing matches, and null when security is off or the assistant fails.
     */
    public static List<String> listParentGroupFoldersContainingResource(UserTicket ticket, String resourceName) {
        if (GlobalSystem.isUseSecurity()) {
            String userName = null;
            try {
            	String[] groups = SecuritySystem.getInstance().getAdminAssistant().getGroups(null);
                userName = ticket.getUserId();
                String[] groupsOfUser = UtilityFunctions.indexOfInArray(userName, groups) >= 0
                								? SecuritySystem.getInstance().getAdminAssistant().getParentGroupsOfGroup(null, userName)
                								: SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(null, userName);
                List<String> result = new ArrayList<String>();
                if (groupsOfUser != null) {
                    for (int i = 0; i < groupsOfUser.length; i++) {
                        collectResourcesFromGroups(groupsOfUser[i], resourceName, result);
                    }
                }
                return result;
            } catch (SecurityAssistantException e) {
                GlobalSystem.getLogFacility().error().write(e);
            }
        }
        return null;

    }

    /**
     * Searches the non-temporary folder of the topmost group. That group has no parents, so only
     * its own folder is checked.
     */
    public static String findResourceInTopmostGroup(String base) {
        try {
            return findResourceInGroupHierarchy(getTopmostGroupName(), base, false, new HashSet<String>());
        } catch (SecurityAssistantException e) {
            GlobalSystem.getLogFacility().error().write(e);
        }
        return null;
    }

    /**
     * Checks against the groups visible to the current global ticket. Unlike the lookups above, it
     * throws IllegalStateException both when security is off and when the assistant fails.
     */
    public static boolean isGroup(String userOrGroup) {
        if (GlobalSystem.isUseSecurity()) {
            try {
                String[] groups = SecuritySystem.getInstance().getAdminAssistant().getGroups(GlobalSystem.getUserTicket());
                return UtilityFunctions.indexOfInArray(userOrGroup, groups) >= 0;
            } catch (SecurityAssistantException e) {
                throw new IllegalStateException(e);
            }
        }

        throw new IllegalStateException("This method cannot be invoked when not using Security System");
    }
    
    /**
     * Returns candidate + "/" + base when that resource exists, and null otherwise. A null
     * candidate, meaning no preferences home, or a loader error also gives null.
     */
    private static String findExistingResource(String base, String candidate) {
        String res = null;
        if (candidate != null) {
            candidate = candidate + "/" + base;
            try {
				if (ResourceLoader.doesResourceExist(candidate)) {
					res = candidate;
				}
			} catch (ResourceLoaderException e) {}
        }
        return res;
    }
    
    /**
     * Group folders sit under the user home base as "group_<name>", or ".group_<name>" for the
     * temporary profile. Parents are searched recursively and depth-first; the parents of each
     * group are searched once, so a cycle in the group graph ends.
     */
    private static String findResourceInGroupHierarchy(String groupName, String base, boolean tempProfile, Set<String> visited) throws SecurityAssistantException {
        // For example, home base "/h", group "sales" and tempProfile give the folder
        // "/h/.group_sales", searched for base.
        String existingResource = findExistingResource(base, DirectorySystem.getUserHomeBase() + "/" + (tempProfile ? "." : "") + "group_" + groupName);
        // The group's own folder is checked even if the group was seen before; only the expansion
        // to its parents is guarded, because visited.add returns false for a repeat.
        if (existingResource == null && visited.add(groupName)) {
            String[] parentGroups  = SecuritySystem.getInstance().getAdminAssistant().getParentGroupsOfGroup(null, groupName);
            for (int i = 0; i < parentGroups.length; i++) {
                existingResource = findResourceInGroupHierarchy(parentGroups[i], base, tempProfile, visited);
                if (existingResource != null) {
                    return existingResource;
                }
            }
        }
        return existingResource;
    }
    
    /**
     * Adds this group's folder before recursing, so the list runs depth-first from the nearest
     * group towards its ancestors.
     */
    private static void collectResourcesFromGroups(String groupName, String resourceName, List<String> result) throws SecurityAssistantException {
        String existingResource = findExistingResource(resourceName, DirectorySystem.getUserHomeBase() + "/" + "group_" + groupName);
        if (existingResource != null) {
            // Strips "/" + resourceName to leave the folder: "/h/group_sales/a.xml" with "a.xml"
            // gives "/h/group_sales".
            result.add(existingResource.substring(0, existingResource.length() - (resourceName.length() + 1)));
        }
        String[] parentGroups  = SecuritySystem.getInstance().getAdminAssistant().getParentGroupsOfGroup(null, groupName);
        for (int i = 0; i < parentGroups.length; i++) {
            collectResourcesFromGroups(parentGroups[i], resourceName, result);
        }
    }
    
    /**
     * Always adds the underscore, so an empty global process type gives "_" + base; the ticket
     * overload below omits the prefix in that case.
     */
    public static String getResourceNameForProcess(String base) {
        return GlobalSystem.getProcessType() + '_' + base;
    }

    /**
     * Drops everything up to and including the first underscore, so "ELTView_layout.xml" gives
     * "layout.xml". With no underscore, indexOf returns -1 and the whole string is returned.
     */
    public static String getResourceBaseName(String processBase) {
        return processBase.substring(processBase.indexOf('_') + 1);
    }
    
    /**
     * ticket and its process type must be non-null. For example, process "ELTView" and "a.xml"
     * give "ELTView_a.xml".
     */
    public static String getResourceNameForProcess(UserTicket ticket, String base) {
        StringBuilder res = new StringBuilder();
        if (!ticket.getProcessType().isEmpty()) {
          res.append(ticket.getProcessType()).append('_');
        }
        res.append(base);
        return res.toString();
    }
    
    public static String getResourceNameForUserAndProcess(String processType, String base) {
        return getResourceNameForUserAndProcess(GlobalSystem.getUserTicket(), processType, base);
    }

    
    public static String getResourceNameForUserAndProcess(UserTicket ticket, String processType, String base) {
        return getResourceNameForUserAndProcess(ticket, processType, base, false);
    }
    
    public static String getResourceNameForUserAndProcess(UserTicket ticket, String processType, String base, boolean tempProfile) {
        return "directory://" + DirectorySystem.getUserPreferencesHome(ticket, tempProfile) + "/" +
        		buildProfileResourcePath(ticket, processType, base);
    }

    public static String getResourceNameForUser(String processType, String base) {
        return getResourceNameForUser(GlobalSystem.getUserTicket(), processType, base);

    }
    
    /**
     * Like getResourceNameForUserAndProcess, but without the ticket's process prefix, and using
     * the preferences-home overload that takes no tempProfile flag.
     */
    public static String getResourceNameForUser(UserTicket ticket, String processType, String base) {
        return "directory://" + DirectorySystem.getUserPreferencesHome(ticket) + "/" +
        		buildProfileResourcePath(null, processType, base);
    }
    
    public static String getResourceNameForUser(UserTicket ticket, String processType, String base, boolean tempProfile) {
        return "directory://" + DirectorySystem.getUserPreferencesHome(ticket, tempProfile) + "/" +
        		buildProfileResourcePath(null, processType, base);
    }
    
    public static void savePersonalResource(String processType, String base, String value) throws BadResourceException {
        savePersonalResource(GlobalSystem.getUserTicket(), processType, base, value);
    }

    public static void savePersonalResource(UserTicket userTicket, String processType, String base, String value) throws BadResourceException {
        savePersonalResource(userTicket, processType, base, value, false);
    }
    
    public static void savePersonalResource(UserTicket userTicket, String processType, String base, String value, boolean compressResource) throws BadResourceException {
        savePersonalResource(userTicket, processType, base, value, compressResource, false);
    }
    
    public static void savePersonalResource(UserTicket userTicket, String processType, String base, String value, boolean compressResource, boolean tempProfile) throws BadResourceException {
        savePersonalResource(userTicket, processType, base, value, compressResource, tempProfile, true);
    }

    /**
     * useProcessType chooses between the process-prefixed and the plain file name; the shorter
     * overloads default to uncompressed, non-temporary and process-prefixed. value.getBytes()
     * encodes with the platform default charset. Any failure, including a null value, is rethrown
     * as BadResourceException.
     */
    public static void savePersonalResource(UserTicket userTicket, String processType, String base, String value, boolean compressResource, boolean tempProfile, boolean useProcessType) throws BadResourceException {
        try {
            String res = useProcessType ? getResourceNameForUserAndProcess(userTicket, processType, base, tempProfile)
            		: getResourceNameForUser(userTicket, processType, base, tempProfile);
            ResourceLoader.save(res, value.getBytes(), compressResource);
        } catch (Exception e) {
            throw new BadResourceException(e);
        }
    }

    /**
     * Runs the comparison through the admin assistant and returns null both when security is off
     * and when no save was needed. Assistant failures are logged and then rethrown.
     */
    public static String savePersonalResourceIfChanged (String processType, String base, String value) throws BadResourceException {
        if (GlobalSystem.isUseSecurity()) {
            try {
                return SecuritySystem.getInstance().getAdminAssistant().savePersonalResourceIfChanged(GlobalSystem.getUserTicket(), processType, base, value);
            } catch (SecurityAssistantException e) {
                GlobalSystem.getLogFacility().error().write(e);
                throw new BadResourceException(e);
            }
        }
        return null;
    }

    /**
     * Once the user has a personal copy, the value is always saved. Otherwise it is compared, as
     * XML text, with the resource the profile currently resolves to, and the save is skipped when
     * they are equal. Any error during that check leaves saveNeeded true, so the value is written.
     * Returns the URL written, or null.
     */
    public static String savePersonalResourceIfChangedImpl(UserTicket userTicket, String processType, String base, String value) throws BadResourceException {
        try {
            boolean saveNeeded = true;
            String userBaseProcess = getResourceNameForUserAndProcess(userTicket, processType, base);
            try {
                if (!ResourceLoader.doesResourceExist(userBaseProcess)) {
                    String existingResource = findResourceForProcessInUserProfile(userTicket, processType, base);
                    if (existingResource != null) {
                        XMLData xml = XMLData.valueOfWithException(UtilityFunctions.loadResource(existingResource));
                        saveNeeded = !value.equals(xml.stringValue(true));
                    }
                }
            } catch (Exception e){}
            if (!saveNeeded) {
                return null;
            }
            ResourceLoader.save(userBaseProcess, value.getBytes());
            return userBaseProcess;
        } catch (Exception e) {
            throw new BadResourceException(e);
        }
    }

    
    /**
     * Uses base also as the name for the default lookup.
     */
    public static String savePersonalResourceIfChanged(String processType, String base, Object value, IEntityLoader loader) throws BadResourceException {
        return savePersonalResourceIfChanged(processType, base, base, value, loader);
    }

    /**
     * checkBase names the default resource to compare against when the user has no personal copy,
     * while base names the personal resource that is written. The loader decides equality and
     * receives null when no resource exists. Returns null when no save is needed, otherwise the
     * URL written.
     */
    public static String savePersonalResourceIfChanged(String processType, String base, String checkBase, Object value, IEntityLoader loader) throws BadResourceException {

        String existingResource = null;
        UserTicket ticket = GlobalSystem.getUserTicket();
        String userBaseProcess = buildProfileResourcePath(ticket, processType, base);
        if (personalResourceExists(ticket, processType, base)){
            existingResource = findExistingResource(userBaseProcess, DirectorySystem.getUserPreferencesHome(ticket));
        } else {
            existingResource = findDefaultResourceInUserProfile(buildProfileResourcePath(ticket, processType, checkBase));
        }
        boolean saveNeeded = !loader.areEntitiesEqual(value, (existingResource != null) ?
                                                                       loader.load(existingResource)
                                                                       : null);
        if (!saveNeeded)
            return null;

        // The save URL reads the global ticket again, while the returned URL uses the ticket read
        // on entry.
        loader.save(getResourceNameForUserAndProcess(processType, base), value);
        return getResourceNameForUserAndProcess(ticket, processType, base);
    }
    
    /**
     * Checks the process-prefixed URL; a loader error counts as absent.
     */
    public static boolean personalResourceExists(UserTicket ticket, String processType, String base){
        String strResource = getResourceNameForUserAndProcess(ticket, processType, base);
        try {
			if (!ResourceLoader.doesResourceExist(strResource))
			    return false;
		} catch (ResourceLoaderException e) {
			return false;
		}
        return true;
    }
    
    /**
     * A lazily created shared filler that is not synchronized. Each later call to
     * getSystemVariablesValueFiller rebinds its ticket to the current global ticket, so all
     * callers share one ticket field.
     */
    private static SysVarValueFiller systemVariablesValueFiller;

    public static IValueFiller getSystemVariablesValueFiller() {
        // On first creation the constructor already takes the global ticket, so the else branch
        // runs only on later calls.
        if (systemVariablesValueFiller == null) {
            systemVariablesValueFiller = new SysVarValueFiller("'");
        } else {
            systemVariablesValueFiller.setUserTicket(GlobalSystem.getUserTicket());
        }
        return systemVariablesValueFiller;
    }

    public static boolean isSystemVariable(String key) {
        return key != null && key.startsWith(sysVarPrefix);
    }

    /**
     * Resolves the key passed as context to the user name, the user's groups, the members of a
     * security group, or otherwise a Java system property of that name.
     */
    public static class SysVarValueFiller implements IValueFiller {
        private String quote;
        private UserTicket userTicket;

        
        public SysVarValueFiller(String strQuote){
            this(strQuote, GlobalSystem.getUserTicket());
        }

        public SysVarValueFiller(String strQuote, UserTicket ticket){
            quote = strQuote;
            userTicket = ticket;
        }

        
        public void setUserTicket(UserTicket ticket){
            userTicket = ticket;
        }


        @Override
        public boolean fillValue(Object context, Value value) {
            value.setType(3);
            String strKey = context.toString();
            // This is a prefix match, so "SysVar_UserName|\"" is accepted. The text after "|"
            // overrides the quote, giving "\"alice\"" for user alice.
            if (strKey.startsWith(VAR_USER_NAME)) {
                String strQuote = quote;
                int sep = strKey.indexOf('|');
                if (sep >= 0) {
                    strQuote = strKey.substring(sep + 1);
                }
                value.setValue(strQuote + userTicket.getUserId() + strQuote);
            } else if (strKey.startsWith(VAR_USER_GROUPS)) {
                if (GlobalSystem.isUseSecurity()) {
                    try {
                        // "=n" selects the ancestor level. Level 1, the default, gives the user's
                        // direct groups, and each further level replaces the set with the parents
                        // of the previous one. So with the user in A and A under B, "=2" yields
                        // only B. A non-numeric level throws NumberFormatException out of
                        // fillValue.
                        int level = 1;
                        int numPos = strKey.indexOf('=');
                        if (numPos >= 0){
                            level = Integer.parseInt(strKey.substring(numPos + 1));
                        }
                        String[] groupsOfUser = SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(GlobalSystem.getUserTicket(), userTicket.getUserId());
                        if (level > 1) {
                            Set<String> set = new HashSet<String>(groupsOfUser.length);

                            set.addAll(Arrays.asList(groupsOfUser));
                            for (int i = 1; i < level; i++) {
                                Set<String> tmp = new HashSet<String>();
                                for (String grName : set) {
                                    tmp.addAll(Arrays.asList(SecuritySystem.getInstance().getAdminAssistant().getParentGroupsOfGroup(UserTicket.getSystemTicket(), grName)));
                                }
                                set = tmp;
                            }
                            groupsOfUser = set.toArray(new String[set.size()]);
                        }
                        // For example, groups A and B with quote "'" give "'A', 'B'". The "|"
                        // override applies only to the user name, not here.
                        value.setValue(quote + UtilityFunctions.arrayToString(groupsOfUser, quote + ", " + quote) + quote);
                    } catch (SecurityAssistantException e) {
                        GlobalSystem.getLogFacility().error().write(e);
                    }
                }
            } else if (strKey.startsWith(VAR_SECURITY_GROUP)) {
                if (GlobalSystem.isUseSecurity()) {
                    int numPos = strKey.indexOf('=');
                    //if a group name is specified, return the users of that group.
                    if (numPos >= 0 && numPos < strKey.length() - 1){
                         String groupName = strKey.substring(numPos + 1);
                        try {
                            String[] usersOfGroup = SecuritySystem.getInstance().getAdminAssistant().getUsersOfGroupRecursively(GlobalSystem.getUserTicket(), groupName);
                            // A quote of "," switches to a plain comma list without quoting, such
                            // as "u1,u2".
                            if (quote.equals(",")) {
                                value.setValue(UtilityFunctions.arrayToString(usersOfGroup, quote));
                            } else {
                                value.setValue(quote + UtilityFunctions.arrayToString(usersOfGroup, quote + ", " + quote) + quote);
                            }
                        } catch (SecurityAssistantException e) {
                            GlobalSystem.getLogFacility().error().write(e);
                        }
                    } else {
                      try {
                      List<String> result = new ArrayList<String>();
                      // This branch lists the groups of this filler's user. Users
                      // in several groups appear once for each group.
                      String[] groupsOfUser = SecuritySystem.getInstance().getAdminAssistant().getGroupsOfUser(GlobalSystem.getUserTicket(), userTicket.getUserId());
                      for (int i = 0; i < groupsOfUser.length; i++) {
                        UtilityFunctions.addAll(
                            result,
                            SecuritySystem.getInstance().getAdminAssistant().
                                getUsersOfGroupRecursively(GlobalSystem.getUserTicket(), groupsOfUser[i]));
                      }
                      if (quote.equals(",")) {
                          value.setValue(UtilityFunctions.arrayToString(result.toArray(new String[result.size()]), quote));
                      } else {
                          value.setValue(quote + UtilityFunctions.arrayToString(result.toArray(new String[result.size()]), quote + ", " + quote) + quote);
                      }
                    } catch (SecurityAssistantException e) {
                      GlobalSystem.getLogFacility().error().write(e);
                    }
                   }
                }
            } else {
        	    // Any other key, SysVar_ or not, is looked up as a system property; an unknown key
        	    // leaves the value unset.
        	    if (System.getProperty(strKey) != null) {
                    value.setValue(System.getProperty(strKey));
                }
            }
            // Reports whether a value was produced; when security is off, a SysVar group key
            // produces none.
            return !value.isNull();
        }
    }



    /**
     * Lists the three SysVar keys followed by every system property name. Holding the Properties
     * lock keeps the size and the key set consistent while the array is sized and filled.
     */
    public static String[] getSystemVariables() {
    	Properties context = System.getProperties();
        synchronized (context) {
            String[] keys = new String[3 + context.size()];
            int count = 0;
            keys[count++] = VAR_USER_NAME;
            keys[count++] = VAR_USER_GROUPS;
            keys[count++] = VAR_SECURITY_GROUP;
            for (Object key : context.keySet()) {
                keys[count++] = key.toString();
            }
            return keys;
        }
    }


    /**
     * Created by expandSystemVariables on the first listener registration; the constructor
     * subscribes it to the security system.
     */
    static class SecurityListener implements MessageListener {
    	public SecurityListener() {
    		SecuritySystem.getInstance().addSecurityListener(this);
		}
    	
		@Override
		public void onMessage(Message message) {
			// Any of the four user or group data change events leads to the same notification;
			// other messages are ignored.
			if (message instanceof SecurityAllDataIsChangedEvent ||
					message instanceof SecurityUsersDataIsChangedEvent || 
					message instanceof SecurityUserDataIsChangedEvent) {
				notifyListeners();
			} else if (message instanceof SecurityGroupsDataIsChangedEvent) {
				notifyListeners();
			}

		}
		
		/**
		 * Copies the listeners under the lock and calls them outside it. A callback can therefore
		 * register listeners without blocking on the lock, and the set is not modified during
		 * iteration.
		 */
		protected void notifyListeners() {
			Object[] listeners = null;
        	synchronized (systemVariableListeners) {
        		listeners = systemVariableListeners.toArray();
			}
        	for (Object listener : listeners) {
        		if (listener != null) {
        			((ISystemVariableListener)listener).onSystemVariableChanged();
        		}
			}

		}
    }
    
    /**
     * Implemented by callers of expandSystemVariables that need to know when security data changes
     * and their expanded text may be out of date.
     */
    public static interface ISystemVariableListener extends EventListener {
    	public void onSystemVariableChanged();
    }
}
