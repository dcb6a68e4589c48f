/*
 * Maps fields of ELT messages, identified by tag, onto field slots of a report record context and
 * copies their values across. Callers chain mapField, mapTag or mapAllFieldsWithSameIds to build
 * the mapping, then call copy for each message. Two structures are kept in step: tagToIndexMap,
 * from source tag to destination index, which copy iterates, and sourceTags, from destination
 * index back to source tag, which toString and getSourceFixTag read. Integer.MIN_VALUE marks an
 * unmapped slot.
 */
package com.zalrizo.eltrader.util;

import com.zalrizo.eltrader.message.IELTMessage;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordBuilder;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.value.Value;

import java.util.Arrays;

public final class ELTMessageToRecordFieldMapper {
	
	private final IFieldsMetaData fieldsMetaData;
	private final IRPTRecordContext destinationContext;
    private final IntToIntHashMap tagToIndexMap = new IntToIntHashMap();
    private final int[] sourceTags;

    public ELTMessageToRecordFieldMapper(final IFieldsMetaData fieldsMetaData, final IRPTRecordContext destinationContext) {
    	this.fieldsMetaData = fieldsMetaData;
    	this.destinationContext = destinationContext;
    	// One slot per destination field, numeric and string counted together, so a context with 3
    	// numeric and 2 string fields gets 5 slots.
    	this.sourceTags = new int[destinationContext.getNumericFieldCount() + destinationContext.getStringFieldCount()];
    	Arrays.fill(sourceTags, Integer.MIN_VALUE);
    }
    
    public ELTMessageToRecordFieldMapper mapField(Object sourceFieldId, Object destinationFieldId) {
    	// An unknown source id is skipped silently, and the mapper is still returned for chaining.
    	IFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaDataById(sourceFieldId);
    	if(fieldMetaData != null)
    		mapFieldMetaData(fieldMetaData, destinationFieldId);
		return this;
    }

    public ELTMessageToRecordFieldMapper mapTag(int sourceFixTag, Object destinationFieldId) {
    	IFieldMetaData fieldMetaData = fieldsMetaData.getFieldMetaDataByTag(sourceFixTag);
    	if(fieldMetaData != null)
    		mapFieldMetaData(fieldMetaData, destinationFieldId);
		return this;
    }
    
    private ELTMessageToRecordFieldMapper mapFieldMetaData(IFieldMetaData fieldMetaData, Object destinationFieldId) {
        // A negative index means the destination has no such field, and nothing is mapped or
        // logged.
        int index = getDestinationContext().getFieldIndex(destinationFieldId);
        if (index >= 0) {
        	int sourceType = fieldMetaData.getType();
			int destType = getDestinationContext().getFieldTypeAt(index);
			// A pair is mapped only when both types, or neither, can have a numeric
			// representation; any other pair is logged as an error and skipped.
			if (Value.canHaveNumericRepresentation(sourceType) == Value.canHaveNumericRepresentation(destType)) {
	            int sourceTag = fieldsMetaData.getFieldTagById(fieldMetaData.getIdentifier());
	            // Mapping the same tag again overwrites its index, but the old index keeps the tag
	            // in sourceTags.
	            // A slot remapped from another tag drops that tag's entry, unless it moved elsewhere.
	            if (sourceTags[index] != sourceTag && tagToIndexMap.get(sourceTags[index]) == index)
	                tagToIndexMap.remove(sourceTags[index]);
	            // Example: tag 44 is mapped to slot 2 and then tag 55 to slot 2; the check above
	            // drops 44's entry because it still points at 2, leaving 55 mapped to 2 in both
	            // structures.
	            tagToIndexMap.put(sourceTag, index);
	            sourceTags[index] = sourceTag;
	        } else {
				GlobalSystem.getLogFacility().error().write("Cannot map " + fieldMetaData.getIdentifier() + "(" + Value.convertTypeToString(sourceType) + ")" + " to " + destinationFieldId + "(" + Value.convertTypeToString(destType) + ")" + " because types are incompatible");
			}	        
        }
        return this;
    }

    
    /**
     * Tries to map each destination field from the source field with the same id; null ids, ids
     * without source metadata and incompatible types are skipped.
     */
    public ELTMessageToRecordFieldMapper mapAllFieldsWithSameIds() {
    	int count = getDestinationContext().getNumericFieldCount() + getDestinationContext().getStringFieldCount();
    	for(int i=0; i<count; i++) {
    		Object id = getDestinationContext().getFieldIdentifierAt(i);
    		if(id != null)
    			mapField(id, id);
    	}
    	return this;
    }
    
    public IRPTRecordContext getDestinationContext() {
        return this.destinationContext;
    }

    public int getSourceFixTag(int destinationIndex) {
    	if(destinationIndex>=0 && destinationIndex<sourceTags.length)
    		return this.sourceTags[destinationIndex];
        // An index out of range returns the same Integer.MIN_VALUE marker as an unmapped slot.
        return Integer.MIN_VALUE;
    }
    
    public int getDestinationIndex(int sourceFixTag) {
        return this.tagToIndexMap.get(sourceFixTag);
    }
    
    /**
     * getFirstEntry and getNextEntry take no cursor, so the walk position lives inside
     * tagToIndexMap; copy walks the same map this way.
     */
    public IntToIntHashMap.Entry getFirstEntry() {
        return (IntToIntHashMap.Entry) this.tagToIndexMap.getFirstEntry();
    }

    public IntToIntHashMap.Entry getNextEntry() {
        return (IntToIntHashMap.Entry) this.tagToIndexMap.getNextEntry();
    }
    
    public int getMappedFieldsCount() {
    	return this.tagToIndexMap.size();
    }

	public void copy(IELTMessage source, RPTRecordBuilder<?, ?> builder) {
		// The builder must hold the very same context object, compared by reference, because
		// destination indexes only have meaning within it.
		if (builder.getRecordContext() != getDestinationContext()) {
			throw new IllegalArgumentException("Incompatible record contexts.");
		}
        IntToIntHashMap.Entry entry = this.getFirstEntry();
        while (entry != null) {
            int sourceTag = entry.getKey();
            int destinationIndex = entry.getValue();
            // A field absent from the message leaves the builder's value untouched rather than
            // cleared.
            if (source.isFieldSet(sourceTag)) {
	            // The destination slot's kind picks the getter used on the source, matching the
	            // compatibility check made when the field was mapped.
	            boolean numeric = getDestinationContext().isFieldNumericAt(destinationIndex);
	            if (numeric) {
	            	double value = source.getNumericFieldValue(sourceTag);
	            	builder.setNumericFieldValueAt(value, destinationIndex);
	            } else {
	            	String value = source.getStringFieldValue(sourceTag);
	            	builder.setStringFieldValueAt(value, destinationIndex);
	            }
            }
            entry = this.getNextEntry();
        }
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(": Field Tag => record field map: ");
		sb.append("[");
		// The length before the first pair, so a separator goes only between pairs.
		int fieldsLength = sb.length();
		// Pairs appear in destination index order, each as sourceId{tag,
		// type}=destinationId{index, type}.
		for(int i=0; i<sourceTags.length; i++) {
			int destinationIndex = i;
			int sourceTag = sourceTags[i];
			if(sourceTag != Integer.MIN_VALUE) {
				Object sourceFieldName = fieldsMetaData.getFieldIdByTag(sourceTag);
				String destinationFieldName = getDestinationContext().getFieldIdentifierAt(i).toString();
				String sourceFieldType = Value.convertTypeToString(fieldsMetaData.getFieldMetaDataByTag(sourceTag).getType());
				String destinationFieldType = Value.convertTypeToString(getDestinationContext().getFieldTypeAt(i));
				if(sb.length() > fieldsLength)
					sb.append(", ");
				sb.append(sourceFieldName).append("{").append(sourceTag).append(", ").append(sourceFieldType).append("}").append("=");
				sb.append(destinationFieldName).append("{").append(destinationIndex).append(", ").append(destinationFieldType).append("}");
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
}
