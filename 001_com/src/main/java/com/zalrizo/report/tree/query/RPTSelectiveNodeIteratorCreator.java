package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

import java.util.ArrayList;

/**
 * Node iterator creator that keeps, of the nodes given by another creator, only those that a node
 * acceptor accepts.
 *
 */
public class RPTSelectiveNodeIteratorCreator implements IRPTNodeIteratorCreator {
    /**
     * Universal version identifier for a serializable class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creator of the candidate nodes
     */
    private IRPTNodeIteratorCreator iteratorCreator;

    /**
     * Acceptor selecting the nodes among the candidates
     */
    private IRPTNodeAcceptor nodeAcceptor;

    /**
     * @param creator creator of the candidate nodes
     * @param acceptor acceptor selecting the nodes among the candidates
     * @throws IllegalArgumentException creator or acceptor is null
     */
    public RPTSelectiveNodeIteratorCreator(IRPTNodeIteratorCreator creator, IRPTNodeAcceptor acceptor) {
        if (creator == null)
            throw new IllegalArgumentException("Iterator creator cannot be null");
        if (acceptor == null)
            throw new IllegalArgumentException("Node acceptor cannot be null");
        this.iteratorCreator = creator;
        this.nodeAcceptor = acceptor;
    }

    public IRPTNodeAcceptor getNodeAcceptor() {
        return nodeAcceptor;
    }

    /**
     * An expression acceptor is bound to the tree element's metadata before the candidate nodes
     * are tested.
     */
    public IRPTNodeIterator createIterator(RPTTreeElement elem) {
        // The binding is redone on every call, so the acceptor matches the metadata of the element
        // it is about to test.
        if (nodeAcceptor instanceof RPTExpressionNodeAcceptor)
            ((RPTExpressionNodeAcceptor) nodeAcceptor).updateForTreeElement(elem);
        IRPTNodeIterator candidates = iteratorCreator.createIterator(elem);
        ArrayList<RPTNode> nodeList = new ArrayList<RPTNode>();
        // All candidates are consumed now. The returned iterator holds a fixed array of the
        // accepted nodes.
        while (candidates.hasMoreNodes())
        {
            RPTNode node = candidates.getNextNode();
            if (nodeAcceptor.acceptNode(node))
                nodeList.add(node);
        }
        RPTNode[] nodes = new RPTNode[nodeList.size()];
        nodeList.toArray(nodes);
        return new RPTDefaultNodeIterator(nodes);
    }

    public int hashCode() {
        // Combines the class with both parts, which equals also compares.
        return this.getClass().hashCode() ^ iteratorCreator.hashCode() ^ nodeAcceptor.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof RPTSelectiveNodeIteratorCreator))
            return false;
        RPTSelectiveNodeIteratorCreator other = (RPTSelectiveNodeIteratorCreator) obj;
        // Both parts are non-null, as the constructor guarantees.
        return iteratorCreator.equals(other.iteratorCreator) && nodeAcceptor.equals(other.nodeAcceptor);
    }
}
