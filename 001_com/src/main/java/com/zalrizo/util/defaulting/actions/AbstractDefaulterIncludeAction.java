package com.zalrizo.util.defaulting.actions;

import com.zalrizo.security.util.SecurityUtilities;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.BadResourceException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DebugMode;
import com.zalrizo.util.defaulting.DefaulterCompositeException;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.rules.IDefaulterRulesContainer;
import com.zalrizo.util.defaulting.xml.IRulesContainerXmlConverter;
import com.zalrizo.util.template.ITemplate;
import com.zalrizo.util.template.TemplateUtil;
import com.zalrizo.util.template.common.SimpleXmlTemplate;
import com.zalrizo.util.template.config.CannotConvertTemplateException;
import com.zalrizo.util.text.TextFormatter;

import java.util.Map;

/**
 * Include action.
 *
 */
public abstract class AbstractDefaulterIncludeAction extends AbstractDefaulterAction {

	private IncludeActionLocation location;
	private DefaulterException rulesLoadError;
	private IDefaulterRulesContainer cachedRules;
	private boolean showErrorIfTemplateIsMissing, cacheLoadedTemplate;

	/**
	 * Constructor.
	 *
	 * @param resourceName resource name
	 * @param templateId template id
	 *
	 * @param showErrorIfTemplateIsMissing should an error should be shown if include template is missing
	 * @param cacheLoadedTemplate should the included rules cached after the first loading?
	 *
	 * @param comment action comment or null
	 *
	 * @throws DefaulterException if arguments are empty.
	 */
	public AbstractDefaulterIncludeAction(final String resourceName, final Object templateId,
	        final boolean showErrorIfTemplateIsMissing, final boolean cacheLoadedTemplate, final String comment)
	        throws DefaulterException {
		super(comment);

		// Both resource name and template id must be non-empty; only the resource name is trimmed
		// before the check.
		if ((resourceName == null) || (resourceName.trim().length() == 0) || (templateId == null)
		        || (templateId.toString().length() == 0)) {
			throw DefaulterException.createIncludeTemplateUndefinedError();
		}

		this.location = new IncludeActionLocation(resourceName, templateId);
		this.showErrorIfTemplateIsMissing = showErrorIfTemplateIsMissing;
		this.cacheLoadedTemplate = cacheLoadedTemplate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return toString(null, null);
	}

	public String toString(final IFieldsMetaData metaData, final IDefaulterHelper helper) {
		return getActionType().toString().replace('_', ' ') + ": " + getLocation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}

		if (o instanceof AbstractDefaulterIncludeAction) {
			final AbstractDefaulterIncludeAction that = (AbstractDefaulterIncludeAction) o;
			return super.equals(o) && UtilityFunctions.propertiesEqual(this.location, that.location)
			        && showErrorIfTemplateIsMissing == that.showErrorIfTemplateIsMissing
			        && cacheLoadedTemplate == that.cacheLoadedTemplate;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void perform(final IDefaulterHelper helper, final DebugMode debugMode) {/*
	                                                                                       * Abstract include action should be performed
	                                                                                       * directly
	                                                                                       */
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected final void performActionImpl(final IDefaulterHelper helper) {/*
	                                                                        * Abstract include action should be performed directly
	                                                                        */
	}

	/**
	 * Gets XML template converter.
	 *
	 * @return XML template converter
	 */
	protected abstract IRulesContainerXmlConverter getConverter();

	/**
	 * Gets rules container assigned to include action location.
	 *
	 * @return rules container assigned to include action location
	 *
	 * @throws DefaulterException in case of problems in container load or conversion
	 */
	public IDefaulterRulesContainer getContainedRules() throws DefaulterException {
		// A failed load is remembered and thrown again on every later call, so a broken include is
		// never retried.
		if (rulesLoadError != null) {
			throw rulesLoadError;
		}

		if (cachedRules == null) {
			try {
				try {
					final SimpleXmlTemplate template = this.getXmlTemplate();

					IDefaulterRulesContainer rules = null;
					if (template != null) {
						rules = getConverter().convertFromXMLData(template.getResource(), template.getData());
					}
					// Without caching, cachedRules stays null and the template is loaded and
					// converted again on every call.
					if (cacheLoadedTemplate) {
						cachedRules = rules;
					}
					// A null result means the template is missing and that is allowed; with
					// caching on, it is reloaded next time, because null also means not cached.
					return rules;
				} catch (final DefaulterException e) {
					GlobalSystem.getLogFacility().error().write("Failed to convert include XML template: " + e);
					throw e;
				}
			} catch (final Exception e) {
				rulesLoadError = DefaulterException.createActionExecutionError(getActionType(), e);
				throw rulesLoadError;
			}
		}
		return cachedRules;
	}

	/**
	 * Gets rule include location.
	 *
	 * @return rule include location
	 */
	public IncludeActionLocation getLocation() {
		return location;
	}

	/**
	 * Should an error should be shown if include template is missing,
	 *
	 * @return shows should an error should be shown if include template is missing.
	 */
	public boolean shouldShowErrorIfTemplateIsMissing() {
		return showErrorIfTemplateIsMissing;
	}

	/**
	 * Should the included rules cached after the first loading.
	 *
	 * @return shows should the included rules cached after the first loading.
	 */
	public boolean shouldCacheLoadedTemplate() {
		return cacheLoadedTemplate;
	}

	/**
	 * Resolves user variables in text.
	 *
	 * @param text text to format
	 *
	 * @return formatted text.
	 */
	public static String resolveUserVariables(final String text) {
		return TextFormatter.defaultFormat(text, new SecurityUtilities.SysVarValueFiller(""), null, false);
	}

	/**
	 * Gets XML template for this include action or null of XML template must not be displayed..
	 *
	 * @return Rules localization XML template or null if location defined in this include action must not be loaded
	 *         (missing templates are allowed and missing template must be ignored)
	 *
	 * @throws ResourceLoaderException in case of problems loading resource
	 * @throws BadResourceException if resource is can not be loaded or does not exist
	 * @throws CannotConvertTemplateException if resource data cannot be converted into template
	 */
	protected SimpleXmlTemplate getXmlTemplate() throws ResourceLoaderException, BadResourceException,
	        CannotConvertTemplateException {
		// The resource name may contain user variables, which are resolved before each lookup, so
		// the same action can load different resources.
		final String resourceName = resolveUserVariables(getLocation().getResourceName());

		// When a missing template is allowed, a missing resource yields null instead of a loader
		// error.
		if (!showErrorIfTemplateIsMissing) {
			if (!ResourceLoader.doesResourceExist(resourceName)) {
				return null;
			}
		}

		final ITemplate template = TemplateUtil.loadTemplate(resourceName, getLocation().getTemplateId(),
		        this.getActionType());
		// Without the flag, a template missing from an existing resource is returned as null.
		if (template == null && showErrorIfTemplateIsMissing) {
			throw new BadConfigInfoException("Resource \"" + resourceName + "\" does not contain template \""
			        + getLocation().getTemplateId() + "\" of type \"" + this.getActionType() + "\"");
		}
		return (SimpleXmlTemplate) template;
	}

	public static class IncludeActionLocation {
		private String resourceName;
		private Object templateId;

		public IncludeActionLocation(final String resourceName, final Object templateId) {
			this.resourceName = resourceName;
			this.templateId = templateId;
		}

		public String getResourceName() {
			return resourceName;
		}

		public Object getTemplateId() {
			return templateId;
		}

		@Override
		public boolean equals(final Object o) {
			// The class check also rejects subclasses of IncludeActionLocation.
			if (!o.getClass().equals(this.getClass())) {
				return false;
			}
			return resourceName.equals(((IncludeActionLocation) o).getResourceName())
			        && templateId.equals(((IncludeActionLocation) o).getTemplateId());
		}

		@Override
		public String toString() {
			return "'" + templateId + "' in '" + resourceName + "'";
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<Object, Object[]> getFieldsAndValues(final IDefaulterDataProvider dataProvider) {
		try {
			IDefaulterRulesContainer rulesContainer = getContainedRules();
			return rulesContainer == null ? null : rulesContainer.getFieldsAndValues(dataProvider);
		} catch (final DefaulterException e) {
			// Load errors are logged and reported as null, the same as having no rules.
			GlobalSystem.getLogFacility().error().write("Failed to collect fields and values :", e);
			return null;
		}
	}

	public void runDry(final IDefaulterHelper helper) throws DefaulterException {
		final DefaulterCompositeException exceptions = new DefaulterCompositeException();
		try {
			super.runDry(helper);
		} catch (final DefaulterException e) {
			exceptions.addException(e);
		}

		// Errors from getContainedRules are not collected; they leave this method at once, and the
		// base dry-run errors gathered above are lost.
		final IDefaulterRulesContainer container = this.getContainedRules();
		if (container != null) {
			try {
				container.runDry(helper);
			} catch (final DefaulterException e) {
				exceptions.addException(e);
			}
		}

		if (exceptions.getExceptionCount() > 0) {
			throw exceptions;
		}
	}
}
