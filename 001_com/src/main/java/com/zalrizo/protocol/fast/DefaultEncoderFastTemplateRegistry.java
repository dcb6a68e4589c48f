package com.zalrizo.protocol.fast;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the default encoder template registry. It holds the templates
 * that are known to the encoder.
 */
public final class DefaultEncoderFastTemplateRegistry
    extends BaseFastTemplateRegistry
    implements IFastEncoderTemplateRegistry
{
    /**
     * A list of templates that are marked as initialization templates.
     */
    private final List<FastMessageTemplate> initializationTemplates = new ArrayList<FastMessageTemplate>();
    
    /**
     * Registry's dynamic id generator
     */
    private int lastId;

    /**
     * Gets the list of initialization templates.
     * 
     * @return a List of the initialization templates
     */
    public final List<FastMessageTemplate> getInitializationTemplates()
    {
        return initializationTemplates;
    }

    /**
     * Register a template for use with the system.
     */
    public final synchronized void register(FastMessageTemplate template)
    {
        // The encoder assigns ids itself, so the template's incoming id is only used to detect
        // duplicates.
        if(isRegistered(template)) 
        {
            GlobalSystem.getLogFacility().warning().write("Template name="+template.getName()+" id="+template.getId()+" is already registered with encoder.");
            return;
        }
        // A template object can belong to one registry only, since registering it overwrites its
        // id.
        if(template.isRegistered()) throw new IllegalStateException("Template name="+template.getName()+" id="+template.getId()+" can be registered with only one server or client");
        // Ids start at 1 and grow by one. Ids that are removed are never reused.
        template.setId(nextId());
        if(template instanceof TemplateTransferTemplate)
        {            
            // The transfer template is the first registration, so it can be put in place directly
            // before readers share the map.
            idMap_.put(template.getId(), template);
        }
        else
        {
            if(template.isIsInitializationTemplate()) initializationTemplates.add(template);
            // Copy-on-write: the new map is published with one volatile write, so a concurrent
            // get() sees either the old map or the new one, never a half-updated one.
            IntToObjectHashMap mapPrivate = new IntToObjectHashMap(idMap_);
            mapPrivate.put(template.getId(), template);
            idMap_ = mapPrivate;
        }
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
    public final synchronized void remove(int templateId)
    {
        if(!idMap_.containsKey(templateId)) return;
        IntToObjectHashMap mapPrivate = new IntToObjectHashMap(idMap_);
        FastMessageTemplate template = (FastMessageTemplate)mapPrivate.remove(templateId);
        idMap_ = mapPrivate;
        // The template is dropped from the initialization list as well, so it is not sent at
        // startup.
        initializationTemplates.remove(template);
    }
    private int nextId()
    {
        return ++lastId;
    }
}
