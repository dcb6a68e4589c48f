/*
 * Supplies security configuration as one bundle. It gives config providers for the admin
 * assistant, authentication, login, password policy and each permission provider, and loaders for
 * permission factories and permission infos. It also gives the permanent user and group names and
 * two login flags.
 */
package com.zalrizo.security;

import com.zalrizo.security.assistant.IAdminAssistantConfigProvider;
import com.zalrizo.security.authenticator.IAuthenticatorConfigProvider;
import com.zalrizo.security.login.ILoginConfigProvider;
import com.zalrizo.security.permissions.IPermissionFactoryLoader;
import com.zalrizo.security.permissions.IPermissionInfosLoader;
import com.zalrizo.security.provider.IPasswordPolicyConfigProvider;
import com.zalrizo.security.provider.IPermissionProviderConfigProvider;

public interface ISecuritySystemConfigProvider
{
   // =========================================================================
   // methods of ISecuritySystemConfigProvider interface
   // =========================================================================

   IAdminAssistantConfigProvider getAdminAssistantConfigProvider();

   IAuthenticatorConfigProvider getAuthenticatorConfigProvider();

   ILoginConfigProvider getLoginConfigProvider();

   IPasswordPolicyConfigProvider getPasswordPolicyConfigProvider();

   String[] getPermanentUsers();

   String[] getPermanentGroups();

   /**
    * An array, so several permission providers can be configured side by side.
    */
   IPermissionProviderConfigProvider[] getPermissionProviderConfigProviders();

   IPermissionFactoryLoader getPermissionFactoryLoader();

   IPermissionInfosLoader getPermissionInfosLoader();

   /**
    * Boolean login switches whose effects are decided by the code that reads them, not by this
    * interface.
    */
   boolean isCaseInsensitiveLogins();
   boolean isMultiloginAllowed();
}
