package com.zalrizo.util.template;

/**
 * The interface to be implemented by each component can accept some {@link com.zalrizo.util.template.ITemplate template}.
 * <p>Internal mechanism of work on arbitrary component should support multiple templates for single mechanism.
 * For example http-request proccesor (such as servlet) can be composed from number of templates which assign functionality
 * for different http-request URLs and same time shares same aspects like database connection further in call chain. 
 * @see com.zalrizo.util.template.ITemplate
 * @see com.zalrizo.util.template.TemplateUtil 
 *
 */
public interface ITemplateConsumer {
	/**
	 * Sets the template to this mechanism. If same template already exists in this mechanism it will be replaced.
	 * @param template is template to set.
	 * @throws CannotConsumeTemplateException  if consumed template doesn't correspond to specific consumer mechanism.
	 */
	void setTemplate(ITemplate template) throws CannotConsumeTemplateException;
	
	/**
	 * Gets the template by specified template identifier. <code>null</code> if template isn't defined for this
	 * mechanism.
	 * @param templateId is a template identifier by which template should be gotten.  
	 * @return appropriate template or <code>null</code> if there aren't such template for this mechanism.
	 */
	ITemplate getTemplate(Object templateId);
	
	/**
	 * This type of template should be supported by this consumer. Certainly this type will be got by consumers
	 * for resolving some properties from template of cetrain template type. It means that consumer should know how
	 * to get correctly data from such template and how to use these data as mechanism specific data.  
	 * @return template type supported by the consumer. Returns <code>null</code> if consumer doesn't 
	 * support any template type.
	 */
	Object getTemplateType();
}
