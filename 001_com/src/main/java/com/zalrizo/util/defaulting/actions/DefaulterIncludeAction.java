/*
 * Concrete include action that pulls in defaulter rules from a location. Loading, caching and
 * missing-template handling belong to AbstractDefaulterIncludeAction. This class supplies only the
 * action type and the shared XML rules converter that the superclass uses to read the included
 * rules.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.xml.IRulesContainerXmlConverter;
import com.zalrizo.util.defaulting.xml.XMLDefaulterRulesContainerConverter;

/**
 * Standard implementation of an &quot;Include&quot; action
 * for model defaulter.
 */
public class DefaulterIncludeAction extends AbstractDefaulterIncludeAction {

	/** Constant object specifying action type */
	public final static Object ACTION_TYPE = "DefaulterRules";

	public DefaulterIncludeAction(String location, Object cachedRules, boolean showErrorIfTemplateIsMissing, boolean cacheLoadedTemplate, String comment) throws DefaulterException {
		super(location, cachedRules, showErrorIfTemplateIsMissing, cacheLoadedTemplate, comment);
	}
	
	public Object getActionType() {
		return ACTION_TYPE;
	}
	
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof DefaulterIncludeAction) {
			// Only instances of this class or its subclasses can match; the superclass decides the
			// rest.
			return super.equals(obj);
		} else {
			return false;
		}
	}

	/**
	 * @see com.zalrizo.util.defaulting.actions.AbstractDefaulterIncludeAction#getConverter()
	 */
	protected IRulesContainerXmlConverter getConverter() {
		// Every instance uses the same shared converter rather than creating its own.
		return XMLDefaulterRulesContainerConverter.getSharedInstance();
	}
}
