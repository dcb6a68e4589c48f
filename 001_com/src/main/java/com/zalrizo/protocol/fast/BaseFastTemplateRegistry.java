package com.zalrizo.protocol.fast;

import com.zalrizo.util.map.IntToObjectHashMap;

/**
 * This is the base class for encoder and decoder template registries.
 * It is here that the default Template Transfer Template is declared.
 */
public abstract class BaseFastTemplateRegistry
    implements IFastTemplateRegistry
{
    /**
     * This is the known mapping of the template id to Fast Message Template.
     */
    protected volatile IntToObjectHashMap< FastMessageTemplate> idMap_ = new IntToObjectHashMap< FastMessageTemplate>();
    /**
     * This is a Fast template that describes Fast templates.
     */
    protected final TemplateTransferTemplate transferTemplate_ = new TemplateTransferTemplate();

    /**
     * Nothing is registered until initialize() runs.
     */
    public BaseFastTemplateRegistry()
    {
    }

    /**
     * The transfer template must be registered first, so that it gets the first id in the encoder
     * (1) and the fixed id 1 in the decoder.
     */
    public void initialize()
    {
        // add the Template Transfer Template to the registry
        register(transferTemplate_);
    }

    /**
     * Template needs to be registered before it can be used when either 
     * encoding or decoding.
     */
    public abstract void register(FastMessageTemplate template);
    
    /**
     * Removes the template with the given id.
     */
    public abstract void remove(int templateId);
    
    public abstract void remove(FastMessageTemplate template);

    /**
     * Returns the Template to describe templates.
     */
     public final TemplateTransferTemplate getTemplateTransferTemplate()
     {
        return transferTemplate_;
     }

    /**
     * Retrieves a FAST message template associated with the given template id.
     * 
     * @param templateId  the template id.
     * @return the template associated with the specified id, or <code>null</code> if no such template is found.
     */
    public final FastMessageTemplate get(int templateId)
    {
       // Reads need no lock because idMap_ is volatile and, in the encoder, is replaced rather
       // than changed in place.
       return idMap_.get(templateId);
    }
    /**
     * Checks if the template with the given id is already registered.
     */
    public final boolean isRegistered(int templateId)
    {
        return idMap_.containsKey(templateId);
    }
    /**
     * Checks if the template is already registered.
     */
    public final boolean isRegistered(FastMessageTemplate template)
    {
        // This checks by id only, so a different template carrying an id that is already used
        // counts as registered.
        return isRegistered(template.getId());
    }
}
