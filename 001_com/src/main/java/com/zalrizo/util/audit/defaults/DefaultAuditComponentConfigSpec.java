/*
 * Configuration for the default audit component that adds a topic name to the base component
 * settings. The topic name is read from the topicName XML attribute, written back in toXMLData and
 * externalized after the base state. createAuditComponent builds the component from a copy of this
 * spec.
 */
package com.zalrizo.util.audit.defaults;

import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.audit.AuditComponentConfigSpecBase;
import com.zalrizo.util.audit.IAuditComponent;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DefaultAuditComponentConfigSpec
	extends AuditComponentConfigSpecBase
{

	public static final String	CFG_TOPIC_NAME		= "topicName";

	protected String	topicName_;

	public DefaultAuditComponentConfigSpec()
	{
	}

	public DefaultAuditComponentConfigSpec(XMLData xmlData)
	{
		super(xmlData);
	}

	protected DefaultAuditComponentConfigSpec(DefaultAuditComponentConfigSpec origin)
	{
		super(origin);
		setTopicName(origin.getTopicName());
	}

	public Object clone()
	{
		return new DefaultAuditComponentConfigSpec(this);
	}

	public void initialize(XMLData xmlData)
	{
		// A null XMLData leaves both the base settings and the topic name untouched.
		if (null != xmlData)
		{
			super.initialize(xmlData);
			setTopicName(xmlData.getAttributeStringValue(CFG_TOPIC_NAME));
		}
	}

	public IAuditComponent createAuditComponent()
	{
		// The component gets a clone, so later setTopicName calls on this spec do not change the
		// topic it uses.
		return new DefaultAuditComponent((DefaultAuditComponentConfigSpec)clone());
	}

	public String getTopicName()
	{
		return topicName_;
	}

	public void setTopicName(String topicName)
	{
		this.topicName_ = topicName;
	}

	public XMLData toXMLData(XMLData root)
	{
		root = super.toXMLData(root);
		// The attribute is omitted when no topic name is set.
		if (null != getTopicName())
			root.setAttributeValue(CFG_TOPIC_NAME, getTopicName());
		return root;
	}

	public void writeExternal(ObjectOutput out)
		throws IOException
	{
		super.writeExternal(out);
		UtilityFunctions.writeString(out, getTopicName());
	}

	public void readExternal(ObjectInput in, StringBuilder outBindingMismatchMessage)
		throws IOException, ClassNotFoundException
	{
		super.readExternal(in, outBindingMismatchMessage);
		// Read in the same order writeExternal writes: base state first, then the topic name.
		setTopicName(UtilityFunctions.readString(in, outBindingMismatchMessage));
	}
}
