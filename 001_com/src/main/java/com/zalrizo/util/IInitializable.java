package com.zalrizo.util;

import com.zalrizo.util.xml.XMLData;

/**
 * Component configured from its XML section.
 */
public interface IInitializable
{
    /**
     * Receives only its own XML section, not the whole configuration.
     */
    public void initialize(XMLData configData);
}
