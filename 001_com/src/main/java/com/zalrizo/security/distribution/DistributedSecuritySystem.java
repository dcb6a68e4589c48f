package com.zalrizo.security.distribution;

import com.zalrizo.security.ISecuritySystemConfigProvider;
import com.zalrizo.security.SecuritySystem;
import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.security.assistant.IAdminAssistantConfigProvider;
import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.security.authenticator.IAuthenticatorConfigProvider;
import com.zalrizo.security.distribution.assistant.IDistributedAdminAssistantConfigProvider;
import com.zalrizo.security.distribution.assistant.adapters.LocalAdminAssistantProxy;
import com.zalrizo.security.distribution.assistant.adapters.RemoteAdminAssistantProxy;
import com.zalrizo.security.distribution.authenticator.IDistributedAuthenticatorConfigProvider;
import com.zalrizo.security.distribution.authenticator.adapters.LocalAuthenticatorProxy;
import com.zalrizo.security.distribution.authenticator.adapters.RemoteAuthenticatorProxy;
import com.zalrizo.security.distribution.provider.IDistributedPermissionProviderConfigProvider;
import com.zalrizo.security.distribution.provider.adapters.LocalPermissionProviderProxy;
import com.zalrizo.security.distribution.provider.adapters.RemotePermissionProviderProxy;
import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.security.provider.IPermissionProviderConfigProvider;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.configprovider.OutwardAdapterConfigProvider;
import com.zalrizo.util.crypt.CryptUtilities;

import java.text.MessageFormat;

/**
 * An implementation of the {@link com.zalrizo.security.SecuritySystem}. which
 * uses out of proces objects when needed.
 * 
 *
 */
public class DistributedSecuritySystem extends SecuritySystem {

	/**
	 * Initiates the initialization of the security system.
	 * @param configProvider security configuration data provider.
	 * @param managerName name of the manager.
	 */
	public static void initialize(ISecuritySystemConfigProvider configProvider, String managerName) {
		// The instance is built and then handed to the base class, which takes ownership; the
		// constructor is private so this is the only way in.
		initialize(new DistributedSecuritySystem(configProvider, managerName));
	}

	/**
	 * Constructor.
	 */
	private DistributedSecuritySystem(ISecuritySystemConfigProvider configProvider, String managerName) {
		super(configProvider, managerName);
	}

	
	/**
	 * Creates an instance of {@link IAdminAssistant}. If the {@link IAdminAssistantConfigProvider} is of 
	 * {@link IDistributedAdminAssistantConfigProvider} type, then the remote or local proxy is created instead
	 * of a regular object.
	 * 
	 * @param configurationProvider configuration data provider.
	 * @return object which fullfills the administration assistant task.
	 */
	@Override
	protected IAdminAssistant createAdminAssistant(IAdminAssistantConfigProvider configurationProvider) {
		IAdminAssistant res = null;
		if (configurationProvider instanceof IDistributedAdminAssistantConfigProvider) {
			IDistributedAdminAssistantConfigProvider distributedConfigurationProvider = (IDistributedAdminAssistantConfigProvider)configurationProvider;
			
			// An inward adapter list means the real object lives in this process and is exposed to
			// others; without one, a remote proxy is used instead.
			if (distributedConfigurationProvider.getInwardAdapterListConfigProvider() != null) {

				// This component should be held in process.
				// Logs the number of days remaining until the license expires.
				long currentTime = System.currentTimeMillis();
				long expiration = GlobalSystem.getLicenseExpirationDate().getTime();
				// Integer division truncates, and the +1 counts a partial day as a whole one; for
				// example, 36 hours left gives 1 + 1 = 2 days.
				long remainingDays = (expiration - currentTime) / (1000 * 60 * 60 * 24) + 1;
				// The debug message is optional, so any failure while preparing or writing it is
				// ignored and the assistant is still created.
				try {
					String message = CryptUtilities.decryptString("0bbd3f8fac651eba071f01c99201b371752161e7f998121fc5c282eb05af5e1f4af15789b6351179");
					message = MessageFormat.format(message, Long.toString(remainingDays));
					GlobalSystem.getLogFacility().debug().write(message);
				} catch (Exception e) {
					
				}
				
				// The local proxy wraps an object built by the base class, so the base class's
				// construction rules still apply.
				res = new LocalAdminAssistantProxy(
							distributedConfigurationProvider.getInwardAdapterListConfigProvider(), 
							distributedConfigurationProvider.getAdminAssistantName(), 
							super.createAdminAssistant(configurationProvider));
			} else {
				res = new RemoteAdminAssistantProxy(distributedConfigurationProvider.getOutwardAdapterConfigProvider(), distributedConfigurationProvider.getAdminAssistantName());
			}
		} else {
			res = super.createAdminAssistant(configurationProvider);
		}
		return res;
	}
	
	/**
	 * Creates an instance of {@link IAuthenticator}. If the {@link IAuthenticatorConfigProvider} is of 
	 * {@link IDistributedAuthenticatorConfigProvider} type, then the remote or local proxy is created instead
	 * of a regular object.
	 * 
	 * @param configurationProvider configuration data provider.
	 * @return object which fullfills the authenticator task.
	 */
	@Override
	protected IAuthenticator createAuthenticator(IAuthenticatorConfigProvider configurationProvider) {
		IAuthenticator res = null;
		if (configurationProvider instanceof IDistributedAuthenticatorConfigProvider) {
			IDistributedAuthenticatorConfigProvider distributedConfigurationProvider = (IDistributedAuthenticatorConfigProvider)configurationProvider;
			// Same split as for the administration assistant: local proxy around a real
			// authenticator, or remote proxy when no inward adapters are configured.
			if (distributedConfigurationProvider.getInwardAdapterListConfigProvider() != null) {
				res = new LocalAuthenticatorProxy(
						distributedConfigurationProvider.getInwardAdapterListConfigProvider(), 
						distributedConfigurationProvider.getAuthenticatorName(), super.createAuthenticator(configurationProvider));
			} else {
				res = new RemoteAuthenticatorProxy(distributedConfigurationProvider.getOutwardAdapterConfigProvider(), distributedConfigurationProvider.getAuthenticatorName());
			}
		} else {
			res = super.createAuthenticator(configurationProvider);
		}
		return res;
	}
	
	
	/**
	 * Creates an instance of {@link IPermissionProvider}. If the {@link IPermissionProviderConfigProvider} is of 
	 * {@link IDistributedPermissionProviderConfigProvider} type, then the remote or local proxy is created instead
	 * of a regular object.
	 * 
	 * @param configurationProvider configuration data provider.
	 * @return object which fullfills the permission provider task.
	 */
	@Override
	protected IPermissionProvider createPermissionProvider(IPermissionProviderConfigProvider configurationProvider) {
		IPermissionProvider res = null;
		
		if (configurationProvider instanceof IDistributedPermissionProviderConfigProvider) {
			IDistributedPermissionProviderConfigProvider distributedConfigurationProvider = (IDistributedPermissionProviderConfigProvider)configurationProvider;
			if (distributedConfigurationProvider.getInwardAdapterListConfigProvider() != null) {
				res = new LocalPermissionProviderProxy(distributedConfigurationProvider.getInwardAdapterListConfigProvider(), distributedConfigurationProvider.getPermissionProviderName(), super.createPermissionProvider(configurationProvider));
			} else if (configurationProvider.getSourceProviderName() == null) {
				res = new RemotePermissionProviderProxy(distributedConfigurationProvider.getOutwardAdapterConfigProvider(), distributedConfigurationProvider.getPermissionProviderName());
				// An internal provider reached through a remote proxy is also recorded as the
				// system's internal permission provider.
				if (configurationProvider.isInternal()) {
					internalPermissionProvider_ = res;
				}
			} else {
				res = super.createPermissionProvider(configurationProvider);
			}
		} else {
			res = super.createPermissionProvider(configurationProvider);
		}
		return res;
	}
	
	/**
	 * Overrides {@link com.zalrizo.security.SecuritySystem#getPermissionProvider(Object)} to 
	 * return a {@link RemotePermissionProviderProxy} in the case if no permission provider is found.
	 */
	@Override
	public IPermissionProvider getPermissionProvider(Object key) {
		// Never returns null: an unknown key yields a new remote proxy with a default outward
		// adapter configuration, created on every such call.
		IPermissionProvider permissionProvider = super.getPermissionProvider(key);
		if (permissionProvider == null) {
			// Feed RemotePermissionProviderProxy with a default outward adapter configuration provider. 
			permissionProvider = new RemotePermissionProviderProxy(new OutwardAdapterConfigProvider(), key);
		}
		return permissionProvider;
	}

}
