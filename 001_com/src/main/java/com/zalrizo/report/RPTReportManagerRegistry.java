/*
 * Keeps one process-wide registry of report managers keyed by name, held in a static instance that
 * getInstance returns only after initialize has stored it. Managers live in a concurrent map, and
 * when a registration leaves the map with exactly one entry, that manager becomes the default.
 * Lookups with a null name go to the default. Names with no exact match are retried once after
 * environment-variable substitution. uninitialize clears the default, then unregisters and
 * uninitializes every manager before dropping the instance.
 */
package com.zalrizo.report;

import com.zalrizo.report.distribution.RPTCannotConnectException;
import com.zalrizo.report.distribution.RPTReportManagerProxy;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RPTReportManagerRegistry {

    private static RPTReportManagerRegistry instance;

    public static void initialize() {
        initialize(new RPTReportManagerRegistry());
    }

    public static void initialize(RPTReportManagerRegistry instance) {
        // A second call without uninitialize in between throws, so an existing registry is never
        // silently replaced.
        if (isInitialized())
            throw new IllegalStateException("Already initialized");

        RPTReportManagerRegistry.instance = instance;
    }

    public static boolean isInitialized() {
        return getInstance() != null;
    }

    public static RPTReportManagerRegistry getInstance() {
        return instance;
    }

    /**
     * Safe to call when nothing is initialized; it then only sets the already-null instance to
     * null.
     */
    public static void uninitialize() {
        if (instance != null) {
            instance.unregisterAllManagers();
        }

        RPTReportManagerRegistry.instance = null;
    }

    private Map<String, IRPTReportManager> managers = new ConcurrentHashMap<String, IRPTReportManager>(
            11);
    private String defaultManagerName = null;

    public int getRegisteredManagerCount() {
        return managers.size();
    }

    public String[] getRegisteredManagerNames() {
        String[] res = new String[managers.size()];
        managers.keySet().toArray(res);

        return res;
    }

    public void registerManager(IRPTReportManager manager) {
        String managerName = manager.getName();

        // A manager with an already used name replaces the old entry and leaves the size
        // unchanged. Registering a second name therefore never moves the default.
        managers.put(managerName, manager);
        // The size check means the next manager registered after the map has been emptied also
        // becomes the default.
        if (managers.size() == 1)
            setDefaultManagerName(managerName);
    }

    public void unregisterManager(String managerName) {
        // Compares by value, so any string equal to the default name is refused.
        if (defaultManagerName != null && defaultManagerName.equals(managerName))
            throw new IllegalArgumentException("Manager \"" + managerName
                    + "\" is default in system, it cannot be unregistered");

        managers.remove(managerName);
    }

    public boolean isManagerRegisteredWithName(String managerName) {
        return managers.containsKey(managerName);
    }

    public IRPTReportManager getReportManager(String managerName) {

        IRPTReportManager mgr;

        // A null name resolves to the default manager, which throws IllegalStateException if no
        // default is set.
        if (managerName == null) {
            mgr = getReportManager();
        } else {
            mgr = managers.get(managerName);

            // The literal name is tried first. On a miss, the name is looked up again with
            // environment variables substituted. A parse failure is logged and the method returns
            // null.
            if (mgr == null) {
                try {
                    mgr = managers
                            .get(UtilityFunctions
                                    .substituteEnvironmentVariables(managerName));
                } catch (ParseException pe) {
                    GlobalSystem.getLogFacility().error().write(pe);
                }
            }
        }

        return mgr;
    }

    protected String getDefaultManagerName() {
        return defaultManagerName;
    }

    public void setDefaultManagerName(String defaultManagerName) {
        // A null argument is ignored, so this method can never clear the default once it is set.
        if (defaultManagerName != null) {
            if (!isManagerRegisteredWithName(defaultManagerName))
                throw new IllegalArgumentException(
                        "There is no report manager with name \""
                                + defaultManagerName + "\"");

            this.defaultManagerName = defaultManagerName;
        }
    }

    public IRPTReportManager getReportManager() {
        if (getDefaultManagerName() == null)
            throw new IllegalStateException(
                    "Unable to detect default report manager. Set default report manager name first.");

        return getReportManager(getDefaultManagerName());
    }

    protected void unregisterAllManagers() {
        // The default is cleared first because unregisterManager refuses to remove the default
        // name. Without this, the loop would throw on that manager.
        defaultManagerName = null;
        String[] names = getRegisteredManagerNames();

        for (String name : names) {
            // The manager is fetched before removal so it can still be uninitialized after it
            // leaves the map.
            IRPTReportManager mgr = getReportManager(name);

            unregisterManager(name);
            mgr.uninitialize();
        }
    }

    /**
     * Reconnect all remote managers.
     */
    public static void reconnectToAllReportManagers() {
        RPTReportManagerRegistry reg = getInstance();
        if (reg != null) {
            // Only proxy managers are reconnected. A failed reconnect is logged and the loop moves
            // on to the remaining managers.
            for (IRPTReportManager m : reg.managers.values()) {
                if (m instanceof RPTReportManagerProxy) {
                    try {
                        ((RPTReportManagerProxy) m).reconnect();
                    } catch (RPTCannotConnectException e) {
                        GlobalSystem.getLogFacility().error().write(e);
                    }
                }
            }
        }
    }
}
