/*
 * Builds an admin event that carries a broker's startup details as named properties on the
 * inherited property set, and reads them back by the same names. The topic is looked up once when
 * the class loads and is shared by every instance. The reconnection data travels as a string and
 * is parsed back on each read.
 */
package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.eventsrvc.EventService;
import com.zalrizo.util.expr.bool.BoolExprEvaluatableProperties;
import com.zalrizo.util.xml.XMLData;

final public class ESInitializeEvent extends ESAdvancedEvent
{
	private final static long serialVersionUID = 1;

	/**
	 * Resolved once at class load, so every instance publishes on the same topic.
	 */
	private final static ESTopic topic = EventService.getTopic("ESInitializeEvent");

        public ESInitializeEvent()
        {
		setIsAdminEvent(true);
        }

	public ESInitializeEvent(String a_installationIdentifier,
				 String a_eventBrokerName,
				 boolean a_isEndPoint,
				 long a_time,
				 XMLData a_reconnectionData)
	{
		super(topic, 4);

		BoolExprEvaluatableProperties props = getProperties();

		// The accessors below read these same property names, so a rename here must be matched
		// there.
		props.setPropertyValue("installationIdentifier", a_installationIdentifier);
		props.setPropertyValue("eventBrokerName", a_eventBrokerName);
		props.setPropertyValue("isEndPoint", a_isEndPoint);
		props.setPropertyValue("mgrTimeOfInstantiation", a_time);

		// Omitted when null, so getReconnectionData then finds no property and returns null.
		if (null != a_reconnectionData)
			props.setPropertyValue("reconnectionData", a_reconnectionData.stringValue());

		setIsAdminEvent(true);
	}

	/** Accessors */

	public final String getInstallationIdentifier() {
		return getProperties().getPropertyStringValue("installationIdentifier");
	}

	public final String getEventBrokerName() {
		return getProperties().getPropertyStringValue("eventBrokerName");
	}

	public final long getManagerCreateTime() {
		return getProperties().getPropertyLongValue("mgrTimeOfInstantiation");
	}

	public final boolean isEndPoint() {
		// Gives false when the property was never set, as after the no-arg constructor.
		return getProperties().getPropertyBooleanValue("isEndPoint", false);
	}

	public final XMLData getReconnectionData() {
		String reconString = getProperties().getPropertyStringValue("reconnectionData", null);
		return null != reconString ? XMLData.valueOf(reconString) : null;
	}

	public int getImplId() {
		if (cachedImplId == -2)
			cachedImplId = super.getImplId();

		return cachedImplId;
	}

	protected final int calculateWeight() { return 0; }

	private static int cachedImplId = -2;

}
