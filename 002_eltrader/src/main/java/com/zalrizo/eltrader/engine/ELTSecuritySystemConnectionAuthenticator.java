/*
 * Authenticates a logon message against the security system. It reads the user name from field 553
 * and the password from field 554, and transforms the password with
 * CryptUtilities.encryptLoginPassword keyed by the user name. Authentication succeeds when
 * checkUser returns a non-null result.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.crypt.CryptUtilities;

public class ELTSecuritySystemConnectionAuthenticator implements IELTConnectionAuthenticator
{
    /**
     * A single shared failure result, which asks for disconnect with logout. It is returned both
     * for an unknown user and for any error.
     */
    private final static ELTConnectionAuthenticationResult failureResult =
        ELTConnectionAuthenticationResult.createFailureResult(ELTConnectionAuthenticationFailureTreatment.DISCONNECT_WITH_LOGOUT, "User with given username/password is not found");
    
    @Override
    public ELTConnectionAuthenticationResult authenticate( ELTMessage msg )
    {
        try {
            String userName = msg.getFieldValue( 553 ).stringValue();
            String password = CryptUtilities.encryptLoginPassword( userName, msg.getFieldValue( 554 ).stringValue() );
            
            return SecuritySystem.getInstance().getAuthenticator().checkUser( userName, password ) != null ?
                    ELTConnectionAuthenticationResult.SUCCESS : failureResult;
        } catch( Exception ex ) {
            // Any exception, such as a missing field or a security-system error, is logged and
            // mapped to the same failure, so nothing escapes authenticate.
            GlobalSystem.getLogFacility().error().write( ex );
            return failureResult;
        }
    }
}
