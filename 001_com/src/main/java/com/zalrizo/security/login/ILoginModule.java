package com.zalrizo.security.login;

/**
 * A way to log in, registered in the {@link LoginModuleFactory} under a login kind.
 */
public interface ILoginModule
{
    /**
     * Gathers the credentials and hands them to the action.
     *
     * @param loginAction action to execute with the credentials
     * @param params parameters of the login, for example user name and password
     * @return true if the login has succeeded
     */
    boolean login(ILoginAction loginAction, Object[] params);
}
