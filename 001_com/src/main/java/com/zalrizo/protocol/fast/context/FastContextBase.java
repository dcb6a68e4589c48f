package com.zalrizo.protocol.fast.context;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.IFastTemplateRegistry;
import com.zalrizo.protocol.fast.TemplateTransferTemplate;
import com.zalrizo.protocol.fast.diagnose.FastTraceLevel;
import com.zalrizo.protocol.fast.diagnose.IFastContextTrace;

/**
 * Implementation of an API for a FAST Context.
 *
 */
public abstract class FastContextBase implements IFastContext, IFastContextTrace {
	static final long serialVersionUID = 1L;

	// level off tracing is used by default !!!
	protected volatile FastTraceLevel traceLevel_ = FastTraceLevel.OFF;

	protected FastContextBase() {
	}

	/**
	 * Checks whether a template has been registered within this context.
	 *
	 * @param template
	 *            The template to be checked for.
	 * @return True if already registered, otherwise false.
	 */
	@Override
	public final boolean isRegistered(final FastMessageTemplate template) {
		return getTemplateRegistry().isRegistered(template);
	}

	/**
	 * Registers a template within this context.
	 *
	 * @param template
	 *            The template to be registered
	 */
	@Override
	public final void register(final FastMessageTemplate template) {
		getTemplateRegistry().register(template);
	}

	/**
	 * Retrieves a template from this context by its template id.
	 *
	 * @param templateId
	 *            The template id to be retrieved for.
	 * @return The template as returned by the underlying registry.
	 */
	@Override
	public final FastMessageTemplate get(final int templateId) {
		return getTemplateRegistry().get(templateId);
	}
	

	/**
	 * Returns the TemplateTransferTemplate instance for this context.
	 *
	 * @return Return the current TemplateTransferTemplate instance.
	 */
	@Override
	public final TemplateTransferTemplate getTemplateTransferTemplate() {
		return getTemplateRegistry().getTemplateTransferTemplate();
	}

	/**
	 * Returns the underlying template registry.
	 * 
	 * @return the underlying Template registry which holds all registered
	 *         Templates for this context.
	 */
	public abstract IFastTemplateRegistry getTemplateRegistry();

	/**
	 * Returns the trace level for this context.
	 * 
	 * @return the trace level.
	 * @see com.zalrizo.protocol.fast.diagnose.FastTraceLevel
	 */
	@Override
	public final FastTraceLevel getTraceLevel() {
		return traceLevel_;
	}


}
