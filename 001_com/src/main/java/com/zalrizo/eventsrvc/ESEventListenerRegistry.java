package com.zalrizo.eventsrvc;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class maintains the event listeners registered for each topic.
 */
class ESEventListenerRegistry
{
	/**
	 * Minimum array size, used when the service reports 1 or fewer topics.
	 */
	static final int DFLT_INDEX_SIZE = 1;

	// An array for associating listeners by topic
	private volatile TopicEntry[] topicEntries;
	
	// A set of topics for which there are listeners
	private Set<ESTopic> topics;

	
	/**
	 * Constructs a new instance sized to the current topic count 
	 * (at least the default index size of 1).
	 */
	public ESEventListenerRegistry()
	{
		this((1 < EventService.getTopicCount())? EventService.getTopicCount() : DFLT_INDEX_SIZE);
	}
	
	/**
	 * Constructs a new instance with the given index size for 
	 * storing event listener references.
	 *
	 * @param indexSize
	 */
	public ESEventListenerRegistry(int indexSize)
	{
		// The array is indexed directly by topic id, so ids are assumed to be non-negative.
		topicEntries = new TopicEntry[indexSize];
		topics = new HashSet<ESTopic>(indexSize);
	}
	

	/**
	 * This method adds the given listener in the list for the specified 
	 * topic and kind of listener.
	 * 
	 * @param topic the topic for which this listener will be added
	 * @param kind the kind of listener
	 * @param listener the listener to be added
	 */
	public final boolean put(ESTopic topic, int kind, IESEventListener listener)
	{
		/*
		 * If the topic is new, an entry is created in a copy of the array
		 * (enlarged if the topic Id does not fit). The listener is then added
		 * to the entry and the copy, if any, is published afterwards.
		 */
		TopicEntry entry;
 		TopicEntry[] newTopicEntries = null;
		// topics is not synchronized, so concurrent put and remove calls are assumed to be
		// serialized by the caller.
		if (topics.add(topic))
		{
			// this is a new topic for this registry
			int newSize;
			
			if (topic.getTopicId() < topicEntries.length)
			{
				// re-use the existing array size as it is big enough
				newSize = topicEntries.length;
				// A topic may already have an entry even though it is not in topics; such an entry
				// is reused without copying the array.
				entry = topicEntries[topic.getTopicId()];
			}
			else
			{
				// create a bigger array (and copy its contents)
				newSize = topic.getTopicId() + 1;
				entry = null;
			}
			
			if (null == entry)
			{
				// Copy-on-write: readers holding the old array never see a partly built entry. For
				// example, topic id 5 with an array of length 2 gives a copy of length 6.
				newTopicEntries = Arrays.copyOf(topicEntries, newSize, TopicEntry[].class);
				newTopicEntries[topic.getTopicId()] = entry = new TopicEntry(this, topic);
			}
		}
		else
		{
			// the topic is known, so its entry exists
			entry = topicEntries[topic.getTopicId()];
		}

		boolean success = entry.add(listener, kind);
		
		// publish the new array, if one was created
		if (null != newTopicEntries)
		{
			// The new array is published only after the listener is added, so readers never see an
			// empty entry for the new topic.
			topicEntries = newTopicEntries;
		}
		
		return success;
	}
	

	/**
	 * This method returns the indexed listeners of the given kind for the given topic.
	 * 
	 * @param topic
	 * @param kind
	 * 
	 * @return null if none of the indexed listeners handle this topic
	 */
	public final IESEventListener[] get(ESTopic topic, int kind)
	{
		TopicEntry entry = getTopicEntry(topic);
		return (null != entry)? entry.getListenerList(kind) : null;
	}
	
	/**
	 * This method returns whether the given listener is in the list for the specified topic.
	 * 
	 * @param topic
	 * @param listener
	 * @return true if the listener is in the list for the specified topic.
	 */
	public final boolean contains(ESTopic topic, IESEventListener listener)
	{
		TopicEntry entry = getTopicEntry(topic);
		return (null != entry)? entry.contains(listener) : false;
	}
	
	/**
	 * This method returns whether the given listener is in the list for 
	 * any topic and fills the given list with the topics for which the
	 * listener has registered.
	 * 
	 * @param listener The listener object
	 * @param listenerTopics a list (can be null) where the topics for which the 
	 * listener is a subscriber shall be appended (if listenerTopics is not null).
	 * 
	 * @return true if the listener is a subscriber for one or more topics
	 */
	public final boolean contains(IESEventListener listener, List<ESTopic> listenerTopics)
	{
		if (topics.isEmpty())
			return false;
		
		boolean isRegistered = false;
		TopicEntry entry;
	
		for (ESTopic topic : topics)
		{
			// This reads the field directly rather than through getTopicEntry; it assumes every id
			// in topics fits the current array.
			entry = topicEntries[topic.getTopicId()];
			if (null != entry &&  entry.contains(listener))
			{
				if (null != listenerTopics)
				{
					listenerTopics.add(topic);
				}
				isRegistered = true;
			}
		}
		
		return isRegistered;
	}
	
	/**
	 * This method removes the specified listener of the given kind / topic.
	 * 
	 * @param topic from which listener shall be removed
	 * @param kind of listener to be removed
	 * @param listener the listener to be removed
	 * 
	 * @return true if successful, false otherwise
	 */
	public final boolean remove(ESTopic topic,  int kind, IESEventListener listener)
	{
		TopicEntry entry = getTopicEntry(topic);
		if (null != entry	&& entry.remove(kind, listener))
		{
			if (entry.isEmpty())
			{ 
				topics.remove(topic);
				// copy the array with the same size
				TopicEntry[] newTopicEntries = Arrays.copyOf(topicEntries, topicEntries.length, TopicEntry[].class);
				newTopicEntries[topic.getTopicId()] = null;
				// publish the new array
				topicEntries = newTopicEntries;
			}
			return true;
		}
		
		return false;
	}
	

	/**
	 * This method returns a collection containing all the topics in this instance.
	 * @return a collection containing all the topics in this instance.
	 */
	public final Collection<ESTopic> getAllTopics()
	{ return topics; }
	

	/**
	 * This method returns the total count of listeners for the specified topic.
	 * @param topic
	 * @return the total count of listeners for the specified topic.
	 */
	public final int size(ESTopic topic)
	{
		TopicEntry entry = getTopicEntry(topic);
		return (null != entry)? entry.size() : 0;
	}


	/**
	 * This method returns the count of listeners of the given kind for the specified topic.
	 * @param topic
	 * @param kind
	 * @return the total count of listeners for the specified topic and kind.
	 */
	public final int size(ESTopic topic, int kind)
	{
		TopicEntry entry = getTopicEntry(topic);
		return (null != entry)? entry.size(kind) : 0;
	}

	
	/**
	 * Returns the indexed topic listener associated with the specified topic. 
	 * 
	 * @param topic
	 * @return null if there is no entry for this topic
	 */
	final TopicEntry getTopicEntry(ESTopic topic)
	{
		// read the topicEntries as a volatile
		TopicEntry[] entries = topicEntries;
		// An id beyond the array means there is no entry. A negative id, such as NO_ID, would
		// throw.
		return (topic.getTopicId() < entries.length)? entries[topic.getTopicId()] : null;
	}	
}
