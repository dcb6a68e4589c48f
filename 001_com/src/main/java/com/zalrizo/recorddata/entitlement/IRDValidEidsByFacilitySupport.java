/*
 * Looks up, for each facility name, a complementable set of valid entity ids.
 */
package com.zalrizo.recorddata.entitlement;

import com.zalrizo.util.complset.ComplementableSet;

public interface IRDValidEidsByFacilitySupport {
    
    ComplementableSet<String> getValidEidsByFacility(String facilityName);

}
