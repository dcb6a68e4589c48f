/*
 * Supplies a single shared authenticator that rejects every connection attempt, whatever the
 * message contains, and asks for disconnection without a logout.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.engine.ELTConnectionAuthenticationFailureTreatment;
import com.zalrizo.eltrader.engine.ELTConnectionAuthenticationResult;
import com.zalrizo.eltrader.engine.IELTConnectionAuthenticator;
import com.zalrizo.eltrader.message.ELTMessage;

public final class ELTConnectionAuthenticatorAlwaysFail implements
        IELTConnectionAuthenticator {

    private static final ELTConnectionAuthenticatorAlwaysFail instance = new ELTConnectionAuthenticatorAlwaysFail();

    public static IELTConnectionAuthenticator getInstance() {
        return instance;
    }

    /**
     * Built once and returned on every call, so all callers get the same result object.
     */
    private final ELTConnectionAuthenticationResult failureResult = ELTConnectionAuthenticationResult
            .createFailureResult(
                    ELTConnectionAuthenticationFailureTreatment.DISCONNECT_WITHOUT_LOGOUT,
                    "Configured to always fail.");

    @Override
    public ELTConnectionAuthenticationResult authenticate(ELTMessage message) {
        return failureResult;
    }

    /**
     * Private so that the static instance is the only one.
     */
    private ELTConnectionAuthenticatorAlwaysFail() {

    }

}
