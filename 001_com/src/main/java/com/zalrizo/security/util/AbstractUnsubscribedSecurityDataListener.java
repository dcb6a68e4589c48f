/*
 * Gives the base listener an unsubscribe method that removes it from the security system it joined
 * when constructed.
 */
package com.zalrizo.security.util;

import com.zalrizo.security.SecuritySystem;

public abstract class AbstractUnsubscribedSecurityDataListener extends AbstractSecurityDataListener {

    public AbstractUnsubscribedSecurityDataListener(String permissionName) {
        super(permissionName);
    }

    public void unsubscribe() {
        SecuritySystem.getInstance().removeSecurityListener(this);        
    }
}
