package com.zalrizo.util.template;

/**
 * The class for template information. This is a simple holder for template identifier, template type and template schema instance.
 *
 */
public class TemplateInfo {
	/**
	 * Id and type define equality and hash; the template instance is not compared.
	 */
	protected Object templateId_;
	protected Object templateType_;
	
	protected ITemplate template_;
	
	/**
	 * Constructs new template information with specified id and type.
	 * @param id is a template identifier.
	 * @param type is a template type.
	 */
	public TemplateInfo(Object id, Object type) {
		this.templateId_ = id;
		this.templateType_ = type;
	}

	/**
	 * Constructs template information from existing template. 
	 * @param schema is the template which has id and type.
	 */
	public TemplateInfo(ITemplate schema) {
		// The template must not be null, as its id and type are read at once.
		setTemplate(schema);
	}
	
	/**
	 * Gets id of the template.
	 * @return template id.
	 */
	public Object getTemplateIdentifier() {
		return templateId_;
	}
	
	/**
	 * Gets type of the template.
	 * @return template type.
	 */
	public Object getTemplateType() {
		return templateType_;
	}
	
	/**
	 * Gets template instance for this template information.
	 * @return the template of for this info if the template instance has been set, <code>null</code> if the template instance hasn't beend set for this info.
	 * @see com.zalrizo.util.template.TemplateInfo#setTemplate(ITemplate)
	 */
	public ITemplate getTemplate() {
		return template_;
	}
	
	/**
	 * Sets the template for this template information. Setting template changes template type and id.
	 * @param template is the new template for this info. 
	 * @see com.zalrizo.util.template.TemplateInfo#getTemplate()
	 */
	public void setTemplate(ITemplate template) {
		this.template_ = template;
		// Keeps id and type in step with the template, overwriting any values given to the
		// constructor.
		templateId_ = this.template_.getIdentifier();
		templateType_ = this.template_.getType();
	}
	
	
	/** 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Both id and type must be non-null here and in equals, or a NullPointerException is
		// thrown.
		return templateId_.hashCode() ^ templateType_.hashCode();
	}

	/**
	 * Comparing two template info-s. They considered as equal if their id's and types are equal. 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		}
		if (!(object instanceof TemplateInfo)) {
			return false;
		}
		final TemplateInfo info = (TemplateInfo)object;
		return info.templateId_.equals(templateId_) && info.templateType_.equals(templateType_);
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// getClass gives "class " plus the full class name, for example "class
		// com.zalrizo.util.template.TemplateInfo[id:a; type:b]".
		return getClass() + "[" +
				"id:" + getTemplateIdentifier() +
				"; type:" + getTemplateType() +
				"]";
	}
}
