/*
 * Holds the configuration of one JMS provider: its kind and a set of installation configs. Each
 * installation config is cloned from an installation-defaults template and then overlaid with its
 * own settings. Both initialize paths, from another config or from XML, set the kind and then
 * merge installations, and repeated calls layer settings with later sources winning.
 * getInstallationConfig creates and caches a defaults-based config for names it does not know.
 * Subclasses supply the kind, delimiter, implementation class and the factory for installation
 * configs.
 */
package com.zalrizo.jms;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.xml.XMLData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class JMSProviderConfig implements Cloneable
{
	public void initialize(JMSProviderConfig xProviderConfig)
	{
		if (null != xProviderConfig)
			setKind(xProviderConfig.getKind());

		// Installations are merged even for a null source; in that case the defaults are replaced
		// by a fresh empty config.
		initializeInstallationConfig(xProviderConfig);
	}

	public void initialize(XMLData xmlConfig)
	{
		if (null != xmlConfig)
			setKind(xmlConfig.getAttributeStringValue("kind", kind_));

		initializeInstallationConfig(xmlConfig);
	}

	public abstract String getDestinationNameDelimiter();

	public abstract String getProviderImplClassName();

	public abstract String getKind();

	/**
	 * This needs initialize to have run, so that the map and the defaults exist. An unknown name
	 * yields a renamed clone of the defaults, which is stored and returned. For example, asking
	 * for "b" when only "a" exists stores a copy of the defaults under "b". For a null name, the
	 * copy keeps and is stored under the defaults' own name.
	 */
	public JMSProviderInstallationConfig getInstallationConfig(String xInstallationName)
	{
		JMSProviderInstallationConfig result = (JMSProviderInstallationConfig) installations_.get(xInstallationName);

		if (null == result)
		{
			try
			{
				result = (JMSProviderInstallationConfig) (installationDefaults_.clone());
			}
			catch (CloneNotSupportedException e)
			{
				throw new IllegalStateException(e);
			}

			if (null != xInstallationName)
				result.setName(xInstallationName);
			installations_.put(result.getName(), result);
		}

		return result;
	}

	public boolean equals(Object xOther)
	{
		if (xOther instanceof JMSProviderConfig)
		{
			JMSProviderConfig otherConfig = (JMSProviderConfig) xOther;
			// Equality ignores installations and depends only on the kind.
			return getKind().equals(otherConfig.getKind());
		} else
			return false;
	}

	public Object clone() throws CloneNotSupportedException
	{
		// The copy is deep for the defaults and for each installation, so changing an installation
		// on the clone leaves the original untouched.
		JMSProviderConfig result = (JMSProviderConfig) super.clone();

		if (null != installationDefaults_)
			result.installationDefaults_ = (JMSProviderInstallationConfig) installationDefaults_.clone();

		// The copy gets its own map so that the original is not shared
		result.installations_ = new HashMap(31, 1.0f);

		if (null != installations_ && !installations_.isEmpty())
			for (Iterator iter = installations_.values().iterator(); iter.hasNext();)
			{
				JMSProviderInstallationConfig ic = (JMSProviderInstallationConfig) iter.next();
				// Copies are keyed by each config's own name rather than by the original map key.
				result.installations_.put(ic.getName(), ic.clone());
			}

		return result;
	}

	public String toString()
	{
		return toXMLData().toString();
	}

	public XMLData toXMLData()
	{
		return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>" + "\n<" + JMSDefs.CFG_JMS_PROVIDER + "/>"));
	}

	public XMLData toXMLData(XMLData xXMLData)
	{
		xXMLData.setAttributeValue("kind", getKind());
		// Only the kind and delimiter are written; installations and defaults are not serialized
		// here.
		xXMLData.setAttributeValue(JMSDefs.CFG_DESTINATION_NAME_DELIMITER, getDestinationNameDelimiter());

		return xXMLData;
	}

	protected void setKind(String xKind)
	{
		// Null is ignored, so a source without a kind never clears the current one.
		if (null != xKind)
			kind_ = xKind;
	}

	protected JMSProviderInstallationConfig getInstallationDefaults()
	{
		return installationDefaults_;
	}

	protected abstract JMSProviderInstallationConfig createProviderInstallConfig(XMLData xmlData);

	protected void initializeInstallationConfig(JMSProviderConfig xProviderConfig)
	{
		if (null == installations_)
			installations_ = new HashMap(31, 1.0f);

		if (null != xProviderConfig)
		{
			// Take-over defaults config and re-initialize
			// whatever has been already defined in installations
			if (null != xProviderConfig.installationDefaults_)
			{
				if (null != installationDefaults_)
				{
					// When defaults already exist, they are overlaid with the source's defaults.
					// Every existing installation is then rebuilt as a clone of the updated
					// defaults overlaid with its old settings, so new default values reach
					// installations that did not set them.
					installationDefaults_.initialize(xProviderConfig.installationDefaults_);

					for (Iterator iter = installations_.entrySet().iterator(); iter.hasNext();)
					{
						Map.Entry mapEntry = (Map.Entry) iter.next();
						JMSProviderInstallationConfig ic = (JMSProviderInstallationConfig) mapEntry.getValue();

						JMSProviderInstallationConfig newConfig;
						try
						{
							newConfig = (JMSProviderInstallationConfig) (installationDefaults_.clone());
						}
						catch (CloneNotSupportedException e)
						{
							throw new IllegalStateException(e);
						}

						newConfig.initialize(ic);
						// Replacing an entry's value during entrySet iteration is not a structural
						// change, so the iteration stays valid.
						mapEntry.setValue(newConfig);
					}
				} else
				{
					// With no local defaults, an empty config is created and then overlaid with
					// the source's defaults.
					installationDefaults_ = createProviderInstallConfig(null);
					installationDefaults_.initialize(xProviderConfig.installationDefaults_);
				}
			} else
			// No installation defaults yet: create empty ones
			if (null == installationDefaults_)
				installationDefaults_ = createProviderInstallConfig(null);

			// Each source installation starts as a clone of the current defaults. It is overlaid
			// first by any local config of the same name and then by the source. For a setting
			// present in all three, the source's value wins, and local-only settings survive.
			Map installs = xProviderConfig.installations_;
			if (null != installs)
			{
				for (Iterator iter = installs.entrySet().iterator(); iter.hasNext();)
				{
					Map.Entry entry = (Map.Entry) iter.next();
					JMSProviderInstallationConfig instConf = (JMSProviderInstallationConfig) entry.getValue();

					JMSProviderInstallationConfig newConfig;
					try
					{
						newConfig = (JMSProviderInstallationConfig) installationDefaults_.clone();
					}
					catch (CloneNotSupportedException e)
					{
						throw new IllegalStateException(e);
					}

					JMSProviderInstallationConfig oldConfig = (JMSProviderInstallationConfig) installations_.get(instConf.getName());
					if (null != oldConfig)
						newConfig.initialize(oldConfig);
					newConfig.initialize(instConf);
					installations_.put(newConfig.getName(), newConfig);
				}
			}
		} else
			installationDefaults_ = createProviderInstallConfig(null);
	}

	protected void initializeInstallationConfig(XMLData xmlConfig)
	{
		if (null == installations_)
			installations_ = new HashMap(31, 1.0f);

		if (null != xmlConfig)
		{
			// The XML path mirrors the object path: defaults come from the InstallationDefaults
			// child part, and existing installations are rebuilt on top of them.
			XMLData defaultsConfigXML = xmlConfig.getDocumentPart(JMSDefs.CFG_JMS_INSTALLATION_DEFAULTS, false);
			if (null != defaultsConfigXML)
			{
				// Take-over defaults config and re-initialize
				// whatever has been already defined in installations
				if (null != installationDefaults_)
				{
					installationDefaults_.initialize(defaultsConfigXML);

					for (Iterator iter = installations_.entrySet().iterator(); iter.hasNext();)
					{
						Map.Entry mapEntry = (Map.Entry) iter.next();
						JMSProviderInstallationConfig ic = (JMSProviderInstallationConfig) mapEntry.getValue();

						JMSProviderInstallationConfig newConfig;
						try
						{
							newConfig = (JMSProviderInstallationConfig) (installationDefaults_.clone());
						}
						catch (CloneNotSupportedException e)
						{
							throw new IllegalStateException(e);
						}

						newConfig.initialize(ic);
						mapEntry.setValue(newConfig);
					}
				} else
					installationDefaults_ = createProviderInstallConfig(defaultsConfigXML);
			} else
			// No installation defaults yet: create empty ones
			if (null == installationDefaults_)
				installationDefaults_ = createProviderInstallConfig(null);

			// Each Installation element becomes a clone of the defaults overlaid by any existing
			// config with the same name attribute and then by the element itself.
			for (ISizedIterator installsConfigXMLsIt = xmlConfig.getDocumentPartsByTagName(JMSDefs.CFG_JMS_INSTALLATION); installsConfigXMLsIt.hasNext();)
			{
				XMLData installConfigXML = (XMLData) installsConfigXMLsIt.next();

				JMSProviderInstallationConfig newConfig;
				try
				{
					newConfig = (JMSProviderInstallationConfig) installationDefaults_.clone();
				}
				catch (CloneNotSupportedException e)
				{
					throw new IllegalStateException(e);
				}

				String instName = installConfigXML.getAttributeStringValue("name");
				JMSProviderInstallationConfig oldConfig = (JMSProviderInstallationConfig) installations_.get(instName);
				if (null != oldConfig)
					newConfig.initialize(oldConfig);
				newConfig.initialize(installConfigXML);
				installations_.put(newConfig.getName(), newConfig);
			}
		} else
			installationDefaults_ = createProviderInstallConfig(null);
	}

	//------------------------------------------------------------------------------------------
	//	Protected Attributes
	//------------------------------------------------------------------------------------------

	protected Map installations_;
	/**
	 * The template every installation config is cloned from, both on merge and in
	 * getInstallationConfig.
	 */
	protected JMSProviderInstallationConfig installationDefaults_;
	protected String kind_;
}
