package com.zalrizo.eventsrvc;

import com.zalrizo.util.IPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class encapsulates a topic path in a separate object.
 * 
 */
public class ESTopicPath implements IPath {
	protected static final int INITIAL_PATH_ELEMENT_LIST_SIZE = 10;

	private List elements;

	// -----------------------------------------------------------------------------------------------
	/**
	 * Constructs a Topic Path with the given Topic.
	 * 
	 * @param topic
	 *            Topic which path will be constructed.
	 * @throws IllegalArgumentException
	 *             Topic cannot be NULL.
	 */
	// -----------------------------------------------------------------------------------------------
	public ESTopicPath(ESTopic topic) {
		this(topic, INITIAL_PATH_ELEMENT_LIST_SIZE);
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Constructs an Topic Path with the given Topic and initial capacity size.
	 * 
	 * @param topic
	 *            Topic which path will be constructed.
	 * @param size
	 *            Initial capacity of the path element list.
	 * @throws IllegalArgumentException
	 *             Topic cannot be NULL.
	 */
	// -----------------------------------------------------------------------------------------------
	public ESTopicPath(ESTopic topic, int size) {
		if (topic == null)
			throw new IllegalArgumentException("Topic cannot be NULL.");

		// Null checking happens before allocation, so a null topic fails with
		// IllegalArgumentException.
		elements = new ArrayList(size);

		// Parse the topic's path.
		parseTopicName(topic);
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.util.IPath#getPathComponent(int)
	 */
	// -----------------------------------------------------------------------------------------------
	public final Object getPathComponent(int index) {
		return elements.get(index);
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.util.IPath#getPath()
	 */
	// -----------------------------------------------------------------------------------------------
	public final Iterator getPath() {
		return elements.iterator();
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 * 
	 * @see com.zalrizo.util.IPath#getCount()
	 */
	// -----------------------------------------------------------------------------------------------
	public final int getCount() {
		return elements.size();
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * @see java.lang.Object#toString()
	 */
	// -----------------------------------------------------------------------------------------------
	@SuppressWarnings("boxing")
	@Override
	public final String toString() {
		String result = null;

		if (!elements.isEmpty()) {
			for (int i = 0, e = elements.size(); i < e; i++) {
				if (null == result) {
					// Builds entries of the form [0]="a",[1]="b"; an empty path gives null, not
					// "".
					result = "[" + i + "]=\"" + elements.get(i) + '\"';
				} else {
					result += ",[" + i + "]=\"" + elements.get(i) + '\"';
				}
			}
		}

		return result;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Parses the full topic name into a list of individual topic name tokens.
	 * 
	 * @param topic
	 *            - Topic which name will be parsed.
	 */
	// -----------------------------------------------------------------------------------------------
	private final void parseTopicName(ESTopic topic) {
		try {
			final String name = topic.getTopicName();
			// Width of the "::" delimiter, used to step past each separator.
			final int length = "::".length();
			final int nameLength = name.length();
			int index = 0;

			while (index < nameLength) {
				// See if the delimiter is in the string.
				int newIndex = name.indexOf("::", index);

				// If the name does not contain the delimiter, set the index
				// to the end of the string thus breaking the loop.
				if (newIndex == (-1)) {
					newIndex = nameLength;
				}

				final String token = name.substring(index, newIndex);

				// Add the topic name token to the collection.
				if (null != token && 0 != token.length()) {
					elements.add(token);
				}

				// Set the new index to after the delimiter.
				index += token.length() + length;

				// If we've reached the end of the string, then break.
				if (newIndex == nameLength) {
					break;
				}
			}
		} catch (final Exception x) {
			// A parse failure is logged and swallowed, leaving the path with the tokens gathered
			// so far.
			EventService.getLogFacility().error().write(x);
		}
	}
}
