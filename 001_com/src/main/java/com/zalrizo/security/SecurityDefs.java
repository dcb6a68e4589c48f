/*
 * Holds the string constants shared by the security code. These are permission ids, the storage
 * type and login module kind names, keys into user, group and permission property maps, and fixed
 * names for the administrators group, the implicit login settings and recovery. The class is
 * abstract and has only static members, so it cannot be instantiated directly.
 */
package com.zalrizo.security;

public abstract class SecurityDefs
{
   //--------------------------------------------------------------------------
   // security defines
   //--------------------------------------------------------------------------

   //permissions
   public static final String LOGIN_ID_PERMISSION = "login";
   /**
    * Permission ids are compared as plain strings. Changing a value here changes every lookup that
    * uses the constant.
    */
   public static final String NON_GRANTED_ID_PERMISSION = "non_granted";
   public static final String CAN_CHANGE_PASSWORD_ID_PERMISSION = "CanChangePassword";

   public static final String STORAGE_TYPE_DIRECTORY = "directory";
   /**
    * Login kind names. SecurityService.login switches to UNSECURITY_LOGIN_MODULE when security is
    * off, and for IMPLICIT_LOGIN_MODULE it replaces the caller's parameters with the configured
    * implicit user name and password.
    */
   public static final String UNSECURITY_LOGIN_MODULE = "unsecurity";
   public static final String IMPLICIT_LOGIN_MODULE = "implicit";
   public static final String CONSOLE_LOGIN_MODULE = "console";
   public static final String GUI_LOGIN_MODULE = "gui";
   public static final String GUI_NATIVE_LOGIN_MODULE = "guinative";

   // properties keys
   public static final String PASSWORD_PROPERTIES_KEY = "password";
   public static final String FULL_NAME_PROPERTIES_KEY = "fullName";
   public static final String CONTACT_PROPERTIES_KEY = "contact";
   public static final String COMPANY_PROPERTIES_KEY = "company";
   public static final String INITIALS_PROPERTIES_KEY = "initials";
   public static final String DESCRIPTION_PROPERTIES_KEY = "description";
   public static final String TELEPHONE_PROPERTIES_KEY = "telephone";
   public static final String MANAGED_BY_PROPERTIES_KEY = "managedBy";
   public static final String USERS_PROPERTIES_KEY = "users";
   public static final String GROUPS_PROPERTIES_KEY = "groups";
   public static final String PERMANENT_PROPERTIES_KEY = "permanent";
   public static final String USER_NAME_PROPERTIES_KEY = "userName";
   public static final String APPLICATION_NAME_PROPERTIES_KEY = "applicationName";
   public static final String PERMISSION_ID_PROPERTIES_KEY = "permissionID";
   public static final String PERMISSION_TYPE_PROPERTIES_KEY = "permissionType";
   public static final String IMPLEMENTATION_CLASS_PROPERTIES_KEY = "implementationClass";
   public static final String PARAMETERS_PROPERTIES_KEY = "parameters";

   public static final String ADMINISTRATORS_GROUP_NAME = "administrators";
   public static final String IMPLICIT_USER_NAME = "implicitUserName";
   public static final String IMPLICIT_PASSWORD = "implicitPassword";

   public static final String RECOVERY_NAME = "Security";
}
