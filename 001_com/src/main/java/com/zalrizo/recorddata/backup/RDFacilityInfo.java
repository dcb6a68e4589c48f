package com.zalrizo.recorddata.backup;

import java.io.Serializable;

/**
 * A data-only class that describes one record facility of a facility group.
 */
public class RDFacilityInfo implements Serializable {
    private static final long serialVersionUID = -185740027039082017L;
    
    //==========================================================================
    public String facilityName_;
    public String facilityGroupName_;
    public String serverName_;            // name of server on which it's running; E.g. machine name
    public String processName_;           // name of process in which it is running
    public boolean isAvailable_;         // Whether it's an available facility

    //==========================================================================
    RDFacilityInfo(String facilityName, String facilityGroupName, String serverName, 
            String processName, boolean isAvailable) {
        facilityName_ = facilityName;
        serverName_ = serverName;
        facilityGroupName_ = facilityGroupName;
        processName_ = processName;
        isAvailable_ = isAvailable;
    }
    
    /**
     * Format is "+name@server from group in process", where '+' means available and '-' means
     * unavailable.
     */
    public String getShortString() {
        StringBuilder sb = new StringBuilder();
        sb.append(isAvailable_ ? '+' : '-');
        sb.append(facilityName_);
        sb.append('@').append(serverName_);
        sb.append(" from ").append(facilityGroupName_);
        sb.append(" in ").append(processName_);
        return sb.toString();
    }
    
    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder();
        sb.append("RDFacilityInfo[");
        sb.append(getShortString());
        sb.append(']');
        return sb.toString();
    }

}
