package com.zalrizo.security.assistant;

/**
 * IAdminAssistantConfigProvider provides the data required to configure the admin assistant.
 */
public interface IAdminAssistantConfigProvider {

    /**
     * Gives the name used to look up the assistant in AdminAssistantFactory.
     */
    public String getAdminAssistantName();
    public String getStorageType();

}
