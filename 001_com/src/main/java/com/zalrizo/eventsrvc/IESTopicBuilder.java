package com.zalrizo.eventsrvc;

/**
 * Used to build a new ESTopic instance.
 */
public interface IESTopicBuilder
{
    /**
     * Creates a properly constructed instance of an ESTopic implementation using the passed information.
     * @param name to be used in the construction of this topic
     * @param resourceArray possibly containing a resource identifying this topic or null
     * @return instance of the properly constructed ESTopic implementation
     */
    public ESTopic makeTopic(String name, Object resourceArray[]);
}
