package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTTreeElement;

import java.io.Serializable;

/**
 * Specifies a type that is capable of creating node iterators for a tree
 * element.
 * 
 */
public interface IRPTNodeIteratorCreator extends Serializable {

	/**
	 * Retrieves an iterator capable of providing nodes from an identified tree.
	 * 
	 * @param elem
	 *            Tree element from which nodes are to be accessed
	 * @return Iterator to access the tree's nodes
	 */
	public IRPTNodeIterator createIterator(RPTTreeElement elem);
}
