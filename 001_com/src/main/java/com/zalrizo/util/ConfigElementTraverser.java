/*
 * Walks a ConfigElement tree depth-first, calling each registered visitor's beforeVisit on a node
 * before its children and afterVisit after them. The afterVisit calls run in reverse registration
 * order, so visitors nest like brackets. Child and visitor lists are iterated as copies, so
 * visitors may add or remove children or visitors mid-walk without breaking the loop.
 */
package com.zalrizo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfigElementTraverser {

	private List<IConfigElementVisitor> visitors = new ArrayList<>();

	public void traverse(ConfigElement element) {
		// The root is reported with a null parent.
		traverse(null, element);
	}

	protected void traverse(ConfigElement parent, ConfigElement node) {
		acceptVisitorsBefore(parent, node);
		// The copy is taken after beforeVisit, so children changed there are walked; later changes
		// to this list are not.
		for (ConfigElement next : makeMutationProtectedCopy(node.getSubElementsList())) {
			traverse(node, next);
		}
		acceptVisitorsAfter(parent, node);
	}

	protected void acceptVisitorsAfter(ConfigElement parent, ConfigElement element) {
		List<IConfigElementVisitor> visitorsCopy = makeMutationProtectedCopy(this.visitors);
		// With visitors A then B, the order becomes B.afterVisit, then A.afterVisit.
		Collections.reverse(visitorsCopy);
		for (IConfigElementVisitor elementVisitor : visitorsCopy) {
			elementVisitor.afterVisit(parent, element);
		}
	}

	protected void acceptVisitorsBefore(ConfigElement parent, ConfigElement element) {
		for (IConfigElementVisitor elementVisitor : makeMutationProtectedCopy(this.visitors)) {
			elementVisitor.beforeVisit(parent, element);
		}
	}

	public void addVisitor(IConfigElementVisitor visitor) {
		this.visitors.add(visitor);
	}

	public void removeVisitor(IConfigElementVisitor visitor) {
		this.visitors.remove(visitor);
	}

	/**
	 * Creates a copy of the passed in list allowing for concurrent modification
	 * during iteration.
	 * 
	 * @param list the list to copy
	 * @return ArrayList
	 */
	static <T> List<T> makeMutationProtectedCopy(List<T> list) {
		return new ArrayList<>(list);
	}
}
