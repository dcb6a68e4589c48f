package com.zalrizo.eventsrvc;

/**
 * An {@link IESExecutionContextListenerProvider} that looks up listeners
 * in an {@link ESEventListenerRegistry}.
 */
class DefaultExecutionContextListenerProvider implements
        IESExecutionContextListenerProvider {
    /** The associated registry */
    private final ESEventListenerRegistry registry;
    
    /**
     * Constructor.
     * @param registry the registry 
     */
    DefaultExecutionContextListenerProvider(ESEventListenerRegistry registry) {
        this.registry = registry;
    }
    
    /* (non-Javadoc)
     * @see IESExecutionContextListenerProvider#getEventListeners(com.zalrizo.eventsrvc.ESTopic, com.zalrizo.eventsrvc.IESExecutionContext)
     */
    @Override
    public IESEventListener[] getEventListeners(
             ESTopic topic, IESExecutionContext context) {
        TopicEntry entry = registry.getTopicEntry(topic);
        // Returns null, not an empty array, when the registry has no entry for the topic. Which
        // listeners apply to the context is left to the entry.
        return null != entry ? entry.getListeners(context) : null;
    }
}
