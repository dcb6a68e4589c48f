/*
 * Base for a JMS provider that creates one installation per installation name on demand and caches
 * it. When a request names no installation, the default installation name is stored into the
 * request parameters. initialize must run before getInstallation, because it creates the cache
 * map. Two providers are equal when their kinds match.
 */
package com.zalrizo.jms;

import com.zalrizo.jms.exception.JMSProviderInitializationException;
import com.zalrizo.util.GlobalSystem;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

public abstract class JMSProvider
{
	public void initialize() throws JMSProviderInitializationException
	{
		// The null check means calling initialize again keeps installations already cached.
		if (null == installations_)
			installations_ = new HashMap(11);
	}

	public String getKind()
	{
		return getConfig().getKind();
	}

	public JMSDestinationNameFactory getDestinationNameFactory()
	{
		return destinationNameFactory_;
	}

	public JMSProviderInstallation getInstallation(JMSRequestParameters xParameters) throws JMSException
	{
		String installName = xParameters.getInstallationName();
		// The default name is written back into the parameters, so later steps and the caller see
		// which installation was chosen.
		if (null == installName)
		{
			// Assign default installation and store it in the request parameters
			installName = getConfig().getInstallationDefaults().getName();
			xParameters.setInstallationName(installName);
		}

		JMSProviderInstallation installation = (JMSProviderInstallation) installations_.get(installName);

		if (null == installation)
		{
			// For an unknown name, getInstallationConfig supplies a config cloned from the
			// installation defaults. The new installation is initialized before it is cached, so a
			// failing initialize leaves nothing cached.
			installation = createProviderInstallation(getConfig().getInstallationConfig(installName));
			installation.initialize();

			GlobalSystem.getLogFacility().debug().write(new Object[] {"Created JMS installation '", installName, "' of kind '", xParameters.getProviderKind(), "'"});
			installations_.put(installName, installation);
		}

		return installation;
	}

	public abstract JMSProviderConfig getConfig();

	public boolean equals(Object xOther)
	{
		if (xOther instanceof JMSProvider)
			return ((JMSProvider) xOther).getKind().equals(getKind());
		else
			return false;
	}

	protected abstract JMSProviderInstallation createProviderInstallation(JMSProviderInstallationConfig xConfig);

	protected Map installations_;
	protected JMSDestinationNameFactory destinationNameFactory_;
}
