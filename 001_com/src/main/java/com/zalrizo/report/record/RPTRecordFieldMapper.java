package com.zalrizo.report.record;

import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.value.Value;

import java.util.Arrays;
import java.util.Map;

/**
 * Convenience class used to build a field map between a source and a destination record (or record update).
 */
public final class RPTRecordFieldMapper implements Cloneable 
{
    /** Convenience constant used to denote a non-existent value in a field map */
    public static final int UNDEFINED_VALUE = Integer.MIN_VALUE;

    /**
     * Source context.
     */
    private final IRPTRecordContext sourceContext;

    /**
     * Destination context.
     */
    private final IRPTRecordContext destinationContext;

    /**
     * Mappings from source to destination fields.
     */
    private final IntToIntHashMap sourceToDestinationMap = new IntToIntHashMap();

    /**
     * Mappings from destination to source fields.
     */
    private final IntToIntHashMap destinationToSourceMap = new IntToIntHashMap();

    /**
     * Array mirrors of the hash maps for constant-time lookup by index; unmapped slots hold
     * UNDEFINED_VALUE.
     */
    private final int[] sourceToDestinationIndex;
    private final int[] destinationToSourceIndex;

    /**
     * Ctor.
     *
     * @param sourceContext
     * @param destinationContext
     */
    public RPTRecordFieldMapper(IRPTRecordContext sourceContext, IRPTRecordContext destinationContext) {
        this.sourceContext = sourceContext;
        this.destinationContext = destinationContext;

        sourceToDestinationIndex = new int[sourceContext.getNumericFieldCount() + sourceContext.getStringFieldCount()];
        Arrays.fill(sourceToDestinationIndex, RPTRecordFieldMapper.UNDEFINED_VALUE);
        // Both arrays start fully unmapped. UNDEFINED_VALUE is Integer.MIN_VALUE, which no valid
        // index can equal.
        destinationToSourceIndex = new int[destinationContext.getNumericFieldCount() + destinationContext.getStringFieldCount()];
        Arrays.fill(destinationToSourceIndex, RPTRecordFieldMapper.UNDEFINED_VALUE);
    }
    
    /**
     * Clone ctor.
     *
     * @param source
     */
    public RPTRecordFieldMapper(RPTRecordFieldMapper source) {
        this.sourceContext = source.sourceContext;
        this.destinationContext = source.destinationContext;
        // Maps and arrays are copied so the new mapper can be changed without touching the source;
        // the contexts are shared.
        this.sourceToDestinationMap.putAll(source.sourceToDestinationMap);
        this.destinationToSourceMap.putAll(source.destinationToSourceMap);

        this.sourceToDestinationIndex = source.sourceToDestinationIndex.clone();
        this.destinationToSourceIndex = source.destinationToSourceIndex.clone();
    }

    /**
     *
     * @return a thread-local copy of self.
     */
    public RPTRecordFieldMapper getThreadLocalCopy() {
        return threadLocalMapper.get();
    }

    private final ThreadLocal<RPTRecordFieldMapper> threadLocalMapper =
            new ThreadLocal<RPTRecordFieldMapper> () {
                protected RPTRecordFieldMapper initialValue() {
                    // Locks on the source mapper while copying, so one thread's copy does not
                    // overlap a mapField call that holds the same lock.
                    synchronized(RPTRecordFieldMapper.this) {
                        return new RPTRecordFieldMapper(RPTRecordFieldMapper.this);
                    }
                }
            };

    /**
     *
     * @return a clone of self.
     */
    public Object clone() throws CloneNotSupportedException {
        // Shallow: the clone shares the maps and index arrays with this mapper.
        return super.clone();
    }

    /**
     * Ctor.
     *
     * @param sourceContext
     * @param destinationContext
     * @param fieldMap
     */
    public RPTRecordFieldMapper(IRPTRecordContext sourceContext, IRPTRecordContext destinationContext, Map<Object, Object> fieldMap) {
        this(sourceContext, destinationContext);
        mapFields(fieldMap);
    }

    /**
     * Adds to a bi-directional map a mapping between a source field and a destination field where fields are 
     * specified by their identifiers. Fields of different kinds (numeric and string) are not mapped.
     *
     * @param sourceFieldId
     * @param destFieldId
     * @return self
     */
    public synchronized RPTRecordFieldMapper mapField(Object sourceFieldId, Object destFieldId) {
        final IRPTRecordContext srcContext = getSourceContext();
        final IRPTRecordContext dstContext = getDestinationContext();
        int srcIndex = srcContext.getFieldIndex(sourceFieldId);
        // Unknown ids get negative indices and are skipped silently.
        if (srcIndex >= 0) {
            int destIndex = dstContext.getFieldIndex(destFieldId);
            // A numeric field is never mapped to a string field or the reverse.
            if (destIndex >= 0 && srcContext.isFieldNumericAt(srcIndex) == dstContext.isFieldNumericAt(destIndex)) {
                // Mapping a source again to a different destination replaces its entry, but the
                // old destination's reverse entry stays, so the two directions can disagree.
                // A destination remapped from another source drops that source's entry, unless it
                // moved elsewhere.
                int oldSrcIndex = destinationToSourceIndex[destIndex];
                if (oldSrcIndex != UNDEFINED_VALUE && oldSrcIndex != srcIndex && sourceToDestinationIndex[oldSrcIndex] == destIndex) {
                    sourceToDestinationMap.remove(oldSrcIndex);
                    sourceToDestinationIndex[oldSrcIndex] = UNDEFINED_VALUE;
                }
                sourceToDestinationMap.put(srcIndex, destIndex);
                sourceToDestinationIndex[srcIndex] = destIndex;
                destinationToSourceMap.put(destIndex, srcIndex);
                destinationToSourceIndex[destIndex] = srcIndex;
            }
        }
        return this;
    }

    /**
     * Adds to a bi-directional map the mapping between source fields and destination fields with given fields ids.
     *
     * @param fieldMap
     * @return self
     */
    public RPTRecordFieldMapper mapFields(Map<Object, Object> fieldMap) {
        for (Map.Entry<Object, Object> mapEntry: fieldMap.entrySet()) {
            mapField(mapEntry.getKey(), mapEntry.getValue());
        }
        return this;
    }

    /**
     * Convenience method to create a field id to field id mapping for all fields in the source context which
     * have the same field ids as defined in the destination context.
     *
     * @return self
     */
    public RPTRecordFieldMapper mapAllFieldsWithSameIds() {
        final IRPTRecordContext srcContext = getSourceContext();
        int count = srcContext.getNumericFieldCount() + srcContext.getStringFieldCount();
        for (int i = 0; i < count; i++) {
            Object fieldId = srcContext.getFieldIdentifierAt(i);
            // Fields without an identifier are skipped; ids missing from the destination are
            // dropped by mapField.
            if (fieldId != null) {
                mapField(fieldId, fieldId);
            }
        }
        return this;
    }

    /**
     *
     * @return The source context associated with this map.
     */
    public IRPTRecordContext getSourceContext() {
        return sourceContext;
    }

    /**
     *
     * @return The destination context associated with this map.
     */
    public IRPTRecordContext getDestinationContext() {
        return destinationContext;
    }

    /**
     *
     * @param destIndex
     * @return source index for the given destination index, UNDEFINED_VALUE if it does not exist.
     */
    public int getSourceIndex(int destIndex) {
        // Out-of-range indices, including negatives, yield UNDEFINED_VALUE instead of throwing.
        return 0 <= destIndex && destIndex < destinationToSourceIndex.length ? destinationToSourceIndex[destIndex] : UNDEFINED_VALUE;
    }

    /**
     *
     * @param srcIndex
     * @return destination index for the given source index, UNDEFINED_VALUE if it does not exist.
     */
    public int getDestinationIndex(int srcIndex) {
        return 0 <= srcIndex && srcIndex < sourceToDestinationIndex.length ? sourceToDestinationIndex[srcIndex] : UNDEFINED_VALUE;
    }

    /**
     * getFirstEntry and getNextEntry share one iteration cursor in the map, so only one walk can
     * be in progress at a time.
     */
    public IntToIntHashMap.Entry getFirstEntry() {
        return (IntToIntHashMap.Entry) sourceToDestinationMap.getFirstEntry();
    }

    public IntToIntHashMap.Entry getNextEntry() {
        return (IntToIntHashMap.Entry) sourceToDestinationMap.getNextEntry();
    }

    /**
     *
     * @return the number of mapped field pairs (source to destination).
     */
    public int getMappedFieldsCount() {
        return sourceToDestinationMap.size();
    }

    /**
     * Convenience method to map fields that are the same in the source and destination schemas.
     * @param sdo
     * @return self
     */
    public RPTRecordFieldMapper mapFieldsWithSameIds(IFieldsMetaData sdo) {
        for (Object fieldSource : sdo.getAllFieldIds()) {
            mapField(fieldSource, fieldSource);
        }
        return this;
    }

    public String toString() {
        IRPTRecordContext srcContext = getSourceContext();
        IRPTRecordContext destContext = getDestinationContext();
        StringBuilder strBuf = new StringBuilder();
        strBuf.append("Source context: ").append(srcContext).append("; destination context: ").append(destContext).append(
                "; src=>dst map: [");
        int initLen = strBuf.length();
        for (IntToIntHashMap.Entry mapEntry = getFirstEntry(); mapEntry != null; mapEntry = getNextEntry()) {
            int srcIndex = mapEntry.getKey();
            int dstIndex = mapEntry.getValue();
            String srcFieldId = srcContext.getFieldIdentifierAt(srcIndex).toString();
            String dstFieldId = destContext.getFieldIdentifierAt(dstIndex).toString();
            String srcFieldType = Value.convertTypeToString(srcContext.getFieldTypeAt(srcIndex));
            String dstFieldType = Value.convertTypeToString(destContext.getFieldTypeAt(dstIndex));

            // Adds a separator before every entry except the first.
            if (strBuf.length() > initLen)
                strBuf.append(", ");

            strBuf.append(srcFieldId).append("{")
                    .append(srcIndex).append(", ").append(srcFieldType)
                    .append("}=")
                    .append(dstFieldId).append("{")
                    .append(dstIndex).append(", ").append(dstFieldType)
                    .append("}");
        }
        strBuf.append("]");
        return strBuf.toString();
    }
}
