/*
 * Creates one DefaultSeverityHandler per configured severity on initialize and uninitializes them
 * all on uninitialize. A flag makes a repeated call of either method a no-op. Both methods
 * synchronize on the agent, so they never interleave.
 */
package com.zalrizo.appadmin.sysmon;

import com.zalrizo.appadmin.ISystemMonitoringAgent;
import com.zalrizo.jms.JMSSystem;
import com.zalrizo.util.xml.XMLData;

public class DefaultSystemMonitoringAgent implements ISystemMonitoringAgent {

	public DefaultSystemMonitoringAgent(XMLData parent) {
		this(new DefaultSystemMonitoringAgentConfigProvider(parent));
	}

	public DefaultSystemMonitoringAgent(DefaultSystemMonitoringAgentConfigProvider configProvider) {
		configProvider_ = configProvider;
	}

	public synchronized void initialize() {
		if (isInitialized_) {
			return;
		}
		
		DefaultSeverityHandlerConfigProvider[] severityConfig = configProvider_.getSeverityHandlerConfigProviders();
		// Without JMS, or with no severity configs, the agent still counts as initialized but
		// holds no handlers.
		if (JMSSystem.isInitialized() && null != severityConfig && 0 < severityConfig.length) {
			handlers_ = new DefaultSeverityHandler[severityConfig.length];
			// Handlers are built from the last config to the first, and slot i always matches
			// config i.
			for (int i = severityConfig.length - 1; i >= 0; --i) { 
				handlers_[i] = createSeverityHandler(severityConfig[i]); 
			}
		}	
				
		isInitialized_ = true;
	}

	public boolean isInitialized() {
		return isInitialized_;
	}
	
	public synchronized void uninitialize() {
		if (!isInitialized_) {
			return;
		}
		
		if (handlers_ != null) {
			for (int i = handlers_.length - 1; i >= 0; --i) {
				handlers_[i].uninitialize();
			}
			handlers_ = null;
		}
		isInitialized_ = false;
	}
	
	protected DefaultSeverityHandler createSeverityHandler(DefaultSeverityHandlerConfigProvider configProvider) {
		return new DefaultSeverityHandler(configProvider);
	}
	
	protected DefaultSystemMonitoringAgentConfigProvider	configProvider_;

	protected DefaultSeverityHandler[]	handlers_;
	
	protected boolean				isInitialized_;
	
}
