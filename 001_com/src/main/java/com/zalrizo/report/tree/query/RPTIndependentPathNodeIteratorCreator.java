package com.zalrizo.report.tree.query;

import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Node iterator creator that accesses a set of nodes as identified by their
 * group value paths. The iterator only uses the identified set of nodes and no
 * others.
 *
 */
public class RPTIndependentPathNodeIteratorCreator implements IRPTNodeIteratorCreator {
    /**
     * Universal version identifier for a serializable class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Paths to the nodes over which iteration is performed
     */
    private Object[][] groupValuePaths;
    
    /**
     * Initializes the iterator with a set of paths.
     *
     * @param paths Set of paths to the nodes over which iterator is performed
     * @throws IllegalArgumentException The path set is null.
     */
    public RPTIndependentPathNodeIteratorCreator(Object[][] paths)
    {
        if (paths == null)
            throw new IllegalArgumentException("Group value path array cannot be null");
        
        groupValuePaths = paths;
    }
    
    /**
     * Creates an iterator that accesses the elements identified by this
     * iterator creator.
     *
     * @param elem Tree element from which access is obtained
     * @return Created iterator; never null
     * @see com.zalrizo.report.tree.query.IRPTNodeIteratorCreator#createIterator(com.zalrizo.report.tree.RPTTreeElement)
     */
    public IRPTNodeIterator createIterator(RPTTreeElement elem) {
        // The node set is rebuilt from the paths on every call, so each iterator reflects the tree
        // as it is at that moment.
        return new RPTDefaultNodeIterator(createNodeSet(elem, groupValuePaths));
    }
    
    /**
     * Creates a set of nodes by retrieving nodes from a tree element
     * according to identified paths. Only nodes that are found are included in
     * the set. The position of the nodes in the set is not assured to match
     * the position of the paths in the path array.
     *
     * @param elem Tree element from which nodes are to be accessed
     * @param pathSet Set of node paths from which nodes are to be retrieved
     * @return Found nodes from the provided path set; never null
     */
    protected RPTNode[] createNodeSet(RPTTreeElement elem, Object[][] pathSet) {
        // Paths that resolve to no node are skipped, so the result can be shorter than the path
        // array and is empty when no path matches.
        RPTNode root = elem.getRoot();
        int pathCount = pathSet.length;
        ArrayList nodeList = new ArrayList(pathCount);
        
        for (int i = 0; i < pathCount; i++)
        {
            RPTNode node = root.getNode(pathSet[i]);
            
            if (node != null)
                nodeList.add(node);
        }
        
        RPTNode[] nodes = new RPTNode[nodeList.size()];
        nodeList.toArray(nodes);
        return nodes;
    }

    /**
     * Provides the hash code of the creator.
     * <p>
     * The hash code of the creator is the bitwise exclusive OR of two code
     * elements: 1) for each path, the hash code of each value in the path; and
     * 2) the hash code of the creator class type.
     * 
     * @return Creator's hash code
     */
    public int hashCode() {
        int hashCode = 0;
        int pathCount = groupValuePaths.length;
        
        for (int i = 0; i < pathCount; i++)
        {
            // Null paths are skipped, but a null value inside a path throws NullPointerException.
            if (groupValuePaths[i] != null)
            {
                int pathLength = groupValuePaths[i].length;
                
                for (int j = 0; j < pathLength; j++)
                    hashCode += groupValuePaths[i][j].hashCode();
            }
        }
        
        // Mixing in the class hash separates this creator from other creator types with the same
        // path values.
        hashCode = hashCode ^ this.getClass().hashCode();        
        return hashCode;
    }
    
    /**
     * Compares this creator with another creator.
     * <p>
     * Creators are equal only if they are of the same type and feature the
     * same path arrays, with all internal paths also being equal.
     * 
     * @param obj Other object with which this is to be compared
     * @return true if the objects are equal; false otherwise
     */
    public boolean equals(Object obj) {
        boolean isEqual = false;
        
        if (obj == this)
            isEqual = true;
        else if (!(obj instanceof RPTIndependentPathNodeIteratorCreator))
            isEqual = false;
        else
        {
            Object[][] myPaths = groupValuePaths;
            // The instanceof test also accepts subclasses, so a subclass instance with equal paths
            // compares equal to this one.
            Object[][] otherPaths = ((RPTIndependentPathNodeIteratorCreator)obj).groupValuePaths;
            
            if (myPaths == otherPaths)
                isEqual = true;
            else if ((myPaths == null) || (otherPaths == null))
                isEqual = false;
            else
            {
                int pathCount = myPaths.length;
                
                if (otherPaths.length != pathCount)
                    isEqual = false;
                else
                {
                    isEqual = true;
                    
                    for (int i = 0; i < pathCount; i++)
                    {
                        // Paths are compared in order, value by value, with equals. Two null paths
                        // are equal.
                        if (!Arrays.equals(myPaths[i], otherPaths[i]))
                        {
                            isEqual = false;
                            break;
                        }
                    }
                }
            }
        }
        
        return isEqual;
    }

    /**
     * Test main utility.
     * 
     * @param args Not used
     */
    public static void main(String[] args)
    {
        Object[][] paths1 = {{"1111", "2222"}, {"1111", "2222", "3333"}};
        Object[][] paths2 = {{"1111", "2222"}, {"1111", "2222", "3333"}};
        IRPTNodeAcceptor sometrue = new IRPTNodeAcceptor() {

            /**
             * Universal version identifier for a serializable class.
             */
            private static final long serialVersionUID = 1L;

            public boolean acceptNode(RPTNode node) {
                return true;
            }
        };
        // Compares a root-based creator with an independent-path creator over equal paths, to
        // print whether the queries built from them treat each other as equal.
        RPTSubtreeSetStateQuery obj1 = new RPTSubtreeSetStateQuery(new RPTSelectiveNodeIteratorCreator(new RPTRootNodeIteratorCreator(paths1), sometrue), null);
        RPTSubtreeSetStateQuery obj2 = new RPTSubtreeSetStateQuery(new RPTSelectiveNodeIteratorCreator(new RPTIndependentPathNodeIteratorCreator(paths2), sometrue), null);
        System.out.println("!!!"+" VH_TEMP:"+"obj2 == obj1 is " + obj2.equals(obj1));
        System.out.println("!!!"+" VH_TEMP:"+"obj1 == obj2 is " + obj1.equals(obj2));
    }
}
