/*
 * Specialises MetadataNodeFactory's node choice for Value inputs, using the same per-position
 * descriptors. Its nodes derive child ids straight from a Value: its int offset by the array base,
 * its plain int, or its string form. The string node keeps children in a list sorted by id and
 * searched by binary search. Adding to a list that already holds 256 entries turns it into a hash
 * map, which is used from then on. clone deep-copies the children in both modes.
 */
package com.zalrizo.util.patternmatcher;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ValueNodeFactory<V> extends MetadataNodeFactory<Value, V> {
    
    public ValueNodeFactory(IFieldMetaData[] fieldsMetaData) {
        super(fieldsMetaData);
    }

    public IFSMNode<Value, V> createNode(int patternItemNumber, Object patternItemId) {
        // Uses the same decision order as the superclass: a dense int range first, then int-like
        // types, and otherwise string keys.
        return patternItemDescriptors_[patternItemNumber].canUseArray_ ?
               (IFSMNode<Value, V>)(new ValueArrayNode<V>(patternItemDescriptors_[patternItemNumber].minValue_, patternItemDescriptors_[patternItemNumber].maxValue_, patternItemId)) :
               patternItemDescriptors_[patternItemNumber].isIntType_? (IFSMNode<Value, V>)new ValueIntNode<V>(patternItemId) :
               new ValueStringNode<V>(patternItemId);
    }
    
    
    private static class ValueArrayNode<V> extends FSMArrayNode<Value, V> {
        
        private ValueArrayNode(int min, int max, Object key) {
            super(min, max, key);
        }
        
        @Override
        public Integer getChildNodeId(Value patternItem) {
            // The id is the int value minus the inherited base_, with no range check here, unlike
            // getChildForNode.
            return patternItem.integerValue() - base_;
        }
        
        @Override
        public IFSMNode<Value, V> getChildForNode(Value patternItem) {
            int index = patternItem.integerValue() - base_;
            // A value outside the array range has no child, so the lookup returns null instead of
            // throwing.
            if (index < 0 || index >= children_.length) return null;
            return children_[index];
        }

    }

    private static class ValueStringNode<V> extends FSMAbstractNode<Value, V> {
        

        private ValueStringNode(Object key) {
            super(key);
        }
        
        @Override
        public String getChildNodeId(Value patternItem) {
            // Children are keyed by the string form, so Values with equal strings share one child.
            return patternItem.stringValue();
        }
        
        @Override
        public Object clone() {
            ValueStringNode<V> node = (ValueStringNode<V>)super.clone();
            if (isListMode()) {
                List<IFSMNode<Value, V>> clonedList;
                List<IFSMNode<Value, V>> list = getListChildren();
                clonedList = list.size() > 0 ? new ArrayList<IFSMNode<Value, V>>(list.size()) : new ArrayList<IFSMNode<Value, V>>();
                for (IFSMNode<Value, V> child : list) {
                    clonedList.add((IFSMNode<Value, V>)child.clone());
                }
                // Replaces the children reference carried over by super.clone, so the clone never
                // shares the original's list or map.
                node.children = clonedList;
            }
            else {
                Map<Object, IFSMNode<Value, V>> clonedMap;
                Map<Object, IFSMNode<Value, V>> map = getMapChildren();
                // Capacity is at least 512, the same as on list-to-map conversion. Each cloned
                // child is keyed by its own getNodeId rather than the original map key.
                clonedMap = new HashMap<Object, IFSMNode<Value, V>>(Math.max(512, map.size()));
                for (IFSMNode<Value, V> child : map.values()) {
                    clonedMap.put(child.getNodeId(), (IFSMNode<Value, V>)child.clone());
                }
                node.children = clonedMap;
            }
            return node;
        }

        @Override
        public IFSMNode<Value, V> getChild(Object childNodeId) {
            if (isListMode()) {
                List<IFSMNode<Value, V>> list = getListChildren();
                // Binary search depends on the list staying sorted by node id, which addChild
                // maintains.
                int index = binarySearchChild(list, childNodeId);
                return index >= 0 ? list.get(index) : null;
            }
            else {
                return getMapChildren().get(childNodeId);
            }
        }

        @Override
        public IFSMNode<Value, V> getChildForNode(Value patternItem) {
            return getChild(getChildNodeId(patternItem));
        }

        @Override
        public Iterator<IFSMNode<Value, V>> getChildren() {
            if (isListMode()) {
                return getListChildren().iterator();
            }
            else {
                return getMapChildren().values().iterator();
            }
        }

        @Override
        public void addChild(Object childNodeId, IFSMNode<Value, V> childNode) {
            if (isListMode()) {
                List<IFSMNode<Value, V>> list = getListChildren();
                // a sorted list is used for small child counts, a hash map once it grows too large
                if (list.size() >= MAX_LIST_SIZE) {
                    Map<Object, IFSMNode<Value, V>> map = new HashMap<Object, IFSMNode<Value, V>>(512);
                    for (IFSMNode<Value, V> child : list) {
                        // Existing children are keyed by getNodeId, while the new child is keyed
                        // by the id passed in.
                        map.put(child.getNodeId(), child);
                    }
                    map.put(childNodeId, childNode);
                    children = map;
                }
                else {
                    int index = binarySearchChild(list, childNodeId);
                    if (index >= 0) {
                        // An id that is already present is replaced, not duplicated, so ids stay
                        // unique and the order stays intact.
                        list.set(index, childNode);
                    }
                    else {
                        // -1-index recovers the insertion point. For example, a search result of
                        // -3 inserts at position 2, just before the first larger id.
                        list.add(-1-index, childNode);
                    }
                }
            }
            else {
                getMapChildren().put(childNodeId, childNode);
            }
        }
        
        
        private boolean isListMode() {
            return children instanceof List;
        }
        
        private List<IFSMNode<Value, V>> getListChildren() {
            return (List<IFSMNode<Value, V>>)children;
        }
        
        private Map<Object, IFSMNode<Value, V>> getMapChildren() {
            return (Map<Object, IFSMNode<Value, V>>)children;
        }
        
        @SuppressWarnings("unchecked")
        private int binarySearchChild(List<IFSMNode<Value, V>> children, Object childNode) {
            int low = 0;
            int high = children.size()-1;

            while (low <= high) {
                // The unsigned shift keeps the midpoint correct even if low+high overflows.
                int mid = (low + high) >>> 1;
                IFSMNode<Value, V> midVal = children.get(mid);
                Comparable<Object> midVal_ = (Comparable<Object>)midVal.getNodeId();

                int cmp = midVal_.compareTo(childNode);
                if (cmp < 0)
                    low = mid + 1;
                else if (cmp > 0)
                    high = mid - 1;
                else
                    return mid;
            }
            return -(low + 1);  // key not found.
        }

        
        /**
         * Holds either a sorted ArrayList or a HashMap, and isListMode tells which one is in use.
         */
        private Object children = new ArrayList<IFSMNode<Value, V>>();
        private static final int MAX_LIST_SIZE = 256;
        
        
    }
    
    
    private static class ValueIntNode<V> extends FSMIntMapNode<Value, V> {
        
        private ValueIntNode(Object key) {
            super(key);
        }
        
        @Override
        public Integer getChildNodeId(Value patternItem) {
            return patternItem.integerValue();
        }
        
        @Override
        public IFSMNode<Value, V> getChildForNode(Value patternItem) {
            int index = patternItem.integerValue();
            // Looks up by the Value's int, the same key getChildNodeId produces.
            return children_.get(index);
        }

    }

}
