/*
 * Resolves topic names to topics and ids, first from the inherited name map and topic array, then
 * by asking the event broker manager for the ids of names not yet known and adding those topics
 * locally. The batch lookups gather unknown names into a shared pending list, make one broker
 * call, and consume the returned ids in the same backward order. They add topics with grow set to
 * false and, if the dirty flag got set, republish the array once at the end. Every lookup holds
 * the instance lock, which also guards the pending list and the inherited state.
 */
package com.zalrizo.eventsrvc;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a topic manager proxy implementation used to create/get topics registered in event brokers.
 * 
 */
public final class ESTopicManagerProxy extends ESTopicManagerBase {
	private final IESEventBrokerManager eventBrokerManager;
	/**
	 * Scratch list shared by getTopics and getTopicIds; it is cleared at the start and end of each
	 * batch under the lock, so its contents only mean something inside one synchronized block.
	 */
	private final List<String> pendingTopicNames = new ArrayList<String>();

	// -----------------------------------------------------------------------------------------------
	/**
	 * This constructor creates and initializes the instance.
	 * 
	 * @param eventBrokerManager
	 *            - event broker manager to be associated with.
	 */
	// -----------------------------------------------------------------------------------------------
	public ESTopicManagerProxy(IESEventBrokerManager eventBrokerManager) {
		this.eventBrokerManager = eventBrokerManager;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#getTopics(java.lang.String[])
	 */
	// -----------------------------------------------------------------------------------------------
	public final ESTopic[] getTopics(String[] topicNames) {
		if (null != topicNames && 0 != topicNames.length) {
			ESTopic[] topics;

			synchronized (this) {
				// Reset so the check after the loops reflects only topics this call wrote into the
				// existing array.
				copyOnWriteDirtyFlag_ = false;
				pendingTopicNames.clear();

				topics = new ESTopic[topicNames.length];

				for (int i = topicNames.length - 1; 0 <= i; --i) {
					if (null != topicNames[i] && 0 != topicNames[i].length()) {
						topics[i] = topicsByTopicName_.get(topicNames[i]);

						if (null == topics[i]) {
							pendingTopicNames.add(topicNames[i]);
						}
					}
				}

				// The broker ids are consumed by counter in the order names were queued, which is
				// descending index, and the loop below walks the same order and skips the same
				// entries. For example, unknown names at indexes 0 and 1 are queued as index 1
				// then 0, so ids[0] belongs to index 1.
				if (!pendingTopicNames.isEmpty()) {
					final int[] ids = getEventBrokerManager().getTopicIds(pendingTopicNames.toArray(new String[pendingTopicNames.size()]));
					int counter = 0;

					for (int i = topics.length - 1; 0 <= i; --i) {
						if (null == topics[i] && null != topicNames[i] && 0 != topicNames[i].length()) {
							final int id = ids[counter++];

							// An id of -1 leaves the slot null. If the array already holds a topic
							// at that id, the assignment inside the condition reuses it; otherwise
							// a topic is added without growing, which writes into the current
							// array when the id fits and sets the dirty flag.
							if (-1 != id && (null == topics_ || topics_.length <= id || null == (topics[i] = topics_[id]))) {
								topics[i] = addTopic(id, topicNames[i], false);
							}
						}
					}

					pendingTopicNames.clear();
				}

				// The array is replaced by a copy of the same length, published through the
				// volatile field.
				if (copyOnWriteDirtyFlag_) {
					cleanDirtyTopicArray();
				}
			}

			return topics;
		}

		// Null or empty input yields null rather than an empty array.
		return null;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.IESTopicManager#getTopicIds(java.lang.String[])
	 */
	// -----------------------------------------------------------------------------------------------
	public final int[] getTopicIds(String[] names) {
		if (null != names && 0 != names.length) {
			int[] ids;

			synchronized (this) {
				copyOnWriteDirtyFlag_ = false;
				pendingTopicNames.clear();

				ids = new int[names.length];

				for (int i = names.length - 1; 0 <= i; --i) {
					if (null == names[i] || 0 == names[i].length()) {
						// -1 marks both an empty name and, until resolved below, an unknown one;
						// the second loop tells them apart by rechecking the name.
						ids[i] = (-1);
					} else {
						final ESTopic topic = topicsByTopicName_.get(names[i]);

						if (null != topic) {
							ids[i] = topic.getTopicId();
						} else {
							ids[i] = (-1);

							pendingTopicNames.add(names[i]);
						}
					}
				}

				if (!pendingTopicNames.isEmpty()) {
					final int[] registeredIds = getEventBrokerManager().getTopicIds(pendingTopicNames.toArray(new String[pendingTopicNames.size()]));
					int counter = 0;

					for (int i = ids.length - 1; 0 <= i; --i) {
						if (-1 == ids[i] && null != names[i] && 0 != names[i].length()) {
							final int id = registeredIds[counter++];

							if (-1 != id) {
								ESTopic topic;

								if (null == topics_ || topics_.length <= id || null == (topic = topics_[id])) {
									topic = addTopic(id, names[i], false);
								}

								ids[i] = topic.getTopicId();
							}
						}
					}

					pendingTopicNames.clear();
				}

				if (copyOnWriteDirtyFlag_) {
					cleanDirtyTopicArray();
				}
			}

			return ids;
		}

		return null;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.eventsrvc.ESTopicManagerBase#getTopic(java.lang.String)
	 */
	// -----------------------------------------------------------------------------------------------
	public final ESTopic getTopic(String topicName) {
		if (null != topicName && 0 != topicName.length()) {
			ESTopic topic;

			synchronized (this) {
				topic = topicsByTopicName_.get(topicName);

				if (null == topic) {
					final int id = getEventBrokerManager().getTopicId(topicName);

					// Unlike the batch methods, a single unresolvable name is an error rather than
					// a null entry.
					if (-1 == id) {
						throw new IllegalStateException("Unable to get topic id for topic name=" + topicName);
					}

					if (null == topics_ || topics_.length <= id || null == (topic = topics_[id])) {
						// With grow true an id past the end gives an array of exactly id + 1
						// slots, so no later copy is needed.
						topic = addTopic(id, topicName, true);
					}
				}
			}

			return topic;
		}

		throw new IllegalArgumentException("Topic name must neither be null nor empty");
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Returns the event broker manager associated with the topic manager.
	 * 
	 * @return An instance of the event broker manager.
	 */
	// -----------------------------------------------------------------------------------------------
	private final IESEventBrokerManager getEventBrokerManager() {
		return eventBrokerManager;
	}
}
