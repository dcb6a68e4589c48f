package com.zalrizo.eventsrvc;

import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.TreeBase;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a tree structure that holds information about all of
 * the defined topics in the Topic Store. The tree provides easy query access to
 * all of the topics that match a particular topic event topic path.
 * 
 */
public class ESTopicTree extends TreeBase {
	// -----------------------------------------------------------------------------------------------
	/**
	 * Creates an instance of Event Topic Tree.
	 */
	// -----------------------------------------------------------------------------------------------
	public ESTopicTree() {
		// The root has a null name and no topic; only the nodes below it match path tokens.
		super(new ESTopicTreeNode(null));
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Adds a topic to the topic tree.
	 * 
	 * @param topic
	 *            - Topic to add.
	 * @throws IllegalArgumentException
	 *             Topic cannot be NULL.
	 */
	// -----------------------------------------------------------------------------------------------
	public final synchronized void addTopic(ESTopic topic) {
		final ESTopicPath topicPath = new ESTopicPath(topic);
		ESTopicTreeNode node = (ESTopicTreeNode) getRoot();
		ESTopicTreeNode child = null;

		// Traverse the topic path tree and try to locate where the topic should
		// be located in the hierarchy.
		for (int i = 0, e = topicPath.getCount(); i < e; i++) {
			final String uri = (String) topicPath.getPathComponent(i);

			// Try to find the child.
			child = node.getChild(uri);

			// If the child could not be found, then we've added a new leaf.
			if (null == child) {
				// Create new child node.
				child = new ESTopicTreeNode(uri);
				// Counts nodes created, not topics, and sizes the result list in
				// collectConcreteTopics.
				++size_;

				// Add the new child to the parent.
				node.addChild(child);
			}

			// Continue the descent from the child node.
			node = child;
		}

		// A topic whose name yields no tokens is not stored anywhere. Adding the same path again
		// replaces the topic on that node.
		if (null != child) {
			child.setTopic(topic);
		}
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Removes topic from the topic tree. Currently does nothing.
	 * 
	 * @param topic
	 *            - Topic to remove.
	 */
	// -----------------------------------------------------------------------------------------------
	public final synchronized void removeTopic(ESTopic topic) {
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Collects all topics that map to matching EventTopicTreeNodes.
	 * 
	 * @param topic
	 *            - The topic that is to be matched.
	 * @return The topics of the matching tree nodes, or null if the tree is empty.
	 */
	// -----------------------------------------------------------------------------------------------
	public final synchronized List<ESTopic> collectConcreteTopics(ESTopic topic) {
		if (isEmpty()) {
			return null;
		}

		final ArrayList<ESTopic> topics = new ArrayList<ESTopic>(getSize());
		final ESTopicPath topicPath = new ESTopicPath(topic);

		EventService.getLogFacility().debug().write("!!!!!!!!!! " + topicPath);

		// Attempt to match each elements of the topic path.
		matchChildren((ESTopicTreeNode) getRoot(), topicPath, (-1), topics);

		return topics;
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Match the given Topic Path against the children and matching Topic
	 * Elements.
	 * 
	 * @param node
	 *            - the node whose children are matched
	 * @param topicPath
	 *            - the topic path with wildcards.
	 * @param tp
	 *            - the Topic Path Element current position.
	 * @param topicList
	 *            - the topics retrieved so far.
	 */
	// -----------------------------------------------------------------------------------------------
	private void matchChildren(ESTopicTreeNode node, ESTopicPath topicPath, int tp, List<ESTopic> topicList) {
		if (0 == node.getChildCount()) {
			return;
		}

		// Moves to the next token, but stays on the last one once it is reached, so a trailing
		// wildcard keeps matching at deeper levels.
		int i = tp != topicPath.getCount() - 1 ? tp + 1 : tp;

		for (final ISizedIterator iter = node.getChildren(); iter.hasNext();) {
			matchNode((ESTopicTreeNode) iter.next(), topicPath, i, topicList);
		}
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Match the given Topic Path against the element.
	 * 
	 * @param node
	 *            - the node to match
	 * @param topicPath
	 *            - the topic path with wildcards.
	 * @param tp
	 *            - the Topic Path Element current position.
	 * @param topicList
	 *            - the topics retrieved so far.
	 */
	// -----------------------------------------------------------------------------------------------
	private void matchNode(ESTopicTreeNode node, ESTopicPath topicPath, int tp, List<ESTopic> topicList) {
		final String topicNamePath = (String) topicPath.getPathComponent(tp);

		EventService.getLogFacility().debug().write("path[" + tp + "]=\"" + topicNamePath + "\", node=\"" + node.getName() + '\"');

		int k;

		// Only the first '*' counts: at position 0 it matches any node name, later it matches
		// names that start with the text before it. Anything after the '*' is ignored.
		if (-1 != (k = topicNamePath.indexOf('*'))) {
			if (0 == k) {
				collectNodeTopic(node, topicList);
			} else {
				final String name = topicNamePath.substring(0, k);

				if (!node.getName().startsWith(name)) {
					return;
				}

				collectNodeTopic(node, topicList);
			}
		} else if (topicNamePath.equals(node.getName())) {
			collectNodeTopic(node, topicList);
		} else {
			return;
		}

		// Descends while tokens remain, or past the last token only when it held a wildcard; an
		// exact final token stops at that depth. Each node matched along the path also contributes
		// its own topic.
		if (tp != topicPath.getCount() - 1 || -1 != k) {
			// Traverse the tree.
			matchChildren(node, topicPath, tp, topicList);
		}
	}

	// -----------------------------------------------------------------------------------------------
	/**
	 * Collects the topic of this node, if any.
	 * 
	 * @param node
	 *            - Topic Name Tree Node whose topic is being retrieved.
	 * @param topics
	 *            - List into which the topics are collected.
	 */
	// -----------------------------------------------------------------------------------------------
	private static final void collectNodeTopic(ESTopicTreeNode node, List<ESTopic> topics) {
		final ESTopic topic = node.getTopic();

		if (null != topic) {
			topics.add(topic);
		}
	}
}
