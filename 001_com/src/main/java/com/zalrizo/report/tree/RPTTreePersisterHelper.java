/*
 * Static setters that write loaded numeric, nanosecond-timestamp and string values into an RPTNode
 * by base index. They also set a node's identifier and a tree element's current unique node id,
 * each by a single delegating call.
 */
package com.zalrizo.report.tree;

public class RPTTreePersisterHelper {
    
    public static void setNumericFieldValueInNode(RPTNode node, int baseIndex, double value) {
        node.setNumericFieldValueAt(value, baseIndex);
    }
    
    public static void setNanosSinceEpochFieldValueInNode(RPTNode node, int baseIndex, long value) {
        node.setNanosSinceEpochAt(value, baseIndex);
    }
    
    public static void setStringFieldValueInNode(RPTNode node, int baseIndex, String value) {
        node.setStringFieldValueAt(value, baseIndex);
    }
    
    public static void setIdentifierForTheNode(RPTNode node, Long identifier) {
        node.setIdentifier(identifier);
    }
    
    public static void setCurrentUniqueIdForTreeElement(RPTTreeElement treeElement, long uniqueId) {
        treeElement.setCurrentUniqueNodeId(uniqueId);
    }
}
