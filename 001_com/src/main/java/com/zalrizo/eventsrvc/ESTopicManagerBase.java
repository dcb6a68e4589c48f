package com.zalrizo.eventsrvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is a base class implementation for topic managers used to create/get topics.
 * 
 */
public abstract class ESTopicManagerBase implements IESTopicManager {
	/**
	 * Name-to-topic index; every access in this class happens while holding the monitor of this
	 * manager.
	 */
	protected final Map<String, ESTopic> topicsByTopicName_ = new HashMap<String, ESTopic>();
	protected boolean copyOnWriteDirtyFlag_;
	/**
	 * Indexed by topic id, so a slot may be null where no topic has that id. Writers publish a new
	 * array through this volatile field, which lets getTopic(int) read it without locking.
	 */
	protected volatile ESTopic[] topics_ = new ESTopic[1];

	// ------------------------------------------------------------
	/**
	 * Creates and initializes the object.
	 */
	// ------------------------------------------------------------
	protected ESTopicManagerBase() {
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#getTopic(int)
	 */
	// -----------------------------------------------------------------------------------------------
	public final ESTopic getTopic(int topicId) {
		// Unsynchronized read of the current array; an id at or beyond its length throws
		// ArrayIndexOutOfBoundsException.
		return topics_[topicId];
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#getTopic(java.lang.String)
	 */
	// -----------------------------------------------------------------------------------------------
public abstract ESTopic getTopic(String topicName);

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#registerTopic(com.zalrizo.eventsrvc.ESTopic)
	 */
	// -----------------------------------------------------------------------------------------------
	public ESTopic registerTopic(ESTopic topic) {
		ESTopic result;

		synchronized (this) {
			final ESTopic[] topics = topics_;

			// An existing entry at the id wins, even when its name differs from the given topic; a
			// new topic is stored only when the slot is empty or lies past the end of the array.
			result = topics.length <= topic.getTopicId() || null == topics[topic.getTopicId()] ? addTopic(topic, true) : topics[topic.getTopicId()];
		}

		return result;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#registerTopic(int, java.lang.String)
	 */
	// -----------------------------------------------------------------------------------------------
	public ESTopic registerTopic(int topicId, String topicName) {
		ESTopic result;

		synchronized (this) {
			final ESTopic[] topics = topics_;

			result = topics.length <= topicId || null == topics[topicId] ? addTopic(topicId, topicName, true) : topics[topicId];
		}

		return result;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#registerTopics(int[], java.lang.String[])
	 */
	// -----------------------------------------------------------------------------------------------
	public void registerTopics(int[] ids, String[] names) {
		if (null != ids && 0 != ids.length) {
			if (null != names && 0 != names.length) {
				synchronized (this) {
					// Cleared so that, after the loop, it shows whether any topic was written into
					// the live array in place.
					copyOnWriteDirtyFlag_ = false;

					// Goes by the length of names, so ids must be at least as long as names. Pairs
					// are taken from the last index back to the first.
					for (int i = names.length - 1; 0 <= i; --i) {
						if (null == topics_ || topics_.length <= ids[i] || null == topics_[ids[i]]) {
							// With grow false, an id inside the current array is written straight
							// into the live array, and an id past its end grows the array to about
							// 1.75 times that id, so a batch copies the array rarely.
							addTopic(ids[i], names[i], false);
						}
					}

					if (copyOnWriteDirtyFlag_) {
						// Takes one fresh copy of the array and publishes it, so that the in-place
						// writes from the batch are published through the volatile field.
						cleanDirtyTopicArray();
					}
				}
			}
		}
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#getAllTopics()
	 */
	// -----------------------------------------------------------------------------------------------
	public List<ESTopic> getAllTopics() {
		ArrayList<ESTopic> topics;

		synchronized (this) {
			// Returns null, not an empty list, when no topics are registered; otherwise it returns
			// a snapshot copy.
			topics = topicsByTopicName_.isEmpty() ? null : new ArrayList<ESTopic>(topicsByTopicName_.values());
		}

		return topics;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#getTopicCount()
	 */
	// -----------------------------------------------------------------------------------------------
	public int getTopicCount() {
		int count;

		synchronized (this) {
			count = topicsByTopicName_.size();
		}

		return count;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#getTopicArraySize()
	 */
	// -----------------------------------------------------------------------------------------------
	public int getTopicArraySize() {
		return topics_.length;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Adds a new topic to the topic manager and returns its instance.
	 * 
	 * @param id
	 *            - the id for that new topic;
	 * @param name
	 *            - the name for that new topic;
	 * @param grow
	 *            - should or not the array be grown immediately.
	 * @return A new instance of the ESTopic.
	 */
	// -----------------------------------------------------------------------------------------------
	protected ESTopic addTopic(int id, String name, boolean grow) {
		// Creates the instance first, so createTopic may return a subclass based on the name.
		return addTopic(createTopic(id, name), grow);
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Creates a new topic instance for the given id and name.
	 * 
	 * @param id
	 *            - the id for that new topic;
	 * @param name
	 *            - the name for that new topic.
	 * @return A new instance of the ESTopic.
	 */
	// -----------------------------------------------------------------------------------------------
	protected ESTopic createTopic(int id, String name) {
		ESTemporaryTopic topic = null;

		// Names starting with "TMP" and holding a dot take their type from the number after the
		// last dot. A suffix that is not an integer throws NumberFormatException.
		if (name.startsWith("TMP")) {
			final int index = name.lastIndexOf('.');

			if (-1 != index) {
				// A suffix of -1 marks an admin topic.
				topic = -1 == Integer.parseInt(name.substring(index + 1)) ? new ESAdminTopic(id, name, 0) : new ESTemporaryTopic(id, name, 0);
			}
		}

		// Any other name, including a "TMP" name with no dot, becomes a plain ESTopic.
		return null != topic ? topic : new ESTopic(id, name, 0);
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Adds a topic to the topic manager and returns its instance.
	 * 
	 * @param topic
	 *            - the topic instance to be added to the topic manager.
	 * @param grow
	 *            - should or not re-grow the array immediately.
	 * @return The added topic.
	 */
	// -----------------------------------------------------------------------------------------------
	protected ESTopic addTopic(ESTopic topic, boolean grow) {
		// A later topic with the same name replaces the map entry, while the array keeps both
		// under their own ids.
		topicsByTopicName_.put(topic.getName(), topic);

		final ESTopic[] topics = topics_;
		final ESTopic[] newTopics = createNewArray(topics, topic.getTopicId(), grow);

		// An occupied slot is logged with a stack trace and then overwritten.
		if (null != newTopics[topic.getTopicId()]) {
			EventService.getLogFacility().error().write("OLD: " + newTopics[topic.getTopicId()] + " ---> NEW:" + topic);
			EventService.getLogFacility().error().write(new Exception());
		}

		newTopics[topic.getTopicId()] = topic;

		if (newTopics != topics) {
			// Only a newly copied array is published; an in-place write leaves the field alone and
			// keeps the dirty flag set.
			topics_ = newTopics;
		}

		return topic;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Cleans up the dirty spots in the topic array.
	 */
	// -----------------------------------------------------------------------------------------------
	protected void cleanDirtyTopicArray() {
		final ESTopic[] topics = topics_;

		// Passing the last index with grow true copies the array at its current length, which
		// gives a fresh array reference.
		topics_ = createNewArray(topics, topics.length - 1, true);
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Creates a new topic array and returns it if necessary.
	 * 
	 * @param topics
	 *            - the original array of topics to be re-created;
	 * @param id
	 *            - the id to be added;
	 * @param grow
	 *            - should or not re-grow the array immediately.
	 * @return The created array with topic id as instance index.
	 */
	// -----------------------------------------------------------------------------------------------
	protected ESTopic[] createNewArray(ESTopic[] topics, int id, boolean grow) {
		ESTopic[] newTopics;

		if (!grow && id < topics.length) {
			// Reuses the live array for an in-place write and records it, so the caller publishes
			// a copy at the end of the batch.
			copyOnWriteDirtyFlag_ = true;

			newTopics = topics;
		} else {
			// Sizes the copy as id + 1 when grow is true, or ceil(1.75 * id) for batches; for
			// example, id 8 gives 14. Ids that fit keep the same length. With id 0 and grow false
			// the size is 0, so the store that follows would go out of bounds.
			newTopics = Arrays.copyOf(topics, topics.length <= id ? grow ? id + 1 : (int) Math.ceil(1.75d * id) : topics.length, ESTopic[].class);

			copyOnWriteDirtyFlag_ = false;
		}

		return newTopics;
	}
}
