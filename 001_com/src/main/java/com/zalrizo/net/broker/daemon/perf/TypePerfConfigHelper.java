/*
 * Builds the typeperf output handlers, alert checkers and alert senders from XML configuration.
 * newGenericInstance constructs one instance per child element with a given tag, through
 * ConstructionUtilities using that element's class attribute and this class. It then joins the
 * instances with Multicaster into a single object of the interface. The capitalised static methods
 * each build one implementation from an element's attributes. Alerting reads nested AlertChecker
 * and AlertSender elements through the same path.
 */
package com.zalrizo.net.broker.daemon.perf;

import com.zalrizo.net.broker.facade.DirectCommBrokerFacade;
import com.zalrizo.net.broker.link.ReconnectingCommunicationLinkFactory;
import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.reflect.ConstructionUtilities;
import com.zalrizo.util.reflect.proxy.Multicaster;
import com.zalrizo.util.xml.XMLData;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class TypePerfConfigHelper {
	static final String ELEM_OUTPUT_HANDLER = "OutputHandler";
	static final String ELEM_ALERT_CHECKER = "AlertChecker";
	static final String ELEM_ALERT_SENDER = "AlertSender";

	static final String ATTR_LOGFACILITY = "logFacilityName";
	static final String DFLT_LOGFACILITY = "";
	static final String ATTR_FIELD = "field";
	static final String ATTR_MIN = "min";
	static final String ATTR_MAX = "max";
	static final String ATTR_TARGET = "targetServantName";
	static final String ATTR_ORIGIN = "originServantName";

	@SuppressWarnings("unchecked")
	public static <T>  T newGenericInstance(Class<T> type,XMLData config, String tagName) throws BadConfigFileException {
		ArrayList<T> list = new ArrayList<T>();
		for(XMLData row : config.getChildrenByTagName(tagName)) {
			row.setDefaultData(config);
			T instance = ConstructionUtilities.newInstance(type, row, "class", null, TypePerfConfigHelper.class);
			list.add(instance);
		}
		// With no matching child elements the list is empty and is still handed to Multicaster.
		list.trimToSize();
		return Multicaster.newInstance(type, list);
	}

	public static ITypePerfOutputHandler newTypePerfOutputHandler(XMLData config) throws BadConfigFileException {
		return newGenericInstance(ITypePerfOutputHandler.class, config, ELEM_OUTPUT_HANDLER);
	}

	public static IAlertChecker newAlertChecker(XMLData config) throws BadConfigFileException {
		return newGenericInstance(IAlertChecker.class, config, ELEM_ALERT_CHECKER);
	}

	public static IAlertSender newAlertSender(XMLData config) throws BadConfigFileException {
		return newGenericInstance(IAlertSender.class, config, ELEM_ALERT_SENDER);
	}

	public static ITypePerfOutputHandler Logging(XMLData config) throws BadConfigFileException {
		return new LoggingTypePerfOutputHandler(GlobalSystem.getLogFacility(config.getAttributeStringValue(ATTR_LOGFACILITY, DFLT_LOGFACILITY)));
	}

	public static ITypePerfOutputHandler Alerting(XMLData config) throws BadConfigFileException {
		return new AlertingTypePerfOutputHandler(newAlertChecker(config), newAlertSender(config));
	}

	public static IAlertChecker Range(XMLData config) throws BadConfigFileException {
		// The field attribute is compiled as a regular expression that RangeAlertChecker matches
		// against the whole column name.
		Pattern field = Pattern.compile(config.getAttributeStringValue(ATTR_FIELD));
		// Missing bounds default to the infinities, so giving only min leaves the range open
		// above.
		double min = config.getAttributeDoubleValue(ATTR_MIN, Double.NEGATIVE_INFINITY);
		double max = config.getAttributeDoubleValue(ATTR_MAX, Double.POSITIVE_INFINITY);
		return new RangeAlertChecker(field, min, max);
	}

	public static IAlertSender ThroughCommBroker(XMLData config) throws BadConfigFileException {
		DirectCommBrokerFacade broker = new DirectCommBrokerFacade();
		// The broker facade is initialised while the configuration is read, not at the first
		// alert.
		broker.setConfig(ReconnectingCommunicationLinkFactory.findCommunicationBrokerConfig(config, true));
		broker.init();
		String target = config.getAttributeStringValue(ATTR_TARGET);
		// targetServantName has no default; the origin defaults to TypePerf: followed by the
		// current user name.
		String origin = config.getAttributeStringValue(ATTR_ORIGIN, "TypePerf:" + System.getProperty("user.name"));
		return new CommBrokerAlertSender(broker, target, origin);
	}

}
