/*
 * Central security facade, kept as a process-wide singleton. A static initialize builds it from a
 * config provider, then loads permission infos and the permission factory, creates the admin
 * assistant, the authenticator and a manager of named permission providers, and marks itself
 * ready. It also joins a "security" JMS topic: it publishes change events there and passes each
 * received event to registered listeners, reloading permission data first for update events.
 * Messaging is set up in the constructor, or deferred to a global initializer when JMS is not yet
 * running. Everything else is built later in initializeSystem, whose order matters because later
 * steps read fields set by earlier ones.
 */
package com.zalrizo.security;

import com.zalrizo.jms.JMSRequestParameters;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.jms.eventsrvc.ESConnection;
import com.zalrizo.security.assistant.AdminAssistantFactory;
import com.zalrizo.security.assistant.IAdminAssistant;
import com.zalrizo.security.assistant.IAdminAssistantConfigProvider;
import com.zalrizo.security.authenticator.AuthenticatorFactory;
import com.zalrizo.security.authenticator.IAuthenticator;
import com.zalrizo.security.authenticator.IAuthenticatorConfigProvider;
import com.zalrizo.security.esevents.SecurityDataIsChangedEvent;
import com.zalrizo.security.esevents.SecurityPermissionsDataIsChangedEvent;
import com.zalrizo.security.login.ILoginConfigProvider;
import com.zalrizo.security.permissions.IPermissionFactory;
import com.zalrizo.security.permissions.IPermissionFactoryLoader;
import com.zalrizo.security.permissions.IPermissionInfoRegistry;
import com.zalrizo.security.permissions.IPermissionInfosLoader;
import com.zalrizo.security.provider.IPermissionProvider;
import com.zalrizo.security.provider.IPermissionProviderConfigProvider;
import com.zalrizo.security.provider.IPermissionProviderManager;
import com.zalrizo.security.provider.PermissionProvider;
import com.zalrizo.security.provider.PermissionProviderManager;
import com.zalrizo.security.provider.PermissionProviderProxy;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IInitializer;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class SecuritySystem implements MessageListener {
	/**
	 * Raw list of MessageListener objects; every read and write holds the list's own monitor, and
	 * add skips duplicates.
	 */
	private List securityListeners = new ArrayList();
    /**
     * Replaced on each call to initialize, so getInstance returns null until the first call and
     * the most recent system after that.
     */
    private static SecuritySystem instance;
    private boolean initialized = false;
    private static String securityHome;

    //----------------------------------------------------------------------------------------
    // JMS INFRASTRUCTURE
    private TopicSession topicSession;
    /**
     * When true, event objects are published and received as messages directly; when false, they
     * are wrapped in and unwrapped from an ObjectMessage.
     */
    private boolean topicProviderES;
    private Topic topic;
    private TopicSubscriber subscriber;
    private TopicPublisher publisher;

    /**
     * Builds the system, which sets up messaging and the security home, and then runs
     * initializeSystem through the protected overload; subclasses can call that overload with
     * their own instance.
     */
    public static void initialize(ISecuritySystemConfigProvider configProvider, String securityHome) {
    	SecuritySystem securitySystem = new SecuritySystem(configProvider, securityHome);
    	SecuritySystem.initialize(securitySystem);
    }
    
    protected static void initialize(SecuritySystem system) {
        // Set before initializeSystem runs, so code reached during initialization can already see
        // the instance through getInstance.
        instance = system;
        instance.initializeSystem();
    }

	/**
	 * The first flag allows deferring to a global initializer when JMS is not up. The second
	 * allows starting JMS and linking to the admin event broker named by the admin assistant. If
	 * neither path gets JMS running, publisher stays null and no events are sent or received.
	 */
	private void initializeMessaging(boolean onTimeInitialization, boolean dynamicInitialization) {
        if (!JMSSystem.isInitialized() && dynamicInitialization) {
			String eventBrokerName = getAdminAssistant().getAdminEventBrokerName();
			GlobalSystem.getLogFacility().debug().write("Trying to connect dynamically with event broker '" + eventBrokerName + "'");
			// With no broker name, JMS is not started here, so the next check fails and, on a
			// deferred call, nothing further is registered.
			if (eventBrokerName != null) {
	            JMSSystem.initialize();
	            XMLData connectionData = new XMLData();
	            connectionData.setAttributeValue("name", GlobalSystem.getProcessHandle());
	            connectionData.setAttributeValue("isEndPoint", true);
				JMSRequestParameters jmsRequestParameters = new JMSRequestParameters(connectionData);
				jmsRequestParameters.setSupplementaryData(connectionData);
				GlobalSystem.initializeTopicConnection(jmsRequestParameters);
                ESConnection connection = (ESConnection) GlobalSystem.getTopicConnection();
                connection.getEventBroker().connectToAdjacentEventBroker(eventBrokerName);
			}
		}
		if (JMSSystem.isInitialized()) {
            topicSession = GlobalSystem.getDefaultTopicSession();
            topicProviderES = GlobalSystem.isTopicProviderES();
            try {
                String destinationName = GlobalSystem.getTopicDestinationNameFactory().createDestinationName(new Object[]{"security"});
                topic = topicSession.createTopic(destinationName);
                publisher = topicSession.createPublisher(topic);
                subscriber = topicSession.createSubscriber(topic);
                // Messages arriving on the topic go to onMessage of this instance, which ignores
                // them until initializeSystem has finished.
                subscriber.setMessageListener(this);
            } catch (JMSException e) {
				GlobalSystem.getLogFacility().error().write(e);
            }
        } else if(onTimeInitialization) {
            // The deferred retry passes false as the first flag, so it cannot register itself
            // again; it tries the dynamic broker connection only when a process operator exists.
            GlobalSystem.registerInitializer(new IInitializer() {
                public void initialize() {
                    initializeMessaging(false, GlobalSystem.getProcessOperator() != null);
                }
            });
		}
    }

    public void addSecurityListener(MessageListener listener) {
    	synchronized(securityListeners) {
            if (!securityListeners.contains(listener)) {
                securityListeners.add(listener);
            }
        }
    }

    public void removeSecurityListener(MessageListener listener) {
    	synchronized(securityListeners) {
	    	securityListeners.remove(listener);
        }
    }
    
    /**
     * Only logs the event description at info level, skipping empty descriptions; it does not
     * publish anything.
     */
    public void fireLogSecurityDataChanged(SecurityDataIsChangedEvent event) {
		String eventDescription = event.getEventDescription();
		if (eventDescription.length() > 0) {
			GlobalSystem.getLogFacility().info().write(eventDescription);
		}
	}

    public void fireSecurityDataChanged(SecurityDataIsChangedEvent event) {
        // A null publisher means messaging was never set up, so the event is dropped without any
        // error.
        if (publisher != null) {
			try {
				if (topicProviderES) {
					publisher.publish(event);
				} else {
					ObjectMessage msg = topicSession.createObjectMessage(event);
					publisher.publish(msg);
				}
			} catch (JMSException e) {
				GlobalSystem.getLogFacility().error().write(e);
			}
        }
	}
    
    public void onMessage(Message msg) {
        // Events arriving before initializeSystem completes are dropped, since the loaders and
        // listeners may not be ready.
        if (!initialized)
        	return;

        try {
	        SecurityDataIsChangedEvent event = topicProviderES?(SecurityDataIsChangedEvent) msg:(SecurityDataIsChangedEvent) ((ObjectMessage) msg).getObject();
	        boolean permissionsDataIsChanged = event instanceof SecurityPermissionsDataIsChangedEvent;
	        if (permissionsDataIsChanged) {
	        	SecurityPermissionsDataIsChangedEvent permissionsDataIsChangedEvent = (SecurityPermissionsDataIsChangedEvent) event;
	        	// type 1: permission descriptions changed, reload registry and factory
	        	if (permissionsDataIsChangedEvent.getType() == SecurityPermissionsDataIsChangedEvent.UPDATE) {
	        		// Reloads through the loaders stored by initializeSystem; if a load throws,
	        		// the error is logged and the field becomes null.
	        		permissionInfoRegistry = createPermissionInfoRegistry(permissionInfosLoader);
	        		permissionFactory = createPermissionFactory(permissionFactoryLoader);
	        	}
	        }
	        
        	// Every event, permission-related or not, goes to each listener in registration order;
        	// holding the lock stops add and remove from changing the list mid-loop.
        	synchronized(securityListeners) {
	            int size = securityListeners.size();
	            for (int i = 0; i < size; i++) {
	                ((MessageListener) securityListeners.get(i)).onMessage(event);
	            }
	        }
        } catch (JMSException e) {
            GlobalSystem.getLogFacility().error().write(e);
		}
	}

    //---------------------------------------------------------------------------------------------------------

    public static SecuritySystem getInstance() {
        return instance;
    }

    protected SecuritySystem(ISecuritySystemConfigProvider configProvider, String securityHome) {
    	// Called with dynamic initialization off because the admin assistant, which supplies the
    	// broker name, is not created until initializeSystem.
    	initializeMessaging(true, false);
		setSecurityHome(securityHome);
		this.configProvider = configProvider;
    }
    
    /**
     * Order matters here. The admin assistant is built from the two loaders, non-proxy permission
     * providers take the admin assistant, and initialized is set last so onMessage only acts on a
     * fully built system.
     */
    protected void initializeSystem() {
        loginConfigProvider_ = configProvider.getLoginConfigProvider();

        permissionInfosLoader    = configProvider.getPermissionInfosLoader();
        permissionInfoRegistry = createPermissionInfoRegistry(permissionInfosLoader);

        permissionFactoryLoader  = configProvider.getPermissionFactoryLoader();
        permissionFactory = createPermissionFactory(permissionFactoryLoader);

        adminAssistant           = createAdminAssistant(configProvider.getAdminAssistantConfigProvider());
        authenticator            = createAuthenticator(configProvider.getAuthenticatorConfigProvider());

        permissionProviderManager = createPermissionProviderManager();
        fillPermissionProviderManager(configProvider.getPermissionProviderConfigProviders());

        initialized = true;
    }
    
    protected IPermissionProviderManager createPermissionProviderManager() {
    	return new PermissionProviderManager();
    }
    
    /**
     * Providers are registered in array order. A proxy looks up its source by name in the manager
     * when it is created, so the source's config must come earlier in the array.
     */
    protected void fillPermissionProviderManager(IPermissionProviderConfigProvider[] configProviders) {
        for (int i = 0; i < configProviders.length; i++) {
            IPermissionProvider permissionProvider = createPermissionProvider(configProviders[i]);
            permissionProviderManager.registerPermissionProvider(configProviders[i].getPermissionProviderName(), permissionProvider);
        }
    }

    protected IPermissionProvider createPermissionProvider(IPermissionProviderConfigProvider configProvider) {
    	IPermissionProvider permissionProvider;
    	if (configProvider.isProxy()) {
    		IPermissionProvider sourcePermissionProvider = getPermissionProvider(configProvider.getSourceProviderName());
	        PermissionProviderProxy permissionProviderProxy = new PermissionProviderProxy(sourcePermissionProvider);
	        permissionProviderProxy.setCacheable(configProvider.isCacheable());
	        permissionProvider = permissionProviderProxy;
        } else {
        	permissionProvider = new PermissionProvider(getAdminAssistant());
        }
        // If several configs are marked internal, the last one processed wins.
        if (configProvider.isInternal())
            internalPermissionProvider_ = permissionProvider;
		return permissionProvider;
    }

    protected IAdminAssistant createAdminAssistant(IAdminAssistantConfigProvider configProvider) {
        return AdminAssistantFactory.getInstance().createAdminAssistant(configProvider.getStorageType(), permissionFactoryLoader, permissionInfosLoader);
    }

    protected IAuthenticator createAuthenticator(IAuthenticatorConfigProvider configProvider) {
        return AuthenticatorFactory.getInstance().createAuthenticator(configProvider.getStorageType());
    }
    
    /**
     * Returns null instead of throwing when the loader fails, after logging the exception;
     * createPermissionInfoRegistry below behaves the same way.
     */
    protected IPermissionFactory createPermissionFactory(IPermissionFactoryLoader permissionFactoryLoader) {
		IPermissionFactory permissionFactory = null;
		try {
			permissionFactory = permissionFactoryLoader.load();
		} catch(Exception e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
		return permissionFactory;
	}
    
    protected IPermissionInfoRegistry createPermissionInfoRegistry(IPermissionInfosLoader permissionInfosLoader) {
		IPermissionInfoRegistry permissionInfoRegistry = null;
		try {
			permissionInfoRegistry = permissionInfosLoader.load();
		} catch(Exception e) {
			GlobalSystem.getLogFacility().error().write(e);
		}
		return permissionInfoRegistry;
	}

    /**
     * Unregisters providers before shutting down the admin assistant and authenticator; no fields
     * are cleared and initialized stays true.
     */
    public void uninitialize() {
        permissionProviderManager.unregisterAllProviders();
        adminAssistant.uninitialize();
        authenticator.uninitialize();
    }

    public IPermissionProvider getPermissionProvider(Object key) {
        return permissionProviderManager.getPermissionProvider(key);
    }

    public IPermissionProvider getInternalPermissionProvider() {
        return internalPermissionProvider_;
    }

    public IAdminAssistant getAdminAssistant() {
        return adminAssistant;
    }

    public IAuthenticator getAuthenticator() {
        return authenticator;
    }
    
    public IPermissionFactory getPermissionFactory() {
    	return permissionFactory;
    }

    public IPermissionInfoRegistry getPermissionInfoRegistry() {
    	return permissionInfoRegistry;
    }

    public IPermissionInfosLoader getPermissionInfosLoader() {
        return permissionInfosLoader;
    }

    public void setLoginKind(String loginKind) {
        loginKind_ = loginKind;
    }

    /**
     * A kind set through setLoginKind overrides the configured one; passing null restores the
     * configured value.
     */
    public String getLoginKind() {
        return (loginKind_ != null)?loginKind_:loginConfigProvider_.getLoginKind();
    }

    public boolean isDefaultLogin() {
        return loginConfigProvider_.isDefault();
    }
    
    public String getNativeLoginFactoryLibraryName() {
    	return loginConfigProvider_.getNativeLoginFactoryLibraryName();
    }

    public String getNativeLoginLibraryName() {
    	return loginConfigProvider_.getNativeLoginLibraryName();
    }

    public String getNativeLoginMethodName() {
    	return loginConfigProvider_.getNativeLoginMethodName();
    }

    public String getCustomLoginModuleClassName() {
    	return loginConfigProvider_.getCustomLoginModuleClassName();
    }

    /**
     * Stored in a static field, so it is shared by all instances. A trailing slash is appended
     * when missing, e.g. "conf/sec" becomes "conf/sec/", while null stays null.
     */
    private void setSecurityHome(String securityHome) {
        SecuritySystem.securityHome = securityHome;
        if (SecuritySystem.securityHome != null &&
                SecuritySystem.securityHome.charAt(SecuritySystem.securityHome.length() - 1) != '/')
            SecuritySystem.securityHome += '/';
    }

    public static String getSecurityHome() {
        return securityHome;
    }

    /**
     * Password policy values are read from the config provider on each call rather than cached.
     */
    public int getPasswordMinLength() {
        return configProvider.getPasswordPolicyConfigProvider().getPasswordMinLength();
    }

    public int getPasswordMinAlphabeticCharacters() {
        return configProvider.getPasswordPolicyConfigProvider().getPasswordMinAlphabeticCharacters();
    }

    public int getPasswordMinNumericCharacters() {
        return configProvider.getPasswordPolicyConfigProvider().getPasswordMinNumericCharacters();
    }
    
    /**
     * True when the user is found in the configured permanent users array, that is, when
     * indexOfInArray gives a non-negative index.
     */
    public boolean isUserPermanent(String user) {
    	return UtilityFunctions.indexOfInArray(user, configProvider.getPermanentUsers()) >= 0;
    }

    public boolean isGroupPermanent(String group) {
    	return UtilityFunctions.indexOfInArray(group, configProvider.getPermanentGroups()) >= 0;
    }
    
    public boolean isCaseInsensitiveLogins() {
    	return configProvider.isCaseInsensitiveLogins();
    }

    public boolean isMultiloginAllowed() {
    	return configProvider.isMultiloginAllowed();
    }
    
    private ISecuritySystemConfigProvider configProvider;
    private IPermissionProviderManager permissionProviderManager;
    private IAdminAssistant adminAssistant;
    private IAuthenticator authenticator;
    
    protected IPermissionProvider internalPermissionProvider_;
	private IPermissionFactory permissionFactory;
	private IPermissionFactoryLoader permissionFactoryLoader;
	private IPermissionInfoRegistry permissionInfoRegistry;
	private IPermissionInfosLoader permissionInfosLoader;
    
    protected ILoginConfigProvider loginConfigProvider_;
    protected String loginKind_;
}
