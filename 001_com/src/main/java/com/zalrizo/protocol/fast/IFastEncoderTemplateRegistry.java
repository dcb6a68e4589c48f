package com.zalrizo.protocol.fast;

import java.util.List;

/**
 * Interface for the template registry used by encoder
 */
public interface IFastEncoderTemplateRegistry extends IFastTemplateRegistry {

    /**
     * Templates the session sends when it opens; may be null or empty, and then nothing is sent.
     */
    public List<FastMessageTemplate> getInitializationTemplates();

}
