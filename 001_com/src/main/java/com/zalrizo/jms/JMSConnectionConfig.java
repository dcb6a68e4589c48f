/*
 * Holds the name, type and connection factory name of one connection. The values come either from
 * another config or from XML attributes, and can be written back to XML. Both initialize methods
 * overlay only what the source supplies, so calling them in sequence layers settings. For name and
 * type, reading and writing use both a plain attribute and a prefixed one.
 */
package com.zalrizo.jms;

import com.zalrizo.util.xml.XMLData;

/**
 * <p>
 * JMSConnectionConfig represents the configuration of one connection.
 * </p>
 */
public class JMSConnectionConfig implements Cloneable
{
	/**
	 * Copies only the source's non-null fields, so a partly filled source leaves the other values
	 * in place; a null argument changes nothing.
	 */
	public void initialize(JMSConnectionConfig xConnectionConfig)
	{
		if (null != xConnectionConfig) {
			if (null != xConnectionConfig.getName())
				name_ = xConnectionConfig.getName();

			if (null != xConnectionConfig.getType())
				type_ = xConnectionConfig.getType();

			if (null != xConnectionConfig.getConnectionFactoryName())
				connectionFactoryName_ = xConnectionConfig.getConnectionFactoryName();
		}
	}

	public void initialize(XMLData xmlConfig)
	{
		if (null != xmlConfig) {
			// The nested call builds the fallback for the prefixed attribute: the plain "name"
			// attribute, or else the current field. For example, name="a" with no connectionName
			// attribute yields "a", and an element with neither attribute keeps the old value.
			name_ = xmlConfig.getAttributeStringValue(
					JMSDefs.CFG_JMS_CONNECTION_NAME,
					xmlConfig.getAttributeStringValue(
							"name",
							name_));
			type_ = xmlConfig.getAttributeStringValue(
					JMSDefs.CFG_JMS_CONNECTION_TYPE,
					xmlConfig.getAttributeStringValue(
							"type",
							type_));
			// The connection factory name has only the prefixed attribute, with no plain fallback.
			connectionFactoryName_ = xmlConfig.getAttributeStringValue(
					JMSDefs.CFG_JMS_CONNECTION_FACTORY_NAME,
					connectionFactoryName_);
		}
	}

	public String getName()
	{
		return name_;
	}

	public String getType()
	{
		return type_;
	}

	public String getConnectionFactoryName()
	{
		return connectionFactoryName_;
	}

	public void setConnectionFactoryName(String xConnectionFactoryName)
	{
		connectionFactoryName_ = xConnectionFactoryName;
	}

	/**
	 * Makes a field-by-field copy; all three fields are Strings, so nothing mutable is shared.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public XMLData toXMLData()
	{
		return toXMLData(XMLData.valueOf("<?xml version=\"1.0\"?>" + "\n<" +
				JMSDefs.CFG_JMS_CONNECTION +
				"/>"));
	}

	public XMLData toXMLData(XMLData xXMLData)
	{
		// The name is written under both attribute names, so either lookup in initialize(XMLData)
		// finds it; type and factory name are left out when null.
		xXMLData.setAttributeValue("name", getName());
		xXMLData.setAttributeValue(JMSDefs.CFG_JMS_CONNECTION_NAME, getName());

		if (null != type_)
			xXMLData.setAttributeValue(JMSDefs.CFG_JMS_CONNECTION_TYPE, getType());

		if (null != connectionFactoryName_)
			xXMLData.setAttributeValue(JMSDefs.CFG_JMS_CONNECTION_FACTORY_NAME, getConnectionFactoryName());

		return xXMLData;
	}

	protected String connectionFactoryName_;
	protected String type_;
	protected String name_;
}
