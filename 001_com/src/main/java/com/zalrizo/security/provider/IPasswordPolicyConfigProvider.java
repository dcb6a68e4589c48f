package com.zalrizo.security.provider;

/**
 * Supplies the password policy thresholds. The XML-backed implementation returns zero for any
 * value that is not configured.
 */
public interface IPasswordPolicyConfigProvider
{
    /**
     * Returns the user password minimal length policy
     *
     * @return The user password minimal length policy
     */
    public int getPasswordMinLength();

    /**
     * Returns the minimal number of alphabetic characters allowed in the user
     * password
     *
     * @return The minimal number of alphabetic characters allowed in the user
     *         password
     */
    public int getPasswordMinAlphabeticCharacters();

    /**
     * Returns the minimal number of numeric characters allowed in the user
     * password
     *
     * @return The minimal number of numeric characters allowed in the user
     *         password
     */
    public int getPasswordMinNumericCharacters();
}
