package com.zalrizo.security;

import com.zalrizo.appadmin.ComponentDependencyManager;
import com.zalrizo.security.assistant.SecurityAssistantException;
import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.security.authenticator.SecurityLogoutException;
import com.zalrizo.security.login.ILoginAction;
import com.zalrizo.security.login.LoginModuleFactory;
import com.zalrizo.security.permissions.ActionPermission;
import com.zalrizo.security.permissions.BasePermission;
import com.zalrizo.security.permissions.IParameterContainer;
import com.zalrizo.security.permissions.NonGrantedPermission;
import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.util.CannotConnectException;
import com.zalrizo.util.CmdGroupHandler;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ICmdHandler;
import com.zalrizo.util.UserTicket;
import com.zalrizo.util.UtilityFunctions;

import java.io.Writer;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.SubjectDomainCombiner;

/**
 * Contains static methods to be called by external components to login and check permissions.
 */
public final class SecurityService
{
   // =========================================================================
   // variables
   // =========================================================================

   private static IPermissionProvider permissionProvider;

   /**
    * The command interpreter's group for security-related commands.
    */
   public static final String SECURITY_CMD_GROUP_NAME = "security";

   /**
    * Should be called once before services are running.
    *
    * @param permissionProvider_ internal permission provider to use.
    */
   public static synchronized void initialize(IPermissionProvider permissionProvider_)
   {
      // The field is assigned before the null check, so a null argument still overwrites any
      // earlier provider.
      permissionProvider = permissionProvider_;

      // Commands are installed on every successful call; calling this again registers them again.
      if (permissionProvider == null)
         throw new IllegalArgumentException("Internal permission provider should be specified.");

      // create and register various cmd interpreter commands
      installCmdInterpreterCommands();
   }

   /**
    * Execute action passed in with specified user ticket.
    *
    * @param userTicket ticket to use.
    * @param action action to execute.
    */
   public static final void doAs(UserTicket userTicket, final Runnable action)
   {
      // The subject is read-only and holds the ticket as its only public credential, which is
      // where extractTicket looks for it.
      Subject subject = createSubject(userTicket);
      Subject.doAs(subject, new PrivilegedAction() {
         public Object run()
         {
            action.run();
            return null;
         }
      });
   }

   /**
    * Start up login process.
    *
    * @param loginAction action to be executed on login modules.
    * @param params parameters to login.
    * @return is login has succeeded.
    */
   public static boolean login(ILoginAction loginAction, Object[] params)
   {

      // With security off, the unsecurity module is used whatever kind is configured.
      return login(
            GlobalSystem.isUseSecurity() ? SecuritySystem.getInstance().getLoginKind() : SecurityDefs.UNSECURITY_LOGIN_MODULE,
         loginAction, params);
   }

   /**
    * Start up login process.
    *
    * @param loginKind to be used login module name.
    * @param loginAction action to be executed on login modules.
    * @param params parameters to login.
    * @return is login has succeeded.
    */
   public static boolean login(String loginKind, ILoginAction loginAction, Object[] params)
   {
      // A configured custom module class replaces whatever is registered under the configured
      // login kind, and this happens on each login call.
      if (GlobalSystem.isUseSecurity())
      {
         // try to find custom Login module implementation
         String customLoginModuleClassName = SecuritySystem.getInstance().getCustomLoginModuleClassName();

         if (customLoginModuleClassName != null)
         {
            GlobalSystem.getLogFacility().debug().write("Custom Login Module was found: " + customLoginModuleClassName);
            try
            {
               // Class.forName never returns null; failure arrives as an exception, which is
               // logged and ignored, and login goes on with the module already registered.
               Class customClass = Class.forName(customLoginModuleClassName);

               if (customClass != null)
               {
                  // The custom class is registered under the configured kind, not under loginKind,
                  // so it takes effect only when the two match.
                  LoginModuleFactory.getInstance().unregisterLoginModule(SecuritySystem.getInstance().getLoginKind());
                  LoginModuleFactory.getInstance().registerLoginModule(SecuritySystem.getInstance().getLoginKind(), customClass);
                  GlobalSystem.getLogFacility().debug().write("Custom Login Module was registered: " + customLoginModuleClassName);
               }
               else
               {
                  GlobalSystem.getLogFacility().error().write("Could not instantiate custom Login Module.");
               }
            }
            catch (Exception e)
            {
               GlobalSystem.getLogFacility().error().write("Could not instantiate custom Login Module.");
               GlobalSystem.getLogFacility().error().write(e);
            }
         }

      }
      else
      {
         // Forcing the unsecurity kind here means callers cannot reach a secured module while
         // security is off.
         loginKind = SecurityDefs.UNSECURITY_LOGIN_MODULE;
      }

      // For the implicit kind the caller's params are discarded and replaced by the configured
      // credentials.
      if (loginKind.equals(SecurityDefs.IMPLICIT_LOGIN_MODULE))
      {
          String userName = SecuritySystem.getInstance().loginConfigProvider_.getImplicitUserName();
          String password = SecuritySystem.getInstance().loginConfigProvider_.getImplicitPassword();

          params = new Object[] {userName, password};
      }

      // create login module and call its login(...) method...
      return LoginModuleFactory.getInstance().createLoginModule(loginKind).login(loginAction, params);
   }

   /**
    * Centralize method, that is used for logout on different
    * logins modules.
    */
   public static void logout()
   {
      try
      {
         // Logs out the thread's current ticket; a logout failure is only logged and never reaches
         // the caller.
         SecuritySystem.getInstance().getAuthenticator().logout(GlobalSystem.getUserTicket());
      }
      catch (SecurityLogoutException ex)
      {
         GlobalSystem.getLogFacility().error().write(ex);
      }
   }

   /**
    * Start up implicit login process.
    *
    * @param userName user name.
    * @param password users password.
    * @return is login has succeeded.
    */
   public static boolean implicitLogin(String userName, String password, ILoginAction loginAction)
   {
      // Goes straight to the implicit module, skipping the security switch and the custom module
      // lookup that login performs.
      String loginKind = SecurityDefs.IMPLICIT_LOGIN_MODULE;
      Object[] parameters = new Object[] {userName, password};

      return LoginModuleFactory.getInstance().createLoginModule(loginKind).login(loginAction, parameters);
   }

   /**
    * Check permission based on the user ticket.
    * @param userTicket user ticket to be used for permission implication.
    * @param applicationName application name to use for building permission id.
    * @param applicationPermissionId permission id to use for building permission id.
    * @param externalParameters external parameters.
    * @return <code>true</code> in case permission is granted.
    */
   public static final boolean checkPermission(UserTicket userTicket, String applicationName, String applicationPermissionId, IParameterContainer externalParameters)
   {
      // With security off every check passes without building a permission.
      if (!GlobalSystem.isUseSecurity())
         return true;
      BasePermission permission = SecuritySystem.getInstance().getPermissionFactory().createPermission(applicationName, applicationPermissionId, externalParameters);
      return checkPermission(userTicket, permission);
   }

   /**
    * Check permission based upon the thread context ticket.
    * @param applicationName application name to use for building permission id.
    * @param applicationPermissionId permission id to use for building permission id.
    * @param externalParameters external parameters.
    * @return <code>true</code> in case permission is granted.
    */
   public static final boolean checkPermission(String applicationName, String applicationPermissionId, IParameterContainer externalParameters)
   {
      if (!GlobalSystem.isUseSecurity())
         return true;
      return checkPermission(GlobalSystem.getUserTicket(), applicationName, applicationPermissionId, externalParameters);
   }

   /**
    * Check if context of current execution allows to perform action delivered by permission.
    * The ticket of the subject in the current access control context is used, or the
    * thread context ticket when there is no such subject.
    *
    * @param permission permission to check against.
    */
   public static final boolean checkPermission(BasePermission permission)
   {
      // The ticket comes from a Subject.doAs subject when one is present, so doAs code is checked
      // as that user rather than as the thread ticket.
      if (!GlobalSystem.isUseSecurity())
         return true;
      UserTicket ticket = null;
      // Throws ClassCastException if the context uses a combiner of another type.
      SubjectDomainCombiner combiner = (SubjectDomainCombiner) AccessController.getContext().getDomainCombiner();
      if (combiner != null)
      {
         Subject subject = combiner.getSubject();
         // extractTicket returns null when the subject has no public credential; that null ticket
         // is passed on to the provider.
         ticket = extractTicket(subject);
      }
      else
         ticket = GlobalSystem.getUserTicket();

      return checkPermission(ticket, permission);
   }
   /**
    * Check permission based on the user ticket.
    * @param userTicket user ticket to be used for permission implication.
    * @param permission permission to use.
    */
   public static final synchronized boolean checkPermission(UserTicket userTicket, BasePermission permission)
   {
      boolean result = true;
      if (GlobalSystem.isUseSecurity())
      {
         // Permissions are looked up by name; a missing entry means denied.
         BasePermission actualPermission = permissionProvider.getPermission(userTicket, permission.getName());
         result = actualPermission != null && actualPermission.implies(permission);
      }

      return result;
   }

   /**
    * Check permission overload.
    * @param permission permission id to use.
    * @return <code>true</code> in case permission is granted.
    */
   public static final boolean checkActionPermission(String permission)
   {
      // Uses the process type as the application name and the execution parameters.
      return checkPermission(GlobalSystem.getUserTicket(), GlobalSystem.getProcessType(), permission, ActionPermission.createExecutionParameterContainer());
   }

   /**
    * Get the permission granted to the user.
    * @param userTicket user ticket to be used for permission lookup.
    * @param applicationName application name to use for building permission id.
    * @param permission permission id to use for building permission id.
    * @return granted permission, or a non-granted permission when security is not used.
    */
   public static synchronized BasePermission getGrantedPermission(UserTicket userTicket, String applicationName, String permission)
   {
      // The id is built as application name, a dot, then the permission name, so "app" and "run"
      // give "app.run".
      if (GlobalSystem.isUseSecurity())
         return permissionProvider.getPermission(userTicket, applicationName + "." + permission);
      else
         return new NonGrantedPermission(applicationName);
   }

   /**
    * Generate unique ID string (based on current system time - in milliseconds).
    * NOTE: Provided unique ID is correct only if you generate one ID per 1 milliseconds.
    *
    * @return string with generated ID
    */
   public static String generateUniqueId()
   {
      // The time zone has no effect on the value: getTime() is epoch milliseconds, e.g. 1000 ms
      // after the epoch gives "1000".
      Calendar calendar = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
      Long time = (new Long(calendar.getTime().getTime()));
      // Two calls within the same millisecond return the same id.
      return time.toString();
   }

   // =========================================================================
   // methods
   // =========================================================================

   private SecurityService()
   {
   }

   private static Subject createSubject(UserTicket userTicket)
   {
      Set userSet = new HashSet();
      userSet.add(new UserPrincipal(userTicket.getUserId()));
      Set credentialSet = new HashSet();
      credentialSet.add(userTicket);
      return new Subject(true, userSet, credentialSet, new HashSet());
   }

   private static UserTicket extractTicket(Subject subject)
   {
      UserTicket ticket = null;
      Set credentials = subject.getPublicCredentials();
      // Only the first credential is used; a credential that is not a UserTicket throws
      // ClassCastException.
      if (credentials.size() >= 1)
         ticket = (UserTicket) credentials.iterator().next();
      return ticket;
   }

   // initialize all command that are related to the security service
   protected static void installCmdInterpreterCommands()
   {
      // Registers the security commands under "security", also reachable by the alias "sec".
      CmdGroupHandler securityCmdHandler = new CmdGroupHandler();
      securityCmdHandler.registerCmdHandler(ShowUsersSecurityCmdHandler.COMMAND_NAME, new ShowUsersSecurityCmdHandler(),
                                            ShowUsersSecurityCmdHandler.DESCRIPTION, null);
      securityCmdHandler.registerCmdHandler(RefreshSecurityCmdHandler.COMMAND_NAME, new RefreshSecurityCmdHandler(),
                                            RefreshSecurityCmdHandler.DESCRIPTION, null);

      // reload of the system
      securityCmdHandler.registerCmdHandler("reload", new GlobalSystem.ReloadCmdHandler(),
                                            "", null);

      GlobalSystem.getCmdInterpreter().registerCmdHandler(SECURITY_CMD_GROUP_NAME, securityCmdHandler,
                                                          "Security command group", new String[]{"sec"});
   }

   // dumps information about currently logged on users
   static class ShowUsersSecurityCmdHandler implements ICmdHandler
   {
      private static final String COMMAND_NAME = "showUsers";
      private static final String USAGE = "Usage: showUsers [processType] [processHandle]";
      private static final String DESCRIPTION = "Shows what users are logged on for the pointed out process type.\n" +
                                                USAGE;

      public int commandEntered(Writer writer, String command, String[] parameters)
      {
         // With no argument, users are listed for each distinct process type of the registered
         // components.
         String processType = null;

         if (parameters != null && parameters.length > 0)
            processType = parameters[0];

         try
         {
            IAuthenticator authenticator = SecuritySystem.getInstance().getAuthenticator();
            Map userNameAndProcessHandles;
            // get map of users/handles
            if (processType == null)
            {
               // TreeSet removes duplicate types and prints them in sorted order.
               Set processTypes = new TreeSet();
               String[] componentOperators = GlobalSystem.getAppAdmin().getComponentOperatorList();
               for (int i = 0; i < componentOperators.length; i++)
                  processTypes.add(ComponentDependencyManager.getComponentType(componentOperators[i]));
               Iterator types = processTypes.iterator();
               while (types.hasNext())
               {
                  String processType_ = (String) types.next();
                  userNameAndProcessHandles = authenticator.getUsersAndHandlesForProcessType(processType_);
                  UtilityFunctions.writeln(writer, processType_ + ": users and process handles " + userNameAndProcessHandles);
               }
            }
            else
            {
               userNameAndProcessHandles = authenticator.getUsersAndHandlesForProcessType(processType);
               UtilityFunctions.writeln(writer, "Users and process handles : " + userNameAndProcessHandles);
            }
         }
         catch (CannotConnectException e)
         {
            // Connection failures are written to the console rather than thrown.
            UtilityFunctions.writeln(writer, e.toString());
         }

         // Always returns 0, also after an error.
         return 0;
      }
   }

   // refreshes security settings
   static class RefreshSecurityCmdHandler implements ICmdHandler
   {
      private static final String COMMAND_NAME = "refresh";
      /**
       * Options after "permissions" are read only when both the flag and the id list are present.
       */
      private static final String USAGE =
         "refresh (all|users|groups|permissions [-(users|groups) <id list>])";
      private static final String DESCRIPTION = "Refreshes security parameters.\n" +
                                                "Usage: " + USAGE;

      public int commandEntered(Writer writer, String command, String[] parameters)
      {
         if (parameters == null || parameters.length <= 0)
            UtilityFunctions.writeln(writer, "command usage error: " + USAGE);
         else
         {
            try
            {
               if (parameters[0].equalsIgnoreCase("all"))
                  SecuritySystem.getInstance().getAdminAssistant().refreshAll();
               else if (parameters[0].equalsIgnoreCase("permissions"))
               {
                  // With fewer than three parameters every permission is refreshed, so a flag
                  // given without a list is ignored.
                  if (parameters.length > 2)
                  {
                     if (parameters[1].equalsIgnoreCase("-users"))
                     {
                        // The id list is split on commas and spaces.
                        String[] ids = UtilityFunctions.getTokens(parameters[2], ", ", true);
                        for (int i = 0; i < ids.length; i++)
                           SecuritySystem.getInstance().getAdminAssistant().refreshUserPermissions(ids[i]);
                     }
                     else if (parameters[1].equalsIgnoreCase("-groups"))
                     {
                        String[] ids = UtilityFunctions.getTokens(parameters[2], ", ", true);
                        for (int i = 0; i < ids.length; i++)
                           SecuritySystem.getInstance().getAdminAssistant().refreshGroupPermissions(ids[i]);
                     }
                     else
                     {
                        StringBuilder sb = new StringBuilder();
                        sb.append("{").append(parameters[1]);
                        sb.append("} is not a recognized option, usage: ").append(USAGE);
                        UtilityFunctions.writeln(writer, sb.toString());
                     }
                  }
                  else
                     SecuritySystem.getInstance().getAdminAssistant().refreshPermissions();
               }
               else if (parameters[0].equalsIgnoreCase("users"))
                  SecuritySystem.getInstance().getAdminAssistant().refreshUsers();
               else if (parameters[0].equalsIgnoreCase("groups"))
                  SecuritySystem.getInstance().getAdminAssistant().refreshGroups();
               else
               {
                  StringBuilder sb = new StringBuilder();
                  sb.append("{").append(parameters[0]);
                  sb.append("} is not a recognized command, usage: ").append(USAGE);
                  UtilityFunctions.writeln(writer, sb.toString());
               }
            }
            catch (SecurityAssistantException e)
            {
               UtilityFunctions.writeln(writer, "command usage error: " + e.getMessage());
            }
         }

         return 0;
      }
   }
}
