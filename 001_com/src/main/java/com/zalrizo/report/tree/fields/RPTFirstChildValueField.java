/*
 * Reads one configured field from a chosen child of a tree node and returns it as a number or a
 * string. With no sort conditions the chosen child is the first one. With conditions,
 * getFirstChild scans every child and keeps the one that sorts first, comparing condition by
 * condition. Field indices, types and numeric flags are resolved lazily from a child and cached
 * until reset. comparisonValue and sortValues are reused scratch buffers, and clone gives each
 * copy its own. Dependencies are declared only on the lower level: the child field plus every sort
 * field.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTIndicesCachingField;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;
import com.zalrizo.report.util.RPTSortingCondition;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;

/**
 * This field returns first child's value. It allows to sort children values. 
 */
public class RPTFirstChildValueField extends RPTTreeFieldBase<RPTFirstChildValueFieldMetaData> implements IRPTIndicesCachingField {

	/**
	 * Null means no sorting: no scratch Value objects are created and child 0 is always used.
	 */
	private RPTSortingCondition[] childSortConditions = null;

    /**
     * -2 means not yet resolved. Any other value came from the child's getFieldIndex and is kept
     * until reset.
     */
    private int childFieldIndex = -2; 
    /**
     * Parallel arrays, one slot per sort condition. All three are rebuilt together whenever
     * sortFieldIndices is null, so clearing that one array is enough to refresh them.
     */
    private int[] sortFieldIndices = null;
    private int[] sortFieldTypes = null;
    private boolean[] sortFieldIsNumeric = null;
    
    /**
     * sortValues holds the current best child's sort keys. comparisonValue holds one candidate key
     * at a time and is reused for each condition.
     */
    private Value comparisonValue = null;
    private Value[] sortValues = null;
    
    /**
     * Creates a value field based on the given meta data object.
     */
	public RPTFirstChildValueField(IRPTTreeFieldMetaData metaData) {
		super(metaData);
		childSortConditions = getFieldMetaData().getChildSortMode();
		
		// if there are some sort conditions, then initialize corresponding Value objects
		if (childSortConditions != null) {
			comparisonValue = new Value();
			sortValues = new Value[childSortConditions.length];
			for (int i = 0; i < childSortConditions.length; i++) {
				sortValues[i] = new Value();
			}
		}
	}

    /* implementation */
	
    public Object[] getLowerLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier) {
        // The child field comes first and the sort condition field names are appended through
        // uniteArrays, so changing a sort field also marks this field as dependent on it.
        Object[] fields = new Object[] { getFieldMetaData().getChildFieldId() };
        if (childSortConditions != null) {
        	// copy the condition field names as field dependencies 
        	Object[] sortFields = new Object[childSortConditions.length];
        	for (int i = 0; i < childSortConditions.length; i++) {
        		sortFields[i] = childSortConditions[i].getFieldName();
        	}

        	fields = UtilityFunctions.uniteArrays(fields, sortFields);
        }
        return fields;
    }

    public Object[] getSameLevelDependencies(RPTTreeElementSpec element, Object levelIdentifier) {
        return NO_FIELD_DEPENDENCIES;
    }

    public double getNumericValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        // NaN is returned when the node has no children; getStringValue returns null in the same
        // case.
        double result = Double.NaN;
        
        RPTNode child = getFirstChild(node);
        if (child != null) {
        	// Indices are resolved against the child that was found, so the first child seen fixes
        	// them for all later nodes until reset.
        	resolveChildFieldIndicesIfNeeded(child);
        	result = child.getNumericFieldValueAt(childFieldIndex);
        }
        return result;
    }

    public String getStringValue(RPTNode node, RPTTreeElement ownerElement, RPTEvent event) {
        String result = null;
        
        RPTNode child = getFirstChild(node); 
        if (child != null) {
        	resolveChildFieldIndicesIfNeeded(child);
        	result = child.getStringFieldValueAt(childFieldIndex);
        }
        return result;
    }

    /**
     * Forces the next read to look up the child field index and the sort indices again. The types
     * and flags are rebuilt along with sortFieldIndices.
     */
    public void reset() {
        childFieldIndex = -2;
        sortFieldIndices = null;
    }
    
    public Object clone() {
        RPTFirstChildValueField result = (RPTFirstChildValueField)super.clone();
        // The copy looks up its sort indices again and gets its own Value objects, so two copies
        // never write into the same comparison state.
        result.sortFieldIndices = null;
        
        // if there are some sort conditions, then initialize corresponding Value objects
		if (childSortConditions != null) {
			result.comparisonValue = new Value();
			result.sortValues = new Value[childSortConditions.length];
			for (int i = 0; i < childSortConditions.length; i++) {
				result.sortValues[i] = new Value();
			}
		}

        return result;
    }

    
    /* Protected stuff */

    /**
     * Returns first child node from the parent.  
     */
    protected RPTNode getFirstChild(RPTNode parent) {
    	RPTNode result = null;
    	
    	// A childless node gives null. With one child, or with no sort conditions, child 0 is
    	// returned without any comparison.
    	int childCount = parent.getChildCount();
		if (childCount > 0) {
			result = (RPTNode) parent.getChildAt(0);
			
			if (childSortConditions != null && childCount > 1) {
				// Indices are resolved from the first child here, so sortFieldIndices is filled
				// before use.
				resolveChildFieldIndicesIfNeeded(result);
				loadSortValues(result);
				
				// should compare all items according to given conditions
				for (int j = 1; j < childCount; j++) {
					RPTNode childNode = (RPTNode) parent.getChildAt(j);
					// loop through all sorting conditions
					for (int i = 0; i < sortFieldIndices.length; i++) {
						comparisonValue.setType(sortFieldTypes[i]);
						
						if (sortFieldIsNumeric[i]) {
							comparisonValue.setValue(childNode.getNumericFieldValueAt(sortFieldIndices[i]));
						} else {
							comparisonValue.setValue(childNode.getStringFieldValueAt(sortFieldIndices[i]));
						}
						
						int compareResult = comparisonValue.compareTo(sortValues[i]);
						// if result is not equal, then set found child to be first
						if (compareResult != 0 && ((compareResult < 0 && childSortConditions[i].sortAscending()) ||
								(compareResult > 0 && !childSortConditions[i].sortAscending()))) { 
							result = childNode;
							loadSortValues(result);
							break;
						} else if (compareResult != 0) {
							break;
						}
					}
				}
			}
		}
		
		return result;
    }

    /**
     * Initializes children indices.  
     */
    protected void resolveChildFieldIndicesIfNeeded(RPTNode child) {
        // The looked-up index is reused for every node, so all children must share one field
        // layout.
        if (childFieldIndex == -2) {
            childFieldIndex = child.getFieldIndex(getFieldMetaData().getChildFieldId());
        }
        
        if (sortFieldIndices == null && childSortConditions != null) {
        	sortFieldIndices = new int[childSortConditions.length];
        	sortFieldTypes = new int[childSortConditions.length];
        	sortFieldIsNumeric = new boolean[childSortConditions.length];
        	
        	for (int i = 0; i < childSortConditions.length; i++) {
        		sortFieldIndices[i] = child.getFieldIndex(childSortConditions[i].getFieldName());
        		sortFieldTypes[i] = child.getFieldType(childSortConditions[i].getFieldName());
        		// sortValues get their types once here. comparisonValue instead has its type set
        		// before each comparison, because it is reused across conditions.
        		sortValues[i].setType(sortFieldTypes[i]);
        		// Fields whose type is represented as a string are read through the string
        		// accessor; all others are read through the numeric one.
        		sortFieldIsNumeric[i] = !Value.isTypeRepresentedAsString(sortFieldTypes[i]);
        	}
        }
    }

    /**
     * Loads values to use in sort condition calculation from 
     * the specified node. 
     */
    private void loadSortValues(RPTNode node) {
		// Reads the cached index and flag arrays, so resolveChildFieldIndicesIfNeeded must have
		// run first.
		for (int i = 0; i < sortFieldIndices.length; i++) {
			if (sortFieldIsNumeric[i]) {
				sortValues[i].setValue(node.getNumericFieldValueAt(sortFieldIndices[i]));
			} else {
				sortValues[i].setValue(node.getStringFieldValueAt(sortFieldIndices[i]));
			}
		}
	}
}
