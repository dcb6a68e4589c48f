package com.zalrizo.eventsrvc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** A helper class for building two dimension arrays of objects segregated by topic and then
 *  within a topic a fixed number of lists, each holding unique values.
 */
class ListArraysByTopic<T>
{
    /**
     * Without a size hint, the outer array starts with room for topic ids 0 through 999, or for
     * every registered topic if there are more.
     */
    private static final int defaultCapacity = 1000;
    private static final float defaultLoadFactor = .75f;
    /**
     * Each topic holds at most this many lists, so a listIndex passed to put, get, contains or
     * remove must be 0 or 1.
     */
    private static final int listsPerTopic = 2;

    private float loadFactor;
    private List<T>[][] listsByTopicId;
    private Set<ESTopic> topicSet;

    /**
     * Constructs an empty list array sized for the currently registered topics and the
     * default load factor.
     */
    public ListArraysByTopic()
    {
        // The capacity is the larger of the default and the registered topic count, so that
        // usually no topic id needs a resize on its first put.
        this(defaultCapacity < EventService.getTopicCount() ? EventService.getTopicCount() : defaultCapacity, defaultLoadFactor);
    }

    /**
     * Constructs an empty list array with the specified initial capacity and the
     * default load factor of 0.75.
     *
     * @param initialCapacity the initial capacity of the list array.
     */
    public ListArraysByTopic(int initialCapacity)
    {
        this(initialCapacity, defaultLoadFactor);
    }

    /**
     * Constructs an empty list array with the specified initial capacity and
     * load factor.
     *
     * @param initialCapacity the initial capacity of the list array.
     * @param loadFactor the load factor of the list array.
     */
    public ListArraysByTopic(int initialCapacity, float loadFactor)
    {
        this.loadFactor = loadFactor;
        // Topic ids index this array directly, and a null slot means the topic has never had a
        // put.
        listsByTopicId = (List<T>[][]) new List[initialCapacity][];
        topicSet = new HashSet<ESTopic>(initialCapacity);
    }

    /**
     * Adds the provided value to the list at listIndex associated with the topic.
     * If that list is already a member of the associated array, the new value will be added
     * to that list, otherwise, a new list is created and added to that location.
     * It is <b>not</b> an error if a value to be stored under a specific list and topic
     * is equal to one currently mapped, and if the provided value is already in the those collection,
     * the method will return false, and true otherwise.
     * @param topic whose list array will be updated
     * @param listIndex identifying the tabel which should receive the new value
     * @param value to be stored in the list array
     * @return true if the value was added (i.e. not a duplicate)
     */
    public final boolean put(ESTopic topic, int listIndex, T value)
    {
        List<T>[] listArray = null;
        // A topic id past the end grows the array to id * (1 + loadFactor) + 1 slots; with id 1000
        // and 0.75 that gives 1751. The new slot is empty, so no lookup is done for it.
        if (listsByTopicId.length <= topic.getTopicId())
        {
            List<T>[][] tmp = new List[(int) (topic.getTopicId() * (1 + loadFactor)) + 1][];
            System.arraycopy(listsByTopicId, 0, tmp, 0, listsByTopicId.length);
            listsByTopicId = tmp;
        }
        else
        {
            listArray = get(topic);
        }
        // topicSet tracks the topics that may hold values; the contains and remove scans walk this
        // set rather than the whole sparse array.
        topicSet.add(topic);
        if (null == listArray)
        {
            listArray = new List[listsPerTopic];
            listsByTopicId[topic.getTopicId()] = listArray;
        }
        // A list is created on first use, so any slot in a topic's list array may still be null.
        if (null == listArray[listIndex])
        {
            List<T> list = new ArrayList<T>();
            list.add(value);
            listArray[listIndex] = list;
        }
        else if (!listArray[listIndex].contains(value))
        {
            listArray[listIndex].add(value);
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the List at listIndex found in the list array for the topic specified if it exists,
     * otherwise null.
     * @param topic whose list array will be searched
     * @param listIndex identifying the tabel which should be accessed
     * @return the List at listIndex, or null for no such list
     */
    public final List<T> get(ESTopic topic, int listIndex)
    {
        List<T>[] listArray = get(topic);
        return null != listArray ? listArray[listIndex] : null;
    }

    /**
     * Returns an array of collections for the passed topic.
     * @param topic corresponding to the collections which should be returned
     */
    public final List<T>[] get(ESTopic topic)
    {
        // An id beyond the array means nothing was ever stored for that topic, so null is returned
        // instead of an index error.
        if (listsByTopicId.length > topic.getTopicId())
        {
            return listsByTopicId[topic.getTopicId()];
        }
        return null;
    }

    /**
     * Returns true if there exists any list arrays associated with this specific topic.
     * @param topic whose lists should be searched
     * @return true if there exists any list arrays associated with this specific topic
     */
    public final boolean contains(ESTopic topic)
    {
        if (listsByTopicId.length > topic.getTopicId())
        {
            // Once created, a topic's list array is never cleared, so this stays true even after
            // every value is removed.
            return null != listsByTopicId[topic.getTopicId()];
        }
        return false;
    }

    /**
     * Returns true if the list value is found in any of the list arrays associated with this topic
     * @param topic corresponding to the list whose arrays should be scanned
     * @param value to be searched for
     * @return true if value is found, otherwise false
     */
    public final boolean contains(ESTopic topic, T value)
    {
        List<T>[] listArray = get(topic);
        if (null != listArray)
        {
            for (List<T> list : listArray)
            {
                if (null != list && list.contains(value))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines if the list at listIndex contains the passed value in the
     * arrays associated with the passed topic. If the list at listIndex is null, this method
     * will return false.
     * @param topic to be searched
     * @param listIndex identifying the list to be searched in the arrays for the passed topic
     * @param value to be searched for
     * @return true if the list contains the passed value otherwise false
     */
    public final boolean contains(ESTopic topic, int listIndex, T value)
    {
        List<T>[] listArray = get(topic);
        return null != listArray && null != listArray[listIndex] ? listArray[listIndex].contains(value) : false;
    }

    /**
     * Returns true and updates the topics list with the list of topics for which the passed value
     * is found. Note that listIndex specific testing of values is not supported with this method.
     * @param value to be searched for in all of the topics lists
     * @param topics to which the topics for which a match was found should be added
     */
    public final boolean contains(T value, List<ESTopic> topics)
    {
        // An empty topicSet returns false at once, and the topics list is left untouched.
        if (topicSet.isEmpty())
        {
            return false;
        }
        boolean foundMatch = false;
        for (ESTopic topic : topicSet)
        {
            // Every topic in topicSet has a slot inside the array and a non-null list array,
            // because put fills both before adding the topic.
            for (List<T> list : listsByTopicId[topic.getTopicId()])
            {
                if (null != list && list.contains(value))
                {
                    // A null topics list lets callers ask only whether the value exists. A topic
                    // is added once for each of its lists that holds the value.
                    if (null != topics)
                    {
                        topics.add(topic);
                    }
                    foundMatch = true;
                }
            }
        }
        return foundMatch == true;
    }

    /**
     * Removes the passed value from any list mapped to existing topics which include the value.
     * This method does not update any return list of topics which had the value removed
     * and is equivalent to calling <code>remove(value, null)</code>.
     * @param value
     * @return true if value was removed from any list
     */
    public final boolean remove(T value)
    {
        return remove(value, null);
    }


    /**
     * Removes the passed value from any list mapped to existing topics which include the value.
     * Any topic for which value was removed will be added to the passed
     * topics list (if non-null, the calling context must create the list ahead of time and
     * initialize its values if desired before invoking this method).
     * @param value to be removed
     * @param topics to which the corresponding topic should be added for any list in which value appeared
     * @return true if any lists removed this value
     */
    public final boolean remove(T value, List<ESTopic> topics)
    {
        if (topicSet.isEmpty())
        {
            return false;
        }
        boolean didRemove = false;
        for (Iterator<ESTopic> iter = topicSet.iterator(); iter.hasNext();)
        {
            ESTopic topic = iter.next();
            List<T>[] listArray = listsByTopicId[topic.getTopicId()];
            if (null == listArray || 0 == listArray.length)
            {
                continue;
            }
            // The topic leaves topicSet when all of its lists are empty after this removal, even
            // if the value was never in it. Its list array stays in place, so put can bring the
            // topic back.
            boolean removeTopic = true;
            for (List<T> list : listArray)
            {
                if (null != list && !list.isEmpty())
                {
                    if (list.remove(value))
                    {
                        if (null != topics)
                        {
                            topics.add(topic);
                        }
                        didRemove = true;
                    }
                    if (removeTopic && !list.isEmpty())
                    {
                        removeTopic = false;
                    }
                }
            }
            if (removeTopic)
            {
                // The iterator's own remove is used so that dropping the topic does not break the
                // ongoing loop over topicSet.
                iter.remove();
            }
        }
        return didRemove == true;
    }

    /**
     * Removes value from the list associated with the specificed topic and index
     * if it exists, otherwise, returns false. If the associated list becomes empty and
     * all other lists are also empty, the topic is removed from the internal set of topics.
     * @param topic corresponding to the list from which value should be removed
     * @param listIndex identifying the list for which value should be removed
     * @param value to be removed
     * @return true if value was removed
     */
    public final boolean remove(ESTopic topic, int listIndex, T value)
    {
        List<T>[] listArray = get(topic);
        if (null != listArray && null != listArray[listIndex])
        {
            List<T> list = listArray[listIndex];
            boolean removed = list.remove(value);
            if (!removed)
            {
                return false;
            }
            // if the list we removed from is not empty, the topic is still in use
            else if (!list.isEmpty())
            {
                return true;
            }
            // the topic is kept while any of its lists is not empty
            for (List<T> other : listArray)
            {
                if (null != other && !other.isEmpty())
                {
                    // the other list is not null and not empty, so the topic is still associated
                    return true;
                }
            }
            // Only the set membership is dropped; the empty lists stay allocated for reuse by
            // later puts.
            topicSet.remove(topic);
            return true;
        }
        return false;
    }

    /**
     * Returns a list continaing all of the topics currently mapped in this listArray.
     * @return list containing all of the topics currently mapped in this listArray, or null if there are none.
     */
    public final List<ESTopic> getAllTopics()
    {
        // Null, not an empty list, is returned when no topic holds values, so callers must check
        // for it.
        return topicSet.isEmpty() == true ? null : new ArrayList<ESTopic>(topicSet);
    }

    /**
     * Returns the number of topics for which any lists are present.
     * @return the number topics for which any lists are present
     */
    public final int size()
    {
        return topicSet.size();
    }

    /**
     * Returns the size of all lists for this given topic.
     * @param topic whose arrays will be searched
     * @return size of all lists for this given topic
     */
    public final int size(ESTopic topic)
    {
        int size = 0;
        List<T>[] listArray = get(topic);
        if (null == listArray)
        {
            return size;
        }
        for (List<T> list : listArray)
        {
            if (null != list)
            {
                size += list.size();
            }
        }
        return size;
    }

    /**
     * Returns the size of collections for this given topic and listIndex.
     * @param topic corresponding to the collection whose size should be returned
     * @param listIndex identifying the collection for which the size should be retrieved
     * @return the size of collections for this given topic and listIndex, or 0 if there is no associated list at listIndex
     */
    public final int size(ESTopic topic, int listIndex)
    {
        Collection<?> collection = (Collection<?>) get(topic, listIndex);
        return null != collection ? collection.size() : 0;
    }
}
