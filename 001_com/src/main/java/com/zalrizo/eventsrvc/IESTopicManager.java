package com.zalrizo.eventsrvc;

import java.util.List;

/**
 * Registry interface for managing topic and topic to topicId bindings.
 */
public interface IESTopicManager
{
    //========BEGIN TOPIC REGISTRY INTERFACE========

    /**
     * Returns the topic object for the passed numeric id if it is
     * found, otherwise null.
     */
    public ESTopic getTopic(int topicId);

    /**
     * Returns the topic object for the passed topic name if it is
     * found, otherwise null.
     */
    public ESTopic getTopic(String topicName);

    /**
     * Returns an array of topic objects for the passed array of topic names.
     */
    public ESTopic[] getTopics(String[] topicNameArray);

    /**
     * Returns a list of all currently registered ESTopic implementation objects.
     * @return list of all currently registered ESTopic implementation objects.
     */
    public List<ESTopic> getAllTopics();

    /**
     * Returns an array of numeric ids associated to the passed names for those topics.
     * @param topicNameArray to be used to registry lookups
     * @return int array of numeric ids for the passed topic names
     */
    public int[] getTopicIds(String[] topicNameArray);

    /**
     * Registers the passed topic.
     * @param topic for which a topic name to topic id mapping is to be established in the registry
     * @return registered topic association
     */
    public ESTopic registerTopic(ESTopic topic);


    /**
     * Registers a topic for the passed topic id and topic name.
     * @param topicId to be used for the topic id mapping
     * @param topicName to be used for the topic name mapping
     * @return newly registered topic or existing matching topic
     */
    public ESTopic registerTopic(int topicId, String topicName);

    /**
     * Registers the passed arrays of topic ids and names. See registerTopic method for additional details.
     * @param topicIdsArray to be used for topic name to topic id mappings
     * @param topicNamesArray to be used for topic name to topic id mappings
     */
    public void registerTopics(int[] topicIdsArray, String[] topicNamesArray);

    /**
     * Returns the total number of topics registered.
     */
    public int getTopicCount();

    /**
     * Returns the size of an array which is sufficient for holding all
     * registered topics indexed by topicId.
     */
    public int getTopicArraySize();
    //========END TOPIC REGISTRY INTERFACE========
}
