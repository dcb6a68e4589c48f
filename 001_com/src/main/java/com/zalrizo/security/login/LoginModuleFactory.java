package com.zalrizo.security.login;

import com.zalrizo.security.SecurityDefs;
import com.zalrizo.util.GlobalSystem;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the login modules registered by login kind. The implicit, console and unsecurity kinds
 * are registered from the start.
 */
public class LoginModuleFactory
{
    /**
     * Created lazily by getInstance under the class lock, so concurrent first calls share one
     * factory and one set of registrations.
     */
    private static LoginModuleFactory instance = null;

    /**
     * One class per kind; a later registration for a kind replaces the earlier one.
     */
    private final Map<String, Class> loginModules = new HashMap<String, Class>();

    private LoginModuleFactory()
    {
        // These are only defaults: a caller may replace or unregister any of them.
        registerLoginModule(SecurityDefs.IMPLICIT_LOGIN_MODULE, ImplicitLoginModule.class);
        registerLoginModule(SecurityDefs.CONSOLE_LOGIN_MODULE, ConsoleLoginModule.class);
        registerLoginModule(SecurityDefs.UNSECURITY_LOGIN_MODULE, UnsecurityLoginModule.class);
    }

    public static synchronized LoginModuleFactory getInstance()
    {
        if (instance == null)
        {
            instance = new LoginModuleFactory();
        }
        return instance;
    }

    /**
     * @param loginKind the kind the module is used for
     * @param clazz a class implementing {@link ILoginModule} with a public no-argument constructor
     */
    public synchronized void registerLoginModule(String loginKind, Class clazz)
    {
        loginModules.put(loginKind, clazz);
    }

    public synchronized void unregisterLoginModule(String loginKind)
    {
        loginModules.remove(loginKind);
    }

    /**
     * Creates the login module registered for the kind; an unknown kind raises
     * NoClassDefFoundError, a class that cannot be made a login module IllegalArgumentException.
     */
    public synchronized ILoginModule createLoginModule(String loginKind)
    {
        Class clazz = loginModules.get(loginKind);
        if (clazz == null)
        {
            // An Error, not an Exception, so callers that catch Exception do not catch an unknown
            // kind.
            throw new NoClassDefFoundError("No registered login module for " + loginKind);
        }
        try
        {
            // A new module on every call. A class that does not implement ILoginModule fails the
            // cast inside the try and is reported as IllegalArgumentException.
            return (ILoginModule) clazz.getConstructor().newInstance();
        }
        catch (Exception e)
        {
            GlobalSystem.getLogFacility().error().write(e);
            throw new IllegalArgumentException("Can't create login module for " + loginKind + ": " + e);
        }
    }

    /**
     * Logs in with the user name and password passed as the first two parameters.
     */
    public static class ImplicitLoginModule implements ILoginModule
    {
        public boolean login(ILoginAction loginAction, Object[] params)
        {
            // A missing parameter becomes null; a parameter that is not a String raises
            // ClassCastException.
            String userName = params != null && params.length > 0 ? (String) params[0] : null;
            String password = params != null && params.length > 1 ? (String) params[1] : null;
            return loginAction.login(userName, password);
        }
    }

    /**
     * Asks for the user name and password on the console.
     */
    public static class ConsoleLoginModule implements ILoginModule
    {
        public boolean login(ILoginAction loginAction, Object[] params)
        {
            String userName;
            String password;
            // System.console() is null when there is no terminal, for example when input is
            // redirected; the fallback below then echoes the password.
            Console console = System.console();
            if (console != null)
            {
                userName = console.readLine("User name: ");
                char[] pw = console.readPassword("Password: ");
                // readPassword returns null at end of input.
                password = pw != null ? new String(pw) : null;
            }
            else
            {
                try
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                    System.out.print("User name: ");
                    System.out.flush();
                    userName = in.readLine();
                    System.out.print("Password: ");
                    System.out.flush();
                    password = in.readLine();
                }
                catch (IOException e)
                {
                    GlobalSystem.getLogFacility().error().write(e);
                    return false;
                }
            }
            // End of input before the user name fails without calling the action; a null password
            // is still passed on.
            return userName != null && loginAction.login(userName, password);
        }
    }

    /**
     * Used when security is off: no password is asked for; the user is the one passed as first
     * parameter, or the user of the operating system.
     */
    public static class UnsecurityLoginModule implements ILoginModule
    {
        public boolean login(ILoginAction loginAction, Object[] params)
        {
            // toString accepts any parameter type, unlike the implicit module, which casts to
            // String.
            String userName = params != null && params.length > 0 && params[0] != null
                ? params[0].toString() : System.getProperty("user.name");
            return loginAction.login(userName, null);
        }
    }
}
