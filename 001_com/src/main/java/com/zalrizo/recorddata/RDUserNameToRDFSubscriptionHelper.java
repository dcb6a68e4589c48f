/*
 * Collects, per record path, the user name to send to a record facility proxy before it
 * subscribes, and pushes those names as the facility property userNameForRDFSubscriptions. A
 * helper exists only for proxies named in the system property
 * listOf_RDFs_toSendUserNameBeforeSubscriptionsTo; updateMap, through processUpdate, fills the
 * shared userNames map, and provideUserNameBeforeSubscriptions reads it under the same lock. Debug
 * logging of names is switched on or off at run time through a global variable keyed by the proxy
 * name.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.GlobalVariableRegistry;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.ThreadUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RDUserNameToRDFSubscriptionHelper {

    private final HashMap<String, String> userNames;
    private final IRDRecordFacilityProxy proxy;
    /**
     * Written by the global variable listener; Boolean.valueOf makes it true only for the text
     * true, in any letter case.
     */
    private boolean logUserNames;

    public RDUserNameToRDFSubscriptionHelper(IRDRecordFacilityProxy proxy) {
        this.proxy = proxy;
        userNames = new HashMap<String, String>(1000);
        registerLogListener(proxy.getName());
        GlobalSystem.getLogFacility().info().write(getClass().getSimpleName(), "created for " + this.proxy.getName());
    }

    private void registerLogListener(final String proxyName) {
        // For a proxy named X the watched variable is X.Proxy.logUserNameForRDFSubscription.
        GlobalVariableRegistry.getInstance().addListener(proxyName + ".Proxy." + "logUserNameForRDFSubscription",
            new GlobalVariableRegistry.IGlobalVariableListener() {
                public void onEvent(GlobalVariableRegistry.GlobalVariableEvent event) {
                    logUserNames = Boolean.valueOf (event.getValue());
                }
            }
        );
    }
    
    public synchronized void provideUserNameBeforeSubscriptions(String... paths) throws RDException {
        HashMap<String, String> usersToSend = null;
        synchronized (userNames) {
            // Nothing is sent until at least one user name has been stored; after that each
            // requested path is sent, with null for paths that have no stored user.
            if (userNames.size() > 0) {
                usersToSend = new HashMap<String, String>(paths.length);
                for (String name : paths) {
                    usersToSend.put(name, userNames.get(name));
                }
            }
        }
        if (usersToSend != null) {
            if (logUserNames) {
                GlobalSystem.getLogFacility().debug().write(proxy.getName(),
                        "calling RDF#setFacilityProperty("
                                + "userNameForRDFSubscriptions" + ", " + UtilityFunctions.mapToString(usersToSend, ",", "{}", "", ": ") + ")"
                                + ", stack: " + ThreadUtils.threadStackToString());
            }
            // The facility is called after the userNames lock is released, so map updates are not
            // held up by the proxy call.
            proxy.setFacilityProperty("userNameForRDFSubscriptions", usersToSend);
        }
    }

    public void updateMap(Object data) {
        synchronized (userNames) {
            processUpdate(proxy.getName(), logUserNames, data, userNames);
        }
    }

    public static RDUserNameToRDFSubscriptionHelper initializeUserNameToRDFSubscriptionHelper(IRDRecordFacilityProxy proxy) {
        RDUserNameToRDFSubscriptionHelper helper = null;
        // The comma-separated list is sorted so that binarySearch can test for the proxy name,
        // which must match an item exactly. When the name is absent, null is returned and the
        // caller gets no helper.
        String[] rdfsForExchangesWithRDF = System.getProperty("listOf_RDFs_toSendUserNameBeforeSubscriptionsTo", "").split(",");
        Arrays.sort(rdfsForExchangesWithRDF);
        boolean contains = Arrays.binarySearch(rdfsForExchangesWithRDF, proxy.getName()) >= 0;
        if (contains) {
            helper = new RDUserNameToRDFSubscriptionHelper(proxy);
        }
        return helper;
    }

    public static void processUpdate(String proxyName, boolean logUserNames, Object data, Map<String, String> userNames) {
        if (data instanceof Map) { // a map of names to users
            Map map;
            // check type safety
            try {
                map = (Map) data;
            } catch (ClassCastException e) {
               return;
            }            
            for (Object obj : map.entrySet()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) obj;
                addUserName(proxyName, logUserNames, userNames, entry.getKey(), entry.getValue());
            }
        } else if (data instanceof String[]) { // a single name/user pair
            // check type safety
            String[] userMapping;
            try {
                userMapping = (String[])data;
            } catch (ClassCastException e) {
               return;
            }
            // check that it is a pair
            if (userMapping.length == 2) 
                addUserName(proxyName, logUserNames, userNames, userMapping[0], userMapping[1]);
        }
    }

    private static void addUserName(String proxyName, boolean logUserNames, Map<String, String> userNames, String path, String user) {
        // Null or empty users are skipped, so a stored name is never cleared; a later non-empty
        // user for the same path replaces it, e.g. the pair a/b and joe stores joe for a/b.
        if (user != null && !user.isEmpty()) {
            userNames.put(path, user);
            if (logUserNames) {
                GlobalSystem.getLogFacility().debug().write(proxyName, "userNameForRDFSubscriptions"
                        + ", name=" + path + ", user=" + user  + ", stack: " + ThreadUtils.threadStackToString());
            }
        }
    }

}
