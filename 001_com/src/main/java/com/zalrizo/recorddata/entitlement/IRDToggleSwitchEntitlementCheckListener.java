/*
 * Entitlement check listener that also carries an enabled flag callers can read and set.
 */
package com.zalrizo.recorddata.entitlement;

public interface IRDToggleSwitchEntitlementCheckListener extends IRDEntitlementCheckListener {
    
    boolean isEnabled();
    
    void setEnabled(boolean value);
}
