/*
 * Wraps a user-supplied class, named by a string, as a defaulter action that changes the working
 * copy. getCustomActionImpl instantiates the class on first need, checks it against
 * IDefaulterCustomAction, and initializes it once with the simple and XML parameters. It then
 * caches the instance or the first failure, so later calls return the same object or rethrow the
 * same exception. performActionImpl, runDry and toString all go through that method, so a dry run
 * or a description can trigger instantiation. getFieldsAndValues returns null because the fields a
 * plug-in touches are unknown.
 */
package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterCustomAction;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.IDescriptiveCustomAction;
import com.zalrizo.util.xml.XMLData;

import java.util.Map;

/**
 * Simple action &quot;custom&quot; implementation for
 * model defaulter. User can plug-in arbitrary action, 
 * which will change the model served as &quot;working copy&quot;.
 */
public class DefaulterCustomAction extends AbstractDefaulterAction {

	/** Constant object specifying action type */
	public final static Object ACTION_TYPE = "CustomAction";
	
	/**
	 * Fully qualified class name of the plug-in. The segment after its last dot is the fallback
	 * description in toString.
	 */
	private String customActionClassName;
	private Object customActionParam;
	private XMLData customActionAdvancedParams;
	/**
	 * First failure from instantiation or initialization. Once it is set, every later call to
	 * getCustomActionImpl rethrows it without retrying.
	 */
	private DefaulterException initializationException;
	/**
	 * Cached plug-in instance, created at most once under this object's lock.
	 */
	private IDefaulterCustomAction customActionImpl;

	public DefaulterCustomAction(String customActionClassName, Object customActionParam, XMLData customActionAdvancedParams, String comment) throws DefaulterException {
		super(comment);
		// A null class name is rejected at once; both parameters may be null.
		if (customActionClassName != null) {
			this.customActionClassName = customActionClassName;
			this.customActionParam = customActionParam;
			this.customActionAdvancedParams = customActionAdvancedParams;
		} else {
			throw DefaulterException.createCustomActionClassNameIsNullError();
		}
	}
	
	public Object getActionType() {
		return ACTION_TYPE;
	}
	
	public String getCustomActionClassName() {
		return customActionClassName;
	}

	public Object getCustomActionParam() {
		return customActionParam;
	}

	public XMLData getCustomActionAdvancedParams() {
		return customActionAdvancedParams;
	}
	
	/**
	 * Both conditions are needed, because a failed initialize leaves the instance assigned and
	 * only the stored exception marks it unusable.
	 */
	public boolean isInitialized() {
		return customActionImpl != null && initializationException == null;
	}
	
	public Map<Object, Object[]> getFieldsAndValues(IDefaulterDataProvider dataProvider) {
		return null; //fields used by custom actions are unknown
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof DefaulterCustomAction) {
			DefaulterCustomAction another = (DefaulterCustomAction)obj;
			// Equal actions name the same class and have equal simple and XML parameters, plus
			// equal superclass state. The cached instance and the failure state are ignored.
			return super.equals(obj) &&
			       customActionClassName.equals(another.customActionClassName) &&
			       UtilityFunctions.propertiesEqual(customActionParam, another.customActionParam) &&
			       UtilityFunctions.propertiesEqual(customActionAdvancedParams, another.customActionAdvancedParams);
		} else {
			return false;
		}
	}

	protected void performActionImpl(IDefaulterHelper helper) throws Exception {
		getCustomActionImpl().perform(helper);
	}

	/**
	 * Synchronized, so concurrent first calls instantiate and initialize the plug-in only once.
	 */
	protected synchronized IDefaulterCustomAction getCustomActionImpl() throws DefaulterException {
		if (initializationException != null) {
			throw initializationException;
		}
		if (customActionImpl == null) {
			// The result is checked with instanceof, so a null result and an object of the wrong
			// type both end in the invalid-implementation error.
			Object action = UtilityFunctions.instantiateObject(customActionClassName);
			if (action instanceof IDefaulterCustomAction) {
				try {
					// The instance is assigned before initialize runs, so if initialize throws,
					// the field stays set and the failure is recorded separately.
					customActionImpl = (IDefaulterCustomAction)action;
					customActionImpl.initialize(customActionParam,  customActionAdvancedParams);
				} catch (Exception exc) {
					// Any exception from initialize is wrapped as a configuration error and cached
					// for every later call.
					initializationException = DefaulterException.createConfigurationError(exc, exc.getMessage());
					throw initializationException;
				}
			} else {
				initializationException = DefaulterException.createInvalidCustomActionImplClassError(customActionClassName);
				throw initializationException;
			}
		}
		return customActionImpl;
	}
	
	/**
	 * A dry run succeeds exactly when the plug-in can be instantiated and initialized; the helper
	 * is not used.
	 */
	public void runDry(IDefaulterHelper helper) throws DefaulterException {
		getCustomActionImpl(); //try to instantiate action's implementation
	}

	public String toString() {
		// Starts from the simple class name, so a.b.MyAction gives MyAction. A name without a dot
		// is kept whole, because lastIndexOf returns -1 and the substring starts at 0.
		String desc = customActionClassName.substring(customActionClassName.lastIndexOf(".") + 1);
		try {
			IDefaulterCustomAction impl = getCustomActionImpl();
			if (impl instanceof IDescriptiveCustomAction) {
				desc = ((IDescriptiveCustomAction)impl).getDescription();
			}
		} catch (Exception exc) {
			if (exc.getMessage() != null) {
				desc = desc + ' ' + "Error:" + exc.getMessage();
			}
		}
		return desc;
	}
	
	/**
	 * @see com.zalrizo.util.defaulting.IDefaulterAction#toString(IFieldsMetaData, IDefaulterHelper)
	 */
	public String toString(IFieldsMetaData target, IDefaulterHelper helper) {
		return toString();
	}

}
