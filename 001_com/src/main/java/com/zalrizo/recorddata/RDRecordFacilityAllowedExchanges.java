package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Holds allowed exchanges for a set of facilities including 'primary exchange check' flags.
 * @see #checkForPrimaryExchange(String)
 */
public class RDRecordFacilityAllowedExchanges implements Serializable, Cloneable
{
    public final static String ALL_EXCHANGES = "*";
    public final static String EXCHANGES_DELIMITER = ",";
    private static final long serialVersionUID = 8603409655560922955L;
    /**
     * Allowed exchanges settings for a single facility.  
     * 
     * <p>If the checkPrimaryExchangeFlag is <code>false</code>, than the {@link #getAllowedExchanges()} may be treated as following:<ul>
     * <li><code>null</code> - all exchanges allowed;
     * <li>non empty {@link ArrayList} - only exchanges from this list allowed;
     * <li>empty list - no exchange allowed;
     * </ul>
     * 
     */
    public static class FacilityExchangesInfo implements Serializable, Cloneable
    {
            private static final long serialVersionUID = 5545391810781236341L;
            private String facilityName;
            /**
             * If <code>true</code> - allowed exchanges will be checked against the primary exchange;
             * if <code>false</code> the allowed exchanges checked against the exchange specified in PN.
             */
            private boolean checkPrimary;
            
            private ArrayList<String> allowedExchanges;

            /**
             * Constructs a new instance.
             * @param facilityName
             * @param checkPrimary if <code>true</code> than the search will be performed in primary provider exchanges;
             * otherwise in the value from provider name (PN)
             * @param allowedExchanges
             */
            public FacilityExchangesInfo(String facilityName, boolean checkPrimary, String allowedExchanges)
            {
                this.facilityName = facilityName;
                this.checkPrimary = checkPrimary;

                // null or "*" means every exchange is allowed; a list that ends up empty means
                // none are.
                if(allowedExchanges == null || ALL_EXCHANGES.equals(allowedExchanges)) {
                    this.allowedExchanges = null;
                } else {
                    final ArrayList<String> exchangesToCheck = new ArrayList<String>();
                    // Duplicates are removed before trimming, so " A" and "A" both survive as "A".
                    // Blank entries are dropped.
                    String[] exchs = UtilityFunctions.distinctArray(allowedExchanges.split(EXCHANGES_DELIMITER));
                    for(int i = 0; i < exchs.length; i++) {
                        String oneEx = exchs[i].trim();
                        if(oneEx.length() > 0) {
                            exchangesToCheck.add(oneEx);
                        }
                    }

                    this.allowedExchanges = exchangesToCheck;
                }
            }
            
            /**
             * Constructs a new instance.
             * @param facilityName
             * @param checkPrimary if <code>true</code> than the search will be performed in primary provider exchanges;
             * otherwise in the value from provider name (PN)
             * @param allowedExchanges
             */
            public FacilityExchangesInfo(String facilityName, boolean checkPrimary, ArrayList<String> allowedExchanges)
            {
                this.facilityName = facilityName;
                this.checkPrimary = checkPrimary;
                this.allowedExchanges = allowedExchanges;
            }

            public ArrayList<String> getAllowedExchanges () {
                return allowedExchanges;
            }

            public void setAllowedExchanges(ArrayList<String> allowedExchanges) {
                this.allowedExchanges = allowedExchanges;
            }
            
            public boolean checkPrimaryExchange() {
                return checkPrimary;
            }
            
            public void setCheckPrimary(boolean checkPrimary) {
                this.checkPrimary = checkPrimary;
            }

            public String getFacilityName() {
                return facilityName;
            }

            public void setFacilityName(String facility) {
                this.facilityName = facility;
            }

            /**
             * The exchange list is copied so the clone and the original can be changed
             * independently.
             */
            public Object clone()
            {
                FacilityExchangesInfo obj = null;
                try {
                    obj = (FacilityExchangesInfo) super.clone();
                } catch (CloneNotSupportedException e) {
                    GlobalSystem.getLogFacility().error().write(
                            "Failed to clone facility allowed exchanges data: " + e);
                }
                // These two fields were already copied by super.clone(); only the list needs the
                // separate copy.
                obj.facilityName = facilityName;
                obj.checkPrimary = checkPrimary;
                if(allowedExchanges == null) {
                    obj.allowedExchanges = null;
                } else {
                    obj.allowedExchanges = (ArrayList<String>)allowedExchanges.clone();
                }
                return obj;
            }
            
            public String toString()
            {
                StringBuilder sb = new StringBuilder();
                sb.append(facilityName);
                if(checkPrimaryExchange()) {
                    sb.append(": check primary, ");
                } else {
                    sb.append(": check individual, ");
                }
                ArrayList<String> exchanges = getAllowedExchanges();
                if(exchanges == null) {
                    sb.append("all exchanges are allowed.");
                } else if(exchanges.size() == 0) {
                    sb.append("no exchanges are allowed.");
                } else {
                    sb.append("allowed exchanges: ");
                    sb.append(exchanges.toString());
                    sb.append('.');
                }
                return sb.toString();
            }
            
    }

    /**
     * Keys: facilityName for which exchanges settings; values FacilityExchangesInfo object 
     * Access to this map MUST be externally synchronized
     */
    private HashMap<String, FacilityExchangesInfo> facilityExchanges;

    /**
     * Constructs instance.
     * @param list must not be <code>null</code>
     * @throws NullPointerException if the list is <code>null</code>
     */
    public RDRecordFacilityAllowedExchanges(ArrayList<FacilityExchangesInfo> list)
    {
        // Entries are stored without cloning, so later changes to the supplied infos show up here.
        this.facilityExchanges = new HashMap<String, FacilityExchangesInfo>(list.size());
        this.putAllFacilities(list, false);
    }

    /** 
     * Returns allowed exchanges for some facility as arraylist or null value.
     * @param facilityName
     * @return allowed exchanges for some facility as arraylist or <code>null</code> if specified facility name does not exists.
     * @see #checkForPrimaryExchange(String)
     */
    public synchronized ArrayList<String> getAllowedExchanges (String facilityName) {
        // null means two things here: the facility is unknown, or all exchanges are allowed. Use
        // getFacilityInfo to tell them apart.
        FacilityExchangesInfo feinfo = facilityExchanges.get(facilityName);
        ArrayList<String> rc = null;
        if(feinfo != null) {
            rc = feinfo.getAllowedExchanges();
        }
        return rc;
    }
    
    /** 
     * @param facilityName
     * @return <code>true</code> if for specified facility name the primary exchange check needs to be performed; <code>false</code> or if specified facility name does not exists.
     */
    public synchronized boolean checkForPrimaryExchange(String facilityName) {
        FacilityExchangesInfo feinfo = facilityExchanges.get(facilityName);
        boolean rc = false;
        if(feinfo != null) {
            rc = feinfo.checkPrimaryExchange();
        }
        return rc;
    }
    
    /**
     * @return names of the facilities stored in object
     */
    public synchronized String[] getFacilities()
    {
        return facilityExchanges.keySet().toArray(new String[facilityExchanges.size()]);
    }
    
    /**
     * @param facility
     * @return Facility info or <code>null</code> if this facility was not configured.
     */
    public synchronized FacilityExchangesInfo getFacilityInfo(String facility)
    {
        return this.facilityExchanges.get(facility);
    }

    /**
     * Merges all facility exchanges from specified object into this object. 
     */
    public synchronized void merge(RDRecordFacilityAllowedExchanges another)
    {
        // Reads the other object's map without holding its lock.
        Collection<FacilityExchangesInfo> stuffToMerge = another.facilityExchanges.values();
        
        for (FacilityExchangesInfo merged : stuffToMerge) {
            FacilityExchangesInfo ours = getFacilityInfo(merged.getFacilityName());
            if(ours == null) {
                // A new facility is cloned in, so later merges do not change the other object's
                // info.
                this.putFacility(merged, true);
            } else {
                // merge check primary: if this param is true at least once - it true
                ours.checkPrimary |= merged.checkPrimaryExchange();
                // merge allowed exchanges
                ArrayList<String> oursExchanges = ours.getAllowedExchanges(); 
                // If ours is already null (all allowed), it stays unrestricted no matter what is
                // merged in.
                if(oursExchanges != null) { // we have limited allowed exchanges list
                    ArrayList<String> mergedExchanges = merged.getAllowedExchanges();
                    if(mergedExchanges == null) { // facility has no exchanges filtered list
                        ours.setAllowedExchanges(null); // drop our exchanges filter
                        // Re-putting the same object under the same key changes nothing in the
                        // map.
                        this.putFacility(ours, false);
                    } else {
                        // add only new exchanges because no need to add duplicates
                        for(String oneMerged : mergedExchanges) {
                            if(oursExchanges.contains(oneMerged) == false) {
                                // Adds to the list in place; the list may be shared with the
                                // original owner of an info added without cloning.
                                oursExchanges.add(oneMerged); // merged exchange not found in our list - add
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Clones the instance. The clone of each {@link FacilityExchangesInfo} object
     * is performed by that item's <code>clone()</code> method.
     * @see #putFacility(FacilityExchangesInfo, boolean)
     */
    public Object clone() throws CloneNotSupportedException
    {
        final RDRecordFacilityAllowedExchanges rc = (RDRecordFacilityAllowedExchanges)super.clone();
        // A fresh map is needed; otherwise super.clone() would leave the clone sharing this map.
        rc.facilityExchanges = new HashMap<String, FacilityExchangesInfo>(this.facilityExchanges.size());
        // NOTE use polimorphic cloning of elements
        rc.putAllFacilities(this.facilityExchanges.values(), true);
        return rc;
    }
    
    /**
     * Returns the object state as short string.
     */
    public String toString()
    {
        // Not synchronized; reads the map without the lock.
        return facilityExchanges.size() + " facilities.";
    }
    
    /**
     * Returns full value of this object.
     */
    public String getStringValue()
    {
        StringBuilder buf = new StringBuilder();
        for(FacilityExchangesInfo fe : facilityExchanges.values()) {
            if(buf.length() > 0 ) buf.append("\n");
            buf.append(fe.toString());
        }
        return buf.toString();
    }

    /**
     * Adds specified facility exchanges info as it is into the object. 
     * @param fe the facilityExchanges to set
     */
    public synchronized void add(FacilityExchangesInfo fe)
    {
        putFacility(fe, false);
    }

    /**
     * Removes specified facility exchanges info from the object.
     * @return previous facility info or <code>null</code> if this facility has not
     * been configured
     */
    public synchronized FacilityExchangesInfo remove(String facilityName)
    {
        return this.facilityExchanges.remove(facilityName);
    }

    /**
     * Stores specified facility exchanges info into the object
     * by the facility name.
     */
    private synchronized void putFacility(FacilityExchangesInfo fe, boolean clone)
    {
        // Keyed by facility name, so a later info for the same name replaces the earlier one.
        this.facilityExchanges.put(fe.getFacilityName(), clone ? (FacilityExchangesInfo)fe.clone() : fe);
    }

    /**
     * Add all facility exchanges 
     * @param facilities the facility exchanges to add
     */
    private synchronized void putAllFacilities(Collection<FacilityExchangesInfo> facilities, boolean clone)
    {
        for(FacilityExchangesInfo fe : facilities) {
            putFacility(fe, clone);
        }
    }
}
