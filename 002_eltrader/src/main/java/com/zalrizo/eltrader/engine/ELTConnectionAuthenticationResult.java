package com.zalrizo.eltrader.engine;

/**
 * A class representing the result of processing of a logon message received from a client
 * by ELTServer. An instance of this class puts together an enumeration value of possible
 * connection authentication choices and a descriptive message explaining the choice.
 */
public final class ELTConnectionAuthenticationResult {

    /**
     * Default message for authentication failure description is "Unknown reason.".
     */
    public final static String DEFAULT_DESCRIPTION = "Unknown reason.";

    /**
     * Static instance of this class for authentication success result.
     */
    public final static ELTConnectionAuthenticationResult SUCCESS =
        new ELTConnectionAuthenticationResult();

    /**
     * Static instance of this class for the general case of authentication failure result. This result
     * will lead to closing the connection without sending the logout message to the client.
     */
    public final static ELTConnectionAuthenticationResult DEFAULT_FAILURE =
        createFailureResult(
            ELTConnectionAuthenticationFailureTreatment.DISCONNECT_WITHOUT_LOGOUT, DEFAULT_DESCRIPTION);

    /**
     * Both arguments are required. An empty description is replaced by DEFAULT_DESCRIPTION, so a
     * failure always carries some text.
     */
    public static ELTConnectionAuthenticationResult
        createFailureResult(ELTConnectionAuthenticationFailureTreatment failureTreatment, String description)
    {
        if(failureTreatment == null || description == null) throw new NullPointerException();
        return new ELTConnectionAuthenticationResult(failureTreatment,
            description.length()>0 ? description : DEFAULT_DESCRIPTION);
    }

    /**
     * Getter for the authentication failure treatment member of this result. For the value of <code>null</code>
     * indicating that the connection is allowed, see SUCCESS.
     * @return authentication failure treatment member of this result to be returned to the authenticator.
     *     Can be <code>null</code> in case when the authentication is successfull.
     * @see ELTConnectionAuthenticationResult#SUCCESS
     * @see ELTConnectionAuthenticationResult#DEFAULT_FAILURE
     */
    public ELTConnectionAuthenticationFailureTreatment getFailureTreatment() {
        // This is null only for SUCCESS, because the factory rejects a null treatment; callers can
        // treat null as success.
        return failureTreatment;
    }

    /**
     * Getter for the description member of this result. For the meaning of the initial value,
     * see DEFAULT_DESCRIPTION.
     * @return description string to be returned to the authenticator
     * @see ELTConnectionAuthenticationResult#DEFAULT_DESCRIPTION
     */
    public String getDescription() {
        return description;
    }

    /**
     * Used only for SUCCESS, whose treatment and description are both null.
     */
    private ELTConnectionAuthenticationResult() {
        this(null, null);
    }

    private ELTConnectionAuthenticationResult(ELTConnectionAuthenticationFailureTreatment failureTreatment,
                                              String description)
    {
        this.failureTreatment = failureTreatment;
        this.description = description;
    }

    private final ELTConnectionAuthenticationFailureTreatment failureTreatment;
    private final String description;
}
