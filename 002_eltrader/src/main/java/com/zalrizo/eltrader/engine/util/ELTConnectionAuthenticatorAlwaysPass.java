/*
 * Supplies a single shared authenticator that accepts every message, returning the SUCCESS result
 * without examining it.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTConnectionAuthenticationResult;
import com.zalrizo.eltrader.engine.IELTConnectionAuthenticator;
import com.zalrizo.eltrader.message.ELTMessage;

public class ELTConnectionAuthenticatorAlwaysPass implements
        IELTConnectionAuthenticator {

    private static final ELTConnectionAuthenticatorAlwaysPass instance = new ELTConnectionAuthenticatorAlwaysPass();

    public static IELTConnectionAuthenticator getInstance() {
        return instance;
    }

    @Override
    public ELTConnectionAuthenticationResult authenticate(ELTMessage message) {
        return ELTConnectionAuthenticationResult.SUCCESS;
    }

    /**
     * Private so that getInstance's static instance is the only one created.
     */
    private ELTConnectionAuthenticatorAlwaysPass() {

    }

}
