package com.zalrizo.protocol.fast;

/**
 * Interface for the template registry used by codec
 *
 */
public interface IFastTemplateRegistry {

    /**
     * Initialise registry.
     * <p/>
     * Inserts static templates defines in specification
     */
    void initialize();

    /**
     * Register given {@link FastMessageTemplate}
     * @param template Template to register
     */
    void register(final FastMessageTemplate template);

    /**
     * Return template associate with given id.
     * @param templateId Unique identifier of template
     * @return Template associated with given id or null
     */
    FastMessageTemplate get(int templateId);

    /**
     * Checks whether template with given id is registered in this registry
     * @param templateId Unique identifier of template
     * @return True if registry contains template with given id
     */
    boolean isRegistered(int templateId);

    /**
     * Checks whether given template is registered in this registry
     * @param template Template to check
     * @return True if given template id is registered in this registry
     */
    boolean isRegistered(final FastMessageTemplate template);

    /**
     * Remove template with given id from the registry
     * @param templateId Unique identifier of template to remove
     */
    void remove(int templateId);

    /**
     * Remove template from the registry
     * @param template Template to remove from registry
     */
    void remove(final FastMessageTemplate template);

    /**
     * Returns {@link TemplateTransferTemplate} associate with this registry
     * @return Instance of {@link TemplateTransferTemplate}
     */
    public TemplateTransferTemplate getTemplateTransferTemplate();
}
