package com.zalrizo.eventsrvc;

import com.zalrizo.util.TreeNode;

import java.util.Iterator;

/**
 * This class is used in representations of Topic Tree. The name is usually the name
 * of the topic token that maps to this tree node.
 * 
 */
public class ESTopicTreeNode extends TreeNode {
	private static final long serialVersionUID = 1L;

	/**
	 * Not referenced in this class.
	 */
	private static final int DEFAULT_CAPACITY = 4;

	private ESTopic topic;
	private String name;

	// -----------------------------------------------------------------------------------------------
	/**
	 * Creates and initializes an instance of an Event Topic Tree Node.
	 * 
	 * @param name
	 *            The name token for this node
	 */
	// -----------------------------------------------------------------------------------------------
	public ESTopicTreeNode(String name) {
		this(name, null);
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Creates and initializes an instance of an Event Topic Tree Node.
	 * 
	 * @param name
	 *            The name token for this node
	 * @param topic
	 *            The topic instance if any.
	 */
	// -----------------------------------------------------------------------------------------------
	public ESTopicTreeNode(String name, ESTopic topic) {
		// The root node is built with a null name; equals on it throws NullPointerException.
		setTopic(topic);

		this.name = name;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Returns the topic associated with this node.
	 * 
	 * @return the topic associated with this node.
	 */
	// -----------------------------------------------------------------------------------------------
	public final ESTopic getTopic() {
		return topic;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Sets the topic associated with this node.
	 * 
	 * @param topic
	 *            - the topic to associate with this node.
	 */
	// -----------------------------------------------------------------------------------------------
	public final void setTopic(ESTopic topic) {
		this.topic = topic;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Returns the name of this node.
	 * 
	 * @return the name of this node.
	 */
	// -----------------------------------------------------------------------------------------------
	public final String getName() {
		return name;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Compares this node to another node by name.
	 * 
	 * @param obj
	 *            The object to be compared.
	 * @return True if the given object equals the node.
	 */
	// -----------------------------------------------------------------------------------------------
	@Override
	public final boolean equals(Object obj) {
		// Equality uses the name only, yet hashCode is not overridden here.
		return obj instanceof ESTopicTreeNode ? name.equals(((ESTopicTreeNode) obj).getName()) : false;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Returns a child node of the given name for this node.
	 * 
	 * @param name
	 *            The name of the child node to return.
	 * @return the child node of the given name for this node.
	 */
	// -----------------------------------------------------------------------------------------------
	public final ESTopicTreeNode getChild(String name) {
		// Linear scan over the children; duplicate names cannot occur through
		// ESTopicTree.addTopic, because it checks this first.
		final Iterator iter = getChildren();

		while (iter.hasNext()) {
			final ESTopicTreeNode node = (ESTopicTreeNode) iter.next();

			// The argument is dereferenced, so a null name throws NullPointerException.
			if (name.equals(node.getName())) {
				return node;
			}
		}

		return null;
	}
}
