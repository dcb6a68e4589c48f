package com.zalrizo.protocol.fast;

import com.zalrizo.util.GlobalSystem;

/**
 * This is the default decoder template registry. It holds the templates
 * that are known to the decoder.
 */
public final class DefaultDecoderFastTemplateRegistry
    extends BaseFastTemplateRegistry
{
    /**
     * Register a template for use with the system.
     */
     public final synchronized void register(FastMessageTemplate template)
     {
        // A duplicate id is logged and ignored rather than replacing the existing template.
        if(isRegistered(template)) 
        {
            GlobalSystem.getLogFacility().warning().write("Template name={"+template.getName()+"}, id={"+template.getId()+"} is already registered with decoder.");
            return;
        }
        // The transfer template is always pinned to id 1, matching the first id the encoder
        // assigns.
        if(template instanceof TemplateTransferTemplate) template.setId(1); 
        idMap_.put(template.getId(), template);
        template.setIsRegistered();
     }
     
     /**
      * Remove a Template from the registry
      */
    public final void remove(FastMessageTemplate template)
    {
        remove(template.getId());
    }

    /**
     * Remove a Template from the registry
     */
    public final void remove(int templateId)
    {
        // This is not synchronized and changes the map in place, unlike the encoder.
        idMap_.remove(templateId);
    }
}
