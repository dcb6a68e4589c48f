/*
 * Holds one facility group's name, a map of its facilities keyed by string, and the name of the
 * active server. Lookups lock the map, while the active server name is volatile and read without a
 * lock. The current facility is found by matching the active server name against each facility's
 * serverName_. getAnyAvailableFacility returns a facility marked available, for when the current
 * one can't be used.
 */
package com.zalrizo.recorddata.backup;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A data-only class that stores information and current state of a group 
 * of record facilities
 * 
 * <ul>
 *   <li>A unique name, and the name for its facilities</li>
 *   <li>A list of facility instances that belong to this group</li>
 *   <li>Current active server name</li>
 * </ul>
 */
public class RDFacilityGroupInfo implements Serializable {
    private static final long serialVersionUID = -3536688451685768907L;

    //==========================================================================
    RDFacilityGroupInfo(String groupName, String initServerName) {
        name_ = groupName;
        facilityInfos_ = new HashMap<String, RDFacilityInfo>(4);
        selectServer(initServerName);
    }
    
    
    
    public String getName() { 
        return name_; 
    }
    
    /**
     * Returns all facilities belonging to this group
     * 
     * @return The map of facilities
     */
    public Map<String, RDFacilityInfo> getFacilityInfos() { 
        // Returns the map itself rather than a copy, so changes made through it affect this group.
        return facilityInfos_;     
    }
    
    public String getActiveServerName() {
        return activeServerName_;
    }
    
    /**
     * Returns false when the name is applied and true when it is null or empty; in that case the
     * previous server name is kept.
     */
    boolean selectServer(String newServerName) {
        boolean result = false;
        if (newServerName != null && !newServerName.isEmpty()) {
            activeServerName_ = newServerName;
        } else {
            result = true;
        }
        
        return result;
    }
    
    public RDFacilityInfo getCurrentFacility() {
        // The volatile field is read once into a local, so the lookup uses a single value.
        String serverName = activeServerName_;
        return getFacilityForServer(serverName);
    }

    public RDFacilityInfo getFacility(String key) {
        synchronized (facilityInfos_) {
           return facilityInfos_.get(key);
        }
    }
    
    public RDFacilityInfo getFacilityForServer(String serverName) {
        RDFacilityInfo currentFacility = null;
        if (serverName != null) {
            synchronized (facilityInfos_) {
                // If several facilities share a server name, the first one in HashMap order is
                // returned; a null name returns null without taking the lock.
                for (RDFacilityInfo facInfo : facilityInfos_.values()) {
                    if (serverName.equals(facInfo.serverName_)) {
                        currentFacility = facInfo;
                        break;
                    }
                }
            }
        }
        
        return currentFacility;
    }
    
    // Use this method to get the active facility if the current facility is not available.
    public RDFacilityInfo getAnyAvailableFacility() {
        synchronized (facilityInfos_) {
            // Iteration follows HashMap order, so which available facility is returned is not
            // fixed; null is returned when none is available.
            for (RDFacilityInfo facInfo : facilityInfos_.values()) {
                if (facInfo.isAvailable_) {
                    return facInfo;
                }
            }
        }
        return null;
    }
    
    //==========================================================================
    @Override
    public String toString () {
        // Example: group G on server S1, with f1 available on S1 in process p1 and f2 unavailable
        // on S2 in process p2, gives FacilityGroup[G(S1), +f1@S1 from G in p1, [-f2@S2 from G in
        // p2]].
        StringBuilder sb = new StringBuilder("FacilityGroup[");
        sb.append(getName()).append('(').append(activeServerName_).append(')');
        
        boolean needComma = false;
        RDFacilityInfo currentFacilityInfo = getCurrentFacility();
        if (currentFacilityInfo != null) {
            sb.append(", ").append(currentFacilityInfo.getShortString());
        }

        sb.append(", [");

        synchronized (facilityInfos_) {
            for (RDFacilityInfo info : facilityInfos_.values()) {
                // The current facility was already written before the bracket, so it is skipped
                // here by identity.
                if (currentFacilityInfo == info) continue;
                
                if (needComma) {
                    sb.append(", ");
                } else {
                    needComma = true;
                }
                sb.append(info.getShortString());
            }
            sb.append("]]");
        }
        
        return sb.toString();
    }
    
    //==========================================================================
    private String name_;
    private Map<String, RDFacilityInfo> facilityInfos_;
    
    /**
     * Volatile, so other threads see a server switch without taking the map lock.
     */
    private volatile String activeServerName_;
}
