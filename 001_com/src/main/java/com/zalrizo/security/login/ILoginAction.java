package com.zalrizo.security.login;

/**
 * What a login module does with the credentials it has gathered (from the configuration, the
 * console or a dialog): typically it logs in with the authenticator and installs the ticket.
 */
public interface ILoginAction
{
    /**
     * @param userName the user name gathered by the login module
     * @param password the password gathered by the login module
     * @return true if the login has succeeded
     */
    boolean login(String userName, String password);
}
