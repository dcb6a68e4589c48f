/*
 * Presents a tree node as a record whose fields are the node's own fields plus, optionally, one
 * extra field carrying the node's group value. createContext builds that layout by appending the
 * extra field after the base fields and remembering its index. Reads at that index return the
 * group value, and every other index delegates to the node. Identity, hash and equality all follow
 * the node identifier.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordAdapter;
import com.zalrizo.report.record.RPTRecordContext;
import com.zalrizo.report.record.RPTRecordDefaultMethodUtil;
import com.zalrizo.report.util.RPTUtilityFunctions;
import com.zalrizo.util.IDebugStringProvider;
import com.zalrizo.util.UtilityFunctions;

/**
 * Wraps the node record elements and exposes group identifier as field value. 
 * 
 */
public class RPTNodeWrappingRecord extends RPTRecordAdapter implements IRPTRecord, IDebugStringProvider {
	
	/**
	 * Record context, extending the base one, and remembering the index of the field which exposes the group value. 
	 * 
	 */
	public static class WrappingRecordContext extends RPTRecordContext {

		private static final long serialVersionUID = -2114293652932648823L;
		
		/**
		 * -1 marks no group field, which is the case for contexts copied from a base context.
		 */
		private int groupIndex = -1;
		
		private WrappingRecordContext(Object[] fieldIds, int[] fieldTypes, int groupIndex) {
			super(fieldIds, fieldTypes);
			this.groupIndex = groupIndex;
		}
		
		private WrappingRecordContext(IRPTRecordContext baseContext) {
			super(baseContext);
		}
		
		public boolean isGroupValue(int fieldIndex) {
			return fieldIndex == groupIndex;
		}
	}
	
	/**
	 * wrapping record context
	 */
	private transient WrappingRecordContext recordContext;
	
	/**
	 * underlying node.
	 */
	private transient RPTNode node;
	
	
	/**
	 * Constructs instance
	 * 
	 * @param node underlying node
	 * @param context context
	 */
	public RPTNodeWrappingRecord(RPTNode node, WrappingRecordContext context) {
		this.node = node;
		this.recordContext = context;
	}
	
	
	/**
	 * @see IRPTRecord#getIdentifier()
	 */
	public Object getIdentifier() {
		return node.getIdentifier();
	}

	/**
	 * @see IRPTRecord#getNumericFieldValueAt(int)
	 */
	public double getNumericFieldValueAt(int index) {
		if (!recordContext.isGroupValue(index)) {
			return node.getNumericFieldValueAt(index);
		} else {
			// The group value must be a Number here, or the cast throws ClassCastException.
			return ((Number) node.getGroupValue()).doubleValue();
		}
	}

	/**
	 * @see com.zalrizo.report.record.IRPTRecord#getNanosSinceEpochAt(int)
	 */
	public long getNanosSinceEpochAt(int index) {
		return RPTRecordDefaultMethodUtil.getNanosSinceEpochAt(this, index);
	}

	/**
	 * @see IRPTRecord#getStringFieldValueAt(int)
	 */
	public String getStringFieldValueAt(int index) {
		if (!recordContext.isGroupValue(index)) {
			return node.getStringFieldValueAt(index);
		} else {
			// The string form is simply the group value's toString.
			return node.getGroupValue().toString();
		}
	}

	public RPTNode getNode() {
		return node;
	}
	
	/**
	 * @see com.zalrizo.report.record.IRPTRecord#getRecordContext()
	 */
	public IRPTRecordContext getRecordContext() {
		return recordContext;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() {
		return super.clone();
	}
	
	public String toString() {
		return toString(1);
	}
	
	/**
	 * Detail level 0 gives only the class name, 2 asks for the fuller record text, and any other
	 * nonzero value gives the shorter text.
	 */
	public String toString(int detailLevel) {
		StringBuilder sb = new StringBuilder();
		sb.append(UtilityFunctions.getObjectClassName(this));
		if (detailLevel != 0) {
			sb.append("[");
			sb.append(RPTUtilityFunctions.generateRecordTextRepresentation(this, null, (detailLevel == 2)));
			sb.append("]");
		}
		return sb.toString();
	}
	
	/**
	 * Hash and equality use only the node identifier, so two wrappers of the same node are equal
	 * even when their contexts differ.
	 */
	public int hashCode() {
		return getIdentifier().hashCode();
	}
	
	public boolean equals(Object anotherObj) {
		if (! (anotherObj instanceof RPTNodeWrappingRecord)) {
			return false;
		}
		return getIdentifier().equals(((RPTNodeWrappingRecord)anotherObj).getIdentifier());
	}

	/**
	 * @param baseContext Base record context.
	 * @param fieldId Field id.
	 * @param fieldType field type
	 * @return record context.
	 */
	public static RPTNodeWrappingRecord.WrappingRecordContext createContext(IRPTRecordContext baseContext, Object fieldId, int fieldType) {
		// Example: a base with 3 numeric and 2 string fields and a new id gives 6 ids with the
		// group field at index 5. If the id already exists, the context copies the base and keeps
		// index -1, so that field is read from the node, not from the group value.
		if (baseContext.getFieldIndex(fieldId) < 0) {
			int fieldCount = baseContext.getNumericFieldCount() + baseContext.getStringFieldCount();
			Object[] groupedFieldIds = new Object[fieldCount + 1];
			int[] groupedFieldTypes = new int[fieldCount + 1];
			for (int i = 0; i < fieldCount; i++) {
				groupedFieldIds[i] = baseContext.getFieldIdentifierAt(i);
				groupedFieldTypes[i] = baseContext.getFieldTypeAt(i);
			}

			groupedFieldIds[fieldCount] = fieldId;
			groupedFieldTypes[fieldCount] = fieldType;

			return new RPTNodeWrappingRecord.WrappingRecordContext(groupedFieldIds, groupedFieldTypes, fieldCount);
		} else {
			return new RPTNodeWrappingRecord.WrappingRecordContext(baseContext);
		}
	}
}
