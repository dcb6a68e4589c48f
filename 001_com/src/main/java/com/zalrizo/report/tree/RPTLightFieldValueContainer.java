/*
 * Presents a record view of a tree level whose values are read from a source container, while
 * numeric and string writes only flag the target field as changed in the level data and discard
 * the value. Construction marks all level fields changed, and getRecordContext returns the level
 * data, so field indexes passed to the setters follow the level data's layout. The two
 * updateFieldValues methods translate record or update fields to level field indexes and mark them
 * through those setters. Changing old values or the record context, and reading externally, throw
 * UnsupportedOperationException; writing externally writes the source.
 */
package com.zalrizo.report.tree;

import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTRecordDefaultMethodUtil;
import com.zalrizo.report.record.RPTRecordExternalizationHelper;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * RPTLightFieldValueContainer is a class wrapping an IRPTFieldValueContainer.
 * Values are always read from the source container; setting a value only
 * marks the corresponding field of the level data as changed.
 * 
 *  
 */
public class RPTLightFieldValueContainer implements IRPTFieldValueContainer {

    /**
     * Receives the change flags; its field layout defines the indexes used by the setters and
     * update methods.
     */
    private RPTTreeLevelData levelData;
    private IRPTFieldValueContainer source;
    private Object identifier;

    public RPTLightFieldValueContainer(RPTTreeLevelData levelData,
            IRPTFieldValueContainer source, Object identifier) {
        if (levelData == null) {
            throw new IllegalArgumentException("Level data cannot be null");
        }
        if (source == null) {
            throw new IllegalArgumentException("Source cannot be null");
        }
        if (identifier == null) {
            throw new IllegalArgumentException("Identifier cannot be null");
        }

        this.levelData = levelData;
        this.source = source;
        this.identifier = identifier;

        // update this level data as changed
        levelData.markAllFieldsChanged();
    }

    public Object getIdentifier() {
        return identifier;
    }

    public String getStringFieldValueAt(int fieldIndex) {
        return source.getStringFieldValueAt(fieldIndex);
    }

    public double getNumericFieldValueAt(int fieldIndex) {
        return source.getNumericFieldValueAt(fieldIndex);
    }

	public long getNanosSinceEpochAt(int fieldIndex) {
		return source.getNanosSinceEpochAt(fieldIndex);
	}
    
    public IRPTRecordContext getRecordContext() {
        return levelData;
    }

    /**
     * Returns this same instance rather than a copy, as it holds no values of its own.
     */
    public Object clone() {
        return this;
    }

    public boolean containsField(Object fieldId) {
        return source.containsField(fieldId);
    }

    public void setRecordContext(IRPTRecordContext recordContext) {
        throw new UnsupportedOperationException(
                "Cannot modify data in light field value container");
    }

    public void updateFieldValues(IRPTRecord record) {
        // for each field in level data - read the values from
        // the record (if exist) or set them to default values
        int fieldCount = levelData.getNumericFieldCount()
                + levelData.getStringFieldCount();

        // A null record changes nothing, not even the change flags.
        if (null == record) {
            return;
        }

        IRPTRecordContext recordContext = record.getRecordContext();
        for (int i = 0; i < fieldCount; i++) {
            // Fields are matched by identifier, since the record's layout can differ from the
            // level's.
            int idx = recordContext.getFieldIndex(levelData.getFieldIdentifierAt(i));
            // Integer.MIN_VALUE from the record context marks a field the record lacks; the
            // default assignment still marks it changed, so every level field ends up flagged. For
            // a level with 2 numeric and 1 string field, fieldCount is 3 and all three get
            // setFieldChangedAt.
            if (idx == Integer.MIN_VALUE) {
                // field not found - value is not assigned
                if (levelData.isFieldNumericAt(i)) {
                    setNumericFieldValueAt(Double.NaN, i);
                } else {
                    setStringFieldValueAt(null, i);
                }
                continue;
            }

            if (levelData.isFieldNumericAt(i)) {
                setNumericFieldValueAt(record.getNumericFieldValueAt(idx), i);
            } else {
                setStringFieldValueAt(record.getStringFieldValueAt(idx), i);
            }
        }
    }

    public boolean updateFieldValues(IRPTRecordUpdate recordUpdate) {
        boolean updated = false;

        int toUpdate = recordUpdate.getUpdatedNumericFieldCount()
                + recordUpdate.getUpdatedStringFieldCount();

        IRPTRecordContext context = recordUpdate.getRecordContext();
        // Each updated field is resolved to its identifier through the update's context, then to a
        // level index; for an update touching X and Y where only Y is on this level, only Y is
        // flagged and the result is true.
        for (int i = 0; i < toUpdate; i++) {
            Object fieldId = context.getFieldIdentifierAt(recordUpdate
                    .getUpdatedFieldIndexInRecord(i));

            int levelDataFieldIndex = levelData.getFieldIndex(fieldId);
            // A negative index means the field is not on this level, so it is skipped.
            if (levelDataFieldIndex >= 0) {
                updated = true;

                if (recordUpdate.isUpdatedFieldNumericAt(i)) {
                    setNumericFieldValueAt(recordUpdate.getUpdatedNumericFieldValueAt(i),
                            levelDataFieldIndex);
                } else {
                    setStringFieldValueAt(recordUpdate.getUpdatedStringFieldValueAt(i),
                            levelDataFieldIndex);
                }
            }
        }
        return updated;
    }

    /**
     * The value is ignored; only the change flag is set and the call always reports success.
     */
    public boolean setNumericFieldValueAt(double value, int fieldIndex) {
        levelData.setFieldChangedAt(fieldIndex);
        return true;
    }

	public boolean setNanosSinceEpochAt(long value, int fieldIndex) {
		// Delegates to the shared default implementation, passing this container as the target.
		return RPTRecordDefaultMethodUtil.setNanosSinceEpochAt(this, value, fieldIndex);
	}
	
    /**
     * As in the numeric setter, the value is discarded.
     */
    public boolean setStringFieldValueAt(String val, int fieldIndex) {
        levelData.setFieldChangedAt(fieldIndex);
        return true;
    }

    public double getOldNumericFieldValueAt(int fieldIndex) {
        return source.getOldNumericFieldValueAt(fieldIndex);
    }

    public void setOldNumericFieldValueAt(double value, int fieldIndex) {
        throw new UnsupportedOperationException(
                "Cannot modify data in light field value container");
    }

    public String getOldStringFieldValueAt(int fieldIndex) {
        return source.getOldStringFieldValueAt(fieldIndex);
    }

    public void setOldStringFieldValueAt(String value, int fieldIndex) {
        throw new UnsupportedOperationException(
                "Cannot modify data in light field value container");
    }

    public void writeExternal(ObjectOutput out, RPTRecordExternalizationHelper helper)
            throws IOException {
        // Serializes the source's data, since this wrapper holds none itself.
        source.writeExternal(out, helper);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // A null helper is passed through to the source.
        writeExternal(out, null);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Goes through the two-argument form, so it also throws.
        readExternal(in, new StringBuilder());
    }

    public void readExternal(ObjectInput in, StringBuilder identifierKey)
            throws IOException, ClassNotFoundException {
        // Not implemented: this class doesn't cache the data and always
        // takes it from the source value container.
        throw new UnsupportedOperationException("Cannot read externally yet");
    }
}
