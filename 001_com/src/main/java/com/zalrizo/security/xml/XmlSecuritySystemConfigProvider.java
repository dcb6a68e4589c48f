/*
 * Builds the security subsystem's configuration from a parsed XML document. The constructor reads
 * everything once from the optional "Security" element and stores it in fields that the getters
 * return unchanged. Sub-providers come from protected factory methods, so a subclass can change
 * their types and keep the same selection logic. Three modes choose the admin assistant,
 * authenticator and permission providers: installDefaultProviders builds fixed defaults,
 * useDefault (on unless set false) reads child elements, and with neither they stay unset. Without
 * a Security element, defaults are built only when GlobalSystem reports that security is in use.
 * Permission loaders are created anew on each call from the security home directory.
 */
package com.zalrizo.security.xml;

import com.zalrizo.security.ISecuritySystemConfigProvider;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.IAdminAssistantConfigProvider;
import com.zalrizo.security.assistant.xml.XmlAdminAssistantConfigProvider;
import com.zalrizo.security.authenticator.IAuthenticatorConfigProvider;
import com.zalrizo.security.authenticator.xml.XmlAuthenticatorConfigProvider;
import com.zalrizo.security.login.ILoginConfigProvider;
import com.zalrizo.security.login.xml.XmlLoginConfigProvider;
import com.zalrizo.security.permissions.IPermissionFactoryLoader;
import com.zalrizo.security.permissions.IPermissionInfosLoader;
import com.zalrizo.security.permissions.xml.XmlPermissionFactoryLoader;
import com.zalrizo.security.permissions.xml.XmlPermissionInfosLoader;
import com.zalrizo.security.provider.IPasswordPolicyConfigProvider;
import com.zalrizo.security.provider.IPermissionProviderConfigProvider;
import com.zalrizo.security.provider.xml.XmlPasswordPolicyConfigProvider;
import com.zalrizo.security.provider.xml.XmlPermissionProviderConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

public class XmlSecuritySystemConfigProvider
    implements ISecuritySystemConfigProvider {

  protected IAdminAssistantConfigProvider adminAssistantConfigProvider_;
  protected IAuthenticatorConfigProvider authenticatorConfigProvider_;
  protected IPermissionProviderConfigProvider[] permissionProviderConfigProviders_
      = new IPermissionProviderConfigProvider[0];
  protected ILoginConfigProvider loginConfigProvider_;
  protected IPasswordPolicyConfigProvider passwordPolicyConfigProvider_;
  protected String[] permanentUsers_;
  protected String[] permanentGroups_;
  
  private boolean caseInsensitiveLogins;
  private boolean multiloginAllowed = true;


  private static final String SECURITY_TAG = "Security";
  private static final String SECURITY_ASSISTANT_TAG = "SecurityAssistant";
  private static final String AUTHENTICATOR_TAG = "Authenticator";
  private static final String PERMISSION_PROVIDER_TAG = "PermissionProvider";
  private static final String LOGIN_TAG = "Login";
  private static final String PASSWORD_POLICY_TAG = "PasswordPolicy";

  private static final String INSTALL_DEFAULT_PROVIDERS_ATTR =
      "installDefaultProviders";
  private static final String USE_DEFAULT_ATTR = "useDefault";
  private static final String PERMANENT_USERS_ATTR = "permanentUsers";
  private static final String PERMANENT_GROUPS_ATTR = "permanentGroups";
  private static final String CASE_INSENSITIVE_LOGINS_ATTR = "caseInsensitiveLogins";
  private static final String ALLOW_MULTILOGIN_ATTR = "allowMultilogin";
  
  private static final String ALL_PERMISSIONS_PATH  =
      "Permissions/AllPermissions.xml";

  private static final String PERMISSION_INFOS_PATH  =
      "Permissions/PermissionInfos.xml";

  private static final String[] EMPTY_STRINGS = new String[0];

  /**
   * Fields not assigned on a path keep their initial values: null for most, an empty
   * permission-provider array, and multilogin allowed. For example, with
   * installDefaultProviders="false" and useDefault="false", the admin assistant and authenticator
   * stay null and there are no permission providers, yet login, password policy and the permanent
   * lists are still read.
   */
  public XmlSecuritySystemConfigProvider(XMLData xmlData)
      throws XMLException {

    XMLData security = xmlData.getDocumentPart(SECURITY_TAG, false);
    if (security != null) {

      // installDefaultProviders takes precedence over useDefault. It ignores any child elements
      // and yields two permission providers, one built with the default flag false and one with it
      // true.
      if (security.getAttributeBooleanValue(INSTALL_DEFAULT_PROVIDERS_ATTR, false)) {
        adminAssistantConfigProvider_
            = createAdminAssistantConfigProvider(null, false);
        authenticatorConfigProvider_ = createAuthenticatorConfigProvider(null, false);
        permissionProviderConfigProviders_
            = new IPermissionProviderConfigProvider[] {
              createPermissionProviderConfigProvider(null, false),
              createPermissionProviderConfigProvider(null, true)
            };
      } else if (security.getAttributeBooleanValue(USE_DEFAULT_ATTR, true)) {
        adminAssistantConfigProvider_ = createAdminAssistantConfigProvider(
            security.getDocumentPart(SECURITY_ASSISTANT_TAG, false), true);
        authenticatorConfigProvider_ = createAuthenticatorConfigProvider(
            security.getDocumentPart(AUTHENTICATOR_TAG, false), true);
        // Each PermissionProvider child becomes one provider, in document order.
        ISizedIterator providersIterator =
            security.getDocumentPartsByTagName(PERMISSION_PROVIDER_TAG);
        // With no PermissionProvider elements a single default provider is used, so this branch
        // never leaves the array empty.
        if (providersIterator.size() == 0) {
          permissionProviderConfigProviders_
              = new IPermissionProviderConfigProvider[] {
                    createPermissionProviderConfigProvider(null, true)
                };
        } else {
          permissionProviderConfigProviders_
              = new IPermissionProviderConfigProvider
                  [providersIterator.size()];
          // Calls next once per counted element, relying on size matching the number of items the
          // iterator yields.
          for (int i = 0; i < providersIterator.size(); i++) {
            XMLData permissionProvider = (XMLData)providersIterator.next();
            permissionProviderConfigProviders_[i]
                = createPermissionProviderConfigProvider(permissionProvider, true);
          }
        }
      }
      // Login and password-policy providers are built whichever mode applies, and receive null
      // when their element is absent.
      loginConfigProvider_ = createLoginConfigProvider(
          security.getDocumentPart(LOGIN_TAG, false));
      passwordPolicyConfigProvider_ = createPasswordPolicyConfigProvider(
          security.getDocumentPart(PASSWORD_POLICY_TAG, false));

      // Missing attributes yield empty arrays here, but these fields stay null when the Security
      // element itself is absent.
      permanentUsers_ =
          security.getAttributeArrayValue(PERMANENT_USERS_ATTR, EMPTY_STRINGS);
      permanentGroups_ =
          security.getAttributeArrayValue(PERMANENT_GROUPS_ATTR, EMPTY_STRINGS);
      caseInsensitiveLogins = security.getAttributeBooleanValue(CASE_INSENSITIVE_LOGINS_ATTR, false);
      // Only an explicit attribute changes multilogin, so otherwise the field keeps its
      // initializer value of true.
      if (security.isAttributeDefined(ALLOW_MULTILOGIN_ATTR)) {
        multiloginAllowed = security.getAttributeBooleanValue(ALLOW_MULTILOGIN_ATTR);
      }
      
    } else {
      // When security is off nothing is built: the admin assistant, authenticator, login and
      // password-policy getters return null and the permission-provider array is empty. Even when
      // security is on, the password-policy provider and the permanent lists remain null.
      if (GlobalSystem.isUseSecurity()) {

          adminAssistantConfigProvider_
              = createAdminAssistantConfigProvider(null, true);
          authenticatorConfigProvider_
              = createAuthenticatorConfigProvider(null, true);
          permissionProviderConfigProviders_
              = new IPermissionProviderConfigProvider[] {
                    createPermissionProviderConfigProvider(null, true)
          };

          loginConfigProvider_ = createLoginConfigProvider(null);
      }
    }
  }

  /**
   * The defaultProvider flag is ignored here for the admin assistant and the authenticator; only
   * the permission-provider factory passes it on.
   */
  protected IAdminAssistantConfigProvider createAdminAssistantConfigProvider(
      XMLData xmlData, boolean defaultProvider) {
    return new XmlAdminAssistantConfigProvider(xmlData);
  }

  protected IAuthenticatorConfigProvider createAuthenticatorConfigProvider(
      XMLData xmlData, boolean defaultProvider) {
    return new XmlAuthenticatorConfigProvider(xmlData);
  }

  protected IPermissionProviderConfigProvider createPermissionProviderConfigProvider(
      XMLData xmlData, boolean defaultProvider) {
    return new XmlPermissionProviderConfigProvider(xmlData, defaultProvider);
  }

  protected ILoginConfigProvider createLoginConfigProvider(XMLData xmlData) {
    return new XmlLoginConfigProvider(xmlData);
  }

  protected IPasswordPolicyConfigProvider createPasswordPolicyConfigProvider(
      XMLData xmlData) {
    return new XmlPasswordPolicyConfigProvider(xmlData);
  }

  @Override
  public IAdminAssistantConfigProvider getAdminAssistantConfigProvider() {
    return adminAssistantConfigProvider_;
  }

  @Override
  public IAuthenticatorConfigProvider getAuthenticatorConfigProvider() {
    return authenticatorConfigProvider_;
  }

  @Override
  public IPermissionProviderConfigProvider[]
      getPermissionProviderConfigProviders() {
    return permissionProviderConfigProviders_;
  }

  @Override
  public IPermissionFactoryLoader getPermissionFactoryLoader() {
    // A new loader is made on each call. The relative path is appended with no separator, so the
    // security home must already end with one.
    return new XmlPermissionFactoryLoader(
        SecuritySystem.getSecurityHome() + ALL_PERMISSIONS_PATH
    );
  }

  @Override
  public IPermissionInfosLoader getPermissionInfosLoader() {
    return new XmlPermissionInfosLoader(
        SecuritySystem.getSecurityHome() + PERMISSION_INFOS_PATH
    );
  }

  @Override
  public ILoginConfigProvider getLoginConfigProvider() {
    return loginConfigProvider_;
  }

  @Override
  public IPasswordPolicyConfigProvider getPasswordPolicyConfigProvider() {
    return passwordPolicyConfigProvider_;
  }

  @Override
  public String[] getPermanentUsers() {
    // Returns the field itself rather than a copy, so callers share the same array.
    return permanentUsers_;
  }

  @Override
  public String[] getPermanentGroups() {
    return permanentGroups_;
  }
  
  @Override
  public boolean isCaseInsensitiveLogins() {
    return caseInsensitiveLogins;
  }
  
  @Override
  public boolean isMultiloginAllowed() {
    return multiloginAllowed;
  }
}
