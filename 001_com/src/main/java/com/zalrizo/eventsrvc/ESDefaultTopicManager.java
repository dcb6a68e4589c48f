package com.zalrizo.eventsrvc;

import com.zalrizo.util.GlobalSystem;

/**
 * <p>
 * Default topic manager. Topic lookups and additions are synchronized
 * on this instance.
 * </p>
 */
public final class ESDefaultTopicManager extends ESTopicManagerBase
{
   
    /**
     * Read once at construction; when no config properties exist, timestamps default to on.
     */
    private final boolean useTimestamps_;
    /**
     * Next id handed to a new topic; addTopic raises it past any id it sees, so ids stay unique.
     */
    private int nextTopicId_ = ESDefs.INITIAL_TOPIC_ID;
    
    public ESDefaultTopicManager() {
    	useTimestamps_ = 
    			null != GlobalSystem.getConfigProperties()
    			? GlobalSystem.getConfigProperties()
    					.getPropertyBooleanValue(ESDefs.CFG_EVENT_SERVICE_TOPIC_TIMESTAMP, true)
    			: true;
    }
    
    @Override
    public final ESTopic[] getTopics
    	(final String[] topicNames)
    {
    	// An empty or null request yields null, not an empty array.
    	if(null == topicNames || 0 == topicNames.length) {
    		return null;
    	}
    	ESTopic[] topics;
		synchronized(this) {
			// Cleared before the loop so only additions made by this call trigger the cleanup
			// below.
			copyOnWriteDirtyFlag_ = false;
			topics = new ESTopic[topicNames.length];
			for(int i = topicNames.length - 1; 0 <= i; --i) {
				// Null or empty names leave a null slot, so the result lines up index for index
				// with the input.
				if(null != topicNames[i] && 0 != topicNames[i].length()) {
					topics[i] = findOrAddTopic(topicNames[i], false);
				}
			}
			// The cleanup runs once per batch, still under the lock, rather than once per added
			// topic.
			if(copyOnWriteDirtyFlag_) {
				cleanDirtyTopicArray();
			}
		}
    	return topics;
    }

    @Override
    public final int[] getTopicIds(final String[] topicNames)
    {
    	if(null == topicNames || 0 == topicNames.length) {
    		return null;
    	}

    	int[] topicIds;
		synchronized(this) {
			copyOnWriteDirtyFlag_ = false;
			topicIds = new int[topicNames.length];
			for(int i = topicNames.length - 1; 0 <= i; --i) {
				if(null != topicNames[i] && 0 != topicNames[i].length()) {
					topicIds[i] = findOrAddTopic(topicNames[i], false).getTopicId();
				} else {
					// Blank names map to INVALID_TOPIC_ID (-1), so a caller can tell them from
					// real ids, which start at 0.
					topicIds[i] = ESDefs.INVALID_TOPIC_ID;
				}
			}
			if(copyOnWriteDirtyFlag_) {
				cleanDirtyTopicArray();
			}
		}
		return topicIds;
    }

    @Override
    public final ESTopic getTopic(final String topicName)
    {
    	// Unlike the batch lookups, a single bad name is an error rather than a skipped slot.
    	if(null == topicName || 0 == topicName.length()) {
    		throw new IllegalArgumentException("Topic name must neither be null nor empty");
    	}
    	ESTopic topic;
		synchronized(this) {
			// Passes true, so a topic used here is added to the dirty list, while the batch
			// lookups pass false.
			topic = findOrAddTopic(topicName, true);
		}
		return topic;
    }

    /**
     * <p>
     * Adds the topic through the base class and keeps the next topic id
     * above the id of the topic it returns.
     * </p>
     *
     * @param topic the topic to be added
     * @return the topic returned by the base class, or <code>null</code>
     */
    @Override
    protected final ESTopic addTopic
    	(final ESTopic topic, final boolean isAddUsedTopicToDirtyList)
    {
    	final ESTopic replacedTopic = super.addTopic(topic, isAddUsedTopicToDirtyList);
    	// never hand out an id that is already in use
    	if(null != replacedTopic && nextTopicId_ <= replacedTopic.getTopicId()) {
    		nextTopicId_ = replacedTopic.getTopicId() + 1;
    	}
    	return replacedTopic;
    }
    
    /**
     * <p>
     * Creates an ESTopic instance.  
     * </p>
     * 
     * @param topicId - the topic id
     * @param topicName - the topic name
     * @return an ESTopic instance
     */
    @Override
    protected final ESTopic createTopic(final int topicId, final String topicName) {
    	ESTemporaryTopic tempTopic = null;
    	// A name such as "TMP.x.42" gives client id 42; a name ending in ".-1" gives an admin
    	// topic.
    	if(topicName.startsWith(ESDefs.TEMPORARY_TOPIC)) {
    		// The part after the last '.' is the client id; -1 marks an admin topic.
    		int ndx = topicName.lastIndexOf('.');
    		if(-1 != ndx) {
				String str = topicName.substring(ndx + 1);
				// A suffix that is not an integer throws NumberFormatException out of topic
				// creation.
				int clientId = Integer.parseInt(str);
				tempTopic = (-1 == clientId)
						? new ESAdminTopic(topicId, topicName, 
								useTimestamps_ ? System.currentTimeMillis() : 0)
						: new ESTemporaryTopic(topicId, topicName, 
								useTimestamps_ ? System.currentTimeMillis() : 0);
			}
    	}
    	if(null != tempTopic) {
    		return tempTopic;
    	}
		return null != tempTopic ? tempTopic : new ESTopic(topicId, topicName, 
				useTimestamps_ ? System.currentTimeMillis() : 0);
	}
    
    // Should be called with lock held
    private ESTopic findOrAddTopic(final String topicName, boolean isAddUsedTopicToDirtyList)
    {
    	// Caller must hold the lock on this instance, since nextTopicId_ and the map are read and
    	// changed here.
    	ESTopic topic = topicsByTopicName_.get(topicName);
    	return null != topic ? topic : addTopic(nextTopicId_, topicName, isAddUsedTopicToDirtyList);
    }

}
