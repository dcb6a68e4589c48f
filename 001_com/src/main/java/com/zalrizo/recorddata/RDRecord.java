/*
 * Stores a record's field values in two parallel arrays, 64-bit words for numeric fields and
 * strings for text fields, and addresses them through a context that maps field tags and field
 * indices to slots. A record needs a context from initialize or setContext before the tag-based
 * setters and getters act; without one, setters return quietly and getters return NaN, null or
 * Long.MIN_VALUE. Long.MIN_VALUE and null mark a slot as unset, while ValueBits.CLEAN and
 * "@clean@" are clear markers that copyFieldsFromRecord applies when merging. writeExternal and
 * readExternal exchange the name, the timestamps, the flags and the slots as index/value pairs,
 * each list ending in -1. With CHECK_LOCKS on, two volatile flags log any change made while a
 * write is in progress, and subclasses see each change through onFieldSet and isFieldChanged.
 */
package com.zalrizo.recorddata;

import com.zalrizo.jms.eventsrvc.ESProvider;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.RunningProfile;
import com.zalrizo.util.SBuffer;
import com.zalrizo.util.StringConvertUtilityFunctions;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.PackageFriend;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.ValueBits;
import com.zalrizo.util.xml.XMLData;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class RDRecord implements IRDRecord {
    /**
     * Boolean.getBoolean is true only when the system property reads "true", ignoring case; when
     * set, readExternal stamps deserializeTime_ with wall-clock milliseconds after each read.
     */
    public static final boolean SET_DESERIALIZE_TIME = Boolean.getBoolean("setRDRecordDeserializeTime");
    /**
     * Read once at class load from its system property, in the same way as SET_DESERIALIZE_TIME.
     */
    public static final boolean SET_READY_FOR_LISTENERS_TIME = Boolean.getBoolean("setRDRecordReadyForListenersTime");
    /**
     * A bit in flags. setForceFullRecordUpdate raises it, and it makes writeExternal write every
     * set slot even in updated-fields-only mode; writeExternal lowers it again only after a write
     * that completes.
     */
    public static short FLAG_FORCE_UPDATE_ALL_FIELDS = 1;
    /**
     * Precision that toString uses when the caller gives none, and that formatRecord falls back to
     * when it is given a negative precision.
     */
    public static int DEFAULT_FLOAT_PRECISION = 6;
    /**
     * String clear marker. copyFieldsFromRecord treats it as "clear this field", writeExternal
     * sends it in place of a null string when a context is attached, and clearMagicFlags turns it
     * back into null.
     */
    public static final String STRING_INSTRUCTION_TO_CLEAN_VALUE = "@clean@";
    /**
     * Double form of the clear instruction; clearFields accepts this value and stores
     * ValueBits.CLEAN in every numeric slot.
     */
    public static final double DOUBLE_INSTRUCTION_TO_CLEAN_VALUE = Double.NEGATIVE_INFINITY;
    /**
     * Tags whose string slots clearFields never overwrites; getNonClearedStringIndices turns them
     * into slot indices each time the context changes.
     */
    private static final int[] nonClearableTags = {
            1141,
            1025,
    };
    /**
     * One Calendar per thread for formatRecord; get() passes the cached instance through
     * Value.getPureCalendar on every call rather than returning it directly.
     */
    public static ThreadLocal<Calendar> calendars_ = new ThreadLocal<Calendar>() {
        @Override
        protected Calendar initialValue() {
            return Value.getPureCalendar();
        }

        @Override
        public Calendar get() {
            return Value.getPureCalendar(super.get());
        }
    };
    /**
     * Text forms ("NaN" and "-Infinity") that formatRecord prints for unset and clean numeric
     * slots.
     */
    private static final char[] nanChars = Double.toString(Double.NaN).toCharArray();
    private static final char[] negativeInfinityChars = Double.toString(Double.NEGATIVE_INFINITY).toCharArray();
    /**
     * When the property is absent the default comes from RunningProfile.isCodeChecked(); this
     * switch enables all the concurrent-write logging around writeExternal.
     */
    public static final boolean CHECK_LOCKS = Boolean.parseBoolean(System.getProperty("RDRecord.performConcurrencyChecks", String.valueOf(RunningProfile.isCodeChecked())));
    /**
     * Read from its own system property with the same default as CHECK_LOCKS.
     */
    public static final boolean CHECK_CHECKSUM = Boolean.parseBoolean(System.getProperty("RDRecord.checkChecksum", String.valueOf(RunningProfile.isCodeChecked())));
    /**
     * Used only when CHECK_LOCKS is on. writeExternal raises this flag for the length of a write;
     * a mutator that sees it raises wasUpdatedWhileWriteExternal_ and logs, and writeExternal
     * reports and resets both at its end. The flags are volatile so a writer thread sees changes
     * made by other threads.
     */
    protected transient volatile boolean writeExternalStarted_ = false;
    protected transient volatile boolean wasUpdatedWhileWriteExternal_ = false;
    protected String name_;
    protected String parentRecordName_;
    /**
     * Stays -1 until setContext runs; it is serialized as is and restored by readExternal.
     */
    protected int contextIndex_ = -1;
    /**
     * - NaN as {@link Double#NaN} means value is not set.<br>
     * - {@link Double#NEGATIVE_INFINITY} means clean this value.<br>
     */
    protected long[] longValues_;
    protected String[] stringValues_;
    /**
     * Copied by every copy method and serialized, but never checked against concurrent writes.
     */
    protected long timestamp_;
    protected long nanoTimestamp_;
    /**
     * Set only through setReadyForListenersTime and printed by formatRecord when positive;
     * writeExternal does not send it.
     */
    protected transient long readyForListenersTime_;
    protected transient long deserializeTime_;
    /**
     * writeExternal does not send the context, so a record filled by readExternal has arrays but
     * no context until setContext is called; until then every tag-based getter returns its
     * default.
     */
    private transient IRDRecordContext context;
    /**
     * When true, writeExternal sends only slots for which isFieldChanged answers true; in this
     * class isFieldChanged always answers true, so only a subclass override narrows the output.
     */
    private boolean writeUpdatedFieldsOnly;
    /**
     * Serialized as a short; the only bit read here is FLAG_FORCE_UPDATE_ALL_FIELDS.
     */
    private short flags;
    /**
     * Slot indices that clearFields leaves alone; recomputed in setContext and shared by reference
     * in copyRecordToDisruptor.
     */
    private int[] nonClearedStringIndices = EmptyArrays.INT_ARRAY;
    /**
     * Only read and written through its getter and setter; writeExternal does not send it.
     */
    private long socketWriteTimestamp;

    /**
     * Arrays are allocated only on the first call, sized from the context, and numeric slots are
     * filled with Long.MIN_VALUE so that each starts out unset. A later call with another context
     * keeps the existing arrays, so that context's slot indices have to fit them. Under
     * CHECK_LOCKS the call is logged as an update if it runs during writeExternal.
     */
    @Override
    public void initialize(int contextIndex, IRDRecordContext context) {
        if (RDRecord.CHECK_LOCKS) {
            if (this.writeExternalStarted_) {
                this.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
            }

        }

        setContext(contextIndex, context);
        if (this.stringValues_ == null) {
            stringValues_ = new String[this.context.getStringFieldCount()];
            longValues_ = new long[this.context.getNumericFieldCount()];
            Arrays.fill(longValues_, Long.MIN_VALUE);
        }
    }

    /**
     * The event wraps this record itself rather than a copy, so later field changes show through
     * the event.
     */
    public RDEvent getEvent(int sourceId) {
        return new RDEvent(sourceId, this);
    }

    /**
     * nonClearedStringIndices is recomputed because string slot positions depend on the context.
     */
    @Override
    public void setContext(int contextIndex, IRDRecordContext context) {
        this.contextIndex_ = contextIndex;
        this.context = context;
        this.nonClearedStringIndices = getNonClearedStringIndices();
    }

    @Override
    public void setCharFieldValue(int fieldTag, char fieldValue) {
        // The char is widened to its numeric code and stored through setNumericFieldValue, so it
        // is encoded the same way as any other numeric value.
        setNumericFieldValue(fieldTag, fieldValue);
    }

    @Override
    public void setIntFieldValue(int fieldTag, int fieldValue) {
        setNumericFieldValue(fieldTag, fieldValue);
    }

    @Override
    public void setLongFieldValue(int fieldTag, long fieldValue) {
        // The long passes through double, so values above 2^53 in magnitude are rounded; for
        // example 2^53+1 is stored as 2^53.
        setNumericFieldValue(fieldTag, fieldValue);
    }

    @Override
    public void setLongBitFieldValue(int fieldTag, long fieldValue) {
        // The bits are first read as a double, and setNumericFieldValue then encodes that double
        // again as bits, or as nanos for a nanos-typed field.
        setNumericFieldValue(fieldTag, Double.longBitsToDouble(fieldValue));
    }

    @Override
    public void setFloatFieldValue(int fieldTag, float fieldValue) {
        setNumericFieldValue(fieldTag, fieldValue);
    }

    @Override
    public void setDoubleFieldValue(int fieldTag, double fieldValue) {
        setNumericFieldValue(fieldTag, fieldValue);
    }

    /**
     * Stores raw nanos with no double conversion. An unknown tag is ignored, a field that is not
     * nanos-typed throws, and an unchanged value triggers no write and no onFieldSet.
     */
    @Override
    public void setNanosSinceEpoch(int tag, long fieldValue) {
        if (isContextSet()) {
            int valueIndex = context.getNumericFieldValueIndex(tag);
            if (valueIndex < 0) return;
            int type = context.getFieldType(tag);
            if (!Value.isNanosRepresentation(type)) {
                throw new IllegalArgumentException("tag=" + tag + ", name=" + context.getFieldName(tag) + ", type=" + Value.convertTypeToString(type) + '(' + type + ')');
            }
            if (applyNumericValue(valueIndex, fieldValue)) {
                if (RDRecord.CHECK_LOCKS) {
                    if (this.writeExternalStarted_) {
                        this.wasUpdatedWhileWriteExternal_ = true;
                        GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
                    }
                }
                longValues_[valueIndex] = fieldValue;
                onFieldSet(valueIndex, true);
            }
        }
    }

    @Override
    public void setStringFieldValue(int fieldTag, String fieldValue) {
        if (isContextSet()) {
            int valueIndex = context.getStringFieldValueIndex(fieldTag);
            if (valueIndex < 0) return;
            // An equal value, including null over null, leaves the slot alone and fires no
            // onFieldSet; a null value makes the field unset.
            if (!UtilityFunctions.eq(fieldValue, stringValues_[valueIndex])) {
                if (RDRecord.CHECK_LOCKS) {
                    if (this.writeExternalStarted_) {
                        this.wasUpdatedWhileWriteExternal_ = true;
                        GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
                    }
                }
                stringValues_[valueIndex] = fieldValue;
                onFieldSet(valueIndex, false);
            }
        }
    }

    /**
     * Unlike the tag form, this method needs a context already set and has no equality check, so
     * onFieldSet fires even when the value is the same.
     */
    @Override
    public void setStringFieldValueAt(int fieldIndex, String fieldValue) {
        if (RDRecord.CHECK_LOCKS) {
            if (this.writeExternalStarted_) {
                this.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
            }
        }
        int valueIndex = context.getStringFieldValueIndexAt(fieldIndex);
        stringValues_[valueIndex] = fieldValue;
        onFieldSet(valueIndex, false);
    }

    @Override
    public void setNumericFieldValueAt(int fieldIndex, double fieldValue) {
        if (RDRecord.CHECK_LOCKS) {
            if (this.writeExternalStarted_) {
                this.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
            }
        }

        int valueIndex = context.getNumericFieldValueIndexAt(fieldIndex);
        // Encodes by field type, nanos or double bits, like setNumericFieldValue, but writes and
        // fires onFieldSet without comparing to the old slot value.
        long longValue = Value.isNanosRepresentation(context.getFieldTypeAt(fieldIndex)) ? ValueBits.doubleToNanos(fieldValue) : ValueBits.doubleToLongBits(fieldValue);
        longValues_[valueIndex] = longValue;
        onFieldSet(valueIndex, true);
    }

    @Override
    public void setNanosSinceEpochAt(int fieldIndex, long fieldValue) {
        if (RDRecord.CHECK_LOCKS) {
            if (this.writeExternalStarted_) {
                this.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
            }
        }

        // The type check runs after the lock check, and a failing type throws before the slot is
        // written.
        int valueIndex = context.getNumericFieldValueIndexAt(fieldIndex);
        int type = context.getFieldTypeAt(fieldIndex);
        if (!Value.isNanosRepresentation(type)) {
            throw new IllegalArgumentException("index=" + fieldIndex + ", name=" + context.getFieldIdentifierAt(fieldIndex) + ", type=" + Value.convertTypeToString(type) + '(' + type + ')');
        }
        longValues_[valueIndex] = fieldValue;
        onFieldSet(valueIndex, true);
    }

    @Override
    public void setXMLDataFieldValue(int fieldTag, XMLData fieldValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setObjectFieldValue(int fieldTag, Object fieldValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setTimestamp(long timestamp) {
        timestamp_ = timestamp;
    }

    public void setNanoTime(long nanoTime) {
        nanoTimestamp_ = nanoTime;
    }

    @Override
    public IRPTRecordContext getRecordContext() {
        return context;
    }

    @Override
    public int[] getTags() {
        // Returns the context's own array; formatRecord compares by identity against it to decide
        // whether to dump the raw arrays.
        return context.getFieldTags();
    }

    @Override
    public IIntIterator getTagIterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFieldValueSet(int fieldTag) {
        if (isContextSet()) {
            // A slot holding ValueBits.CLEAN or "@clean@" counts as set here; only Long.MIN_VALUE
            // and null count as unset.
            int fieldIndex = context.getFieldIndex(fieldTag);
            if (context.isFieldNumericAt(fieldIndex)) {
                long fieldValue = longValues_[context.getNumericFieldValueIndexAt(fieldIndex)];
                return (fieldValue != Long.MIN_VALUE);
            } else {
                return stringValues_[context.getStringFieldValueIndexAt(fieldIndex)] != null;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean isFieldInContext(int fieldTag) {
        return isContextSet() && getContext().getFieldIndex(fieldTag) >= 0;
    }

    @Override
    public char getCharFieldValue(int fieldTag) {
        return (char) getNumericFieldValue(fieldTag);
    }

    @Override
    public int getIntFieldValue(int fieldTag) {
        // getNumericFieldValue returns NaN for an unknown tag or a missing context, and NaN cast
        // to int is 0, so those cases read as 0 here and in the long and char getters.
        return (int) getNumericFieldValue(fieldTag);
    }

    @Override
    public long getLongFieldValue(int fieldTag) {
        return (long) getNumericFieldValue(fieldTag);
    }

    @Override
    public long getLongBitFieldValue(int fieldTag) {
        // Double.doubleToLongBits folds every NaN into one canonical bit pattern, so the bits
        // given to setLongBitFieldValue may not come back unchanged for NaN values.
        return Double.doubleToLongBits(getNumericFieldValue(fieldTag));
    }

    @Override
    public float getFloatFieldValue(int fieldTag) {
        return (float) getNumericFieldValue(fieldTag);
    }

    @Override
    public double getDoubleFieldValue(int fieldTag) {
        return getNumericFieldValue(fieldTag);
    }

    /**
     * Unlike setNanosSinceEpoch, an unknown tag throws here; an unset field returns Long.MIN_VALUE
     * because the raw slot is returned as is.
     */
    @Override
    public long getNanosSinceEpoch(int tag) {
        if (isContextSet()) {
            int valueIndex = context.getNumericFieldValueIndex(tag);
            if (valueIndex < 0) {
                throw new IllegalArgumentException("Field with tag=" + tag + " cannot be found in record=" + this);
            }
            int type = context.getFieldType(tag);
            if (!Value.isNanosRepresentation(type)) {
                throw new IllegalArgumentException("tag=" + tag + ", name=" + context.getFieldName(tag) + ", type=" + Value.convertTypeToString(type) + '(' + type + ')');
            }
            return longValues_[valueIndex];
        } else {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public String getStringFieldValue(int fieldTag) {
        if (isContextSet()) {
            int valueIndex = context.getStringFieldValueIndex(fieldTag);
            if (valueIndex < 0) return null;
            return stringValues_[valueIndex];
        } else {
            return null;
        }
    }

    @Override
    public XMLData getXMLDataFieldValue(int fieldTag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getObjectFieldValue(int fieldTag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getStringFieldValueAt(int fieldIndex) {
        if (isContextSet()) {
            return stringValues_[context.getStringFieldValueIndexAt(fieldIndex)];
        } else {
            return null;
        }
    }

    @Override
    public double getNumericFieldValueAt(int fieldIndex) {
        // The slot is decoded by field type, nanos or double bits, the reverse of
        // setNumericFieldValueAt.
        if (isContextSet()) {
            long longValue = longValues_[context.getNumericFieldValueIndexAt(fieldIndex)];
            return Value.isNanosRepresentation(context.getFieldTypeAt(fieldIndex)) ? ValueBits.nanosToDouble(longValue) : ValueBits.longBitsToDouble(longValue);
        } else {
            return Double.NaN;
        }
    }

    public long getNanotimestamp() {
        return nanoTimestamp_;
    }

    public long getReadyForListenersTimestamp() {
        return readyForListenersTime_;
    }

    public long getDeserializeTime() {
        return deserializeTime_;
    }

    /**
     * @return field value in nanos, or {@link Long#MIN_VALUE} if value is not set for this field
     */
    @Override
    public long getNanosSinceEpochAt(int fieldIndex) {
        // The type check runs only when a context is set; with no context the call returns
        // Long.MIN_VALUE for any index.
        if (isContextSet()) {
            int type = context.getFieldTypeAt(fieldIndex);
            if (!Value.isNanosRepresentation(type)) {
                throw new IllegalArgumentException("index=" + fieldIndex + ", name=" + context.getFieldIdentifierAt(fieldIndex) + ", type=" + Value.convertTypeToString(type) + '(' + type + ')');
            }
            return longValues_[context.getNumericFieldValueIndexAt(fieldIndex)];
        } else {
            return Long.MIN_VALUE;
        }
    }

    @Override
    public long getTimestamp() {
        return timestamp_;
    }

    public long getNanoTime() {
        return nanoTimestamp_;
    }

    /**
     * Both arrays are cloned so that writes to the copy do not reach this record; string objects
     * and the context are shared. The write-tracking flags are reset so a clone taken during
     * writeExternal does not carry them over. CloneNotSupportedException becomes InternalError.
     */
    @Override
    public Object clone() {
        RDRecord result;
        try {
            result = (RDRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }
        if (stringValues_ != null)
            result.stringValues_ = stringValues_.clone();
        if (longValues_ != null)
            result.longValues_ = longValues_.clone();
        result.wasUpdatedWhileWriteExternal_ = false;
        result.writeExternalStarted_ = false;
        return result;
    }

    @Override
    public void copyFieldsFromRecord(IRDRecord record) {
        // Delegates with no tag collection and with clear markers applied.
        this.copyFieldsFromRecord(record, false, false);
    }

    @Override
    public IntArrayList copyFieldsFromRecord(IRDRecord record, boolean collectTags, boolean copyAll) {
        // Merges a source with the same slot layout into this record. Slots left unset in the
        // source leave the target as it is. A clear marker, unless copyAll is set, unsets the
        // target slot and also resets the source slot, so the source is changed too. For example,
        // target 5 with source CLEAN gives target unset, source unset and the tag listed. With
        // copyAll the markers are copied literally.
        RDRecord impl = (RDRecord) record;

        if (RDRecord.CHECK_LOCKS) {
            if (this.writeExternalStarted_) {
                this.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
            }

            if (impl.writeExternalStarted_) {
                impl.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updating record " + impl.getName() + " is written to socket."));
            }
        }

        // The shared empty list is returned when tags are not collected; each add is guarded by
        // collectTags, so it is never written to.
        IntArrayList changedFieldTags = collectTags ? new IntArrayList(20) : IntArrayList.EMPTY_LIST;

        // Loops run from the highest slot down, so collected tags come in reverse slot order,
        // numeric tags first and then string tags.
        for (int i = longValues_.length - 1; i >= 0; i--) {
            long value = impl.longValues_[i];
            if (copyAll || value != ValueBits.CLEAN) {
                if (value != Long.MIN_VALUE && longValues_[i] != value) {
                    longValues_[i] = value;
                    onFieldSet(i, true);
                    if (collectTags) {
                        changedFieldTags.add(context.getNumericFieldTag(i));
                    }
                }
            } else {
                if (longValues_[i] != Long.MIN_VALUE) {
                    longValues_[i] = Long.MIN_VALUE;
                    onFieldSet(i, true);
                    if (collectTags) {
                        changedFieldTags.add(context.getNumericFieldTag(i));
                    }
                }
                impl.longValues_[i] = Long.MIN_VALUE;
            }
        }
        for (int i = stringValues_.length - 1; i >= 0; i--) {
            String value = impl.stringValues_[i];
            if (copyAll || !UtilityFunctions.eq(value, STRING_INSTRUCTION_TO_CLEAN_VALUE)) {
                if (value != null && (!UtilityFunctions.eq(value, stringValues_[i]))) {
                    stringValues_[i] = value;
                    onFieldSet(i, false);
                    if (collectTags) {
                        changedFieldTags.add(context.getStringFieldTag(i));
                    }
                }
            } else {
                if (stringValues_[i] != null) {
                    stringValues_[i] = null;
                    onFieldSet(i, false);
                    if (collectTags) {
                        changedFieldTags.add(context.getStringFieldTag(i));
                    }
                }
                impl.stringValues_[i] = null;
            }
        }


        // The timestamp is copied even when no field changed.
        setTimestamp(record.getTimestamp());
        return changedFieldTags;
    }

    public void copyFieldsFromRecordStraight(IRDRecord record) {
        RDRecord impl = (RDRecord) record;
        // this method sets all fields of source to target

        for (int i = longValues_.length - 1; i >= 0; i--) {
            // Unset and clear markers are copied as they are; the source is not changed, no lock
            // check runs and no tags are collected.
            long value = impl.longValues_[i];
            if (longValues_[i] != value) {
                longValues_[i] = value;
                onFieldSet(i, true);
            }
        }
        for (int i = stringValues_.length - 1; i >= 0; i--) {
            String value = impl.stringValues_[i];
            if (!UtilityFunctions.eq(value, stringValues_[i])) {
                stringValues_[i] = value;
                onFieldSet(i, false);
            }
        }
        setTimestamp(record.getTimestamp());
    }

    /**
     * Turns clear markers into unset values in place without calling onFieldSet, so subclasses
     * tracking changes do not see it.
     */
    public void clearMagicFlags() {
        if (RDRecord.CHECK_LOCKS) {
            if (this.writeExternalStarted_) {
                this.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
            }
        }
        for (int i = 0; i < longValues_.length; i++) {
            if (longValues_[i] == ValueBits.CLEAN)
                longValues_[i] = Long.MIN_VALUE;
        }

        for (int i = 0; i < stringValues_.length; i++) {
            if (UtilityFunctions.eq(stringValues_[i], STRING_INSTRUCTION_TO_CLEAN_VALUE))
                stringValues_[i] = null;
        }
    }

    @Override
    public void copyFieldFromRecord(int tag, IRDRecord record) {
        RDRecord impl = (RDRecord) record;

        if (RDRecord.CHECK_LOCKS) {
            if (this.writeExternalStarted_) {
                this.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
            }

            if (impl.writeExternalStarted_) {
                impl.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updating record " + impl.getName() + " is written to socket."));
            }
        }
        // Copies one slot without comparing or interpreting markers and always fires onFieldSet;
        // both records have to share the same slot layout.
        int fieldIndex = context.getFieldIndex(tag);
        if (context.isFieldNumericAt(fieldIndex)) {
            int valueIndex = context.getNumericFieldValueIndexAt(fieldIndex);
            longValues_[valueIndex] = impl.longValues_[valueIndex];
            onFieldSet(valueIndex, true);
        } else {
            int valueIndex = context.getStringFieldValueIndexAt(fieldIndex);
            stringValues_[valueIndex] = impl.stringValues_[valueIndex];
            onFieldSet(valueIndex, false);
        }

    }

    protected void setWriteUpdatedFieldsOnly(boolean writeUpdatedFieldsOnly) {
        this.writeUpdatedFieldsOnly = writeUpdatedFieldsOnly;
    }

    protected void setForceFullRecordUpdate() {
        flags |= FLAG_FORCE_UPDATE_ALL_FIELDS;
    }

    protected final boolean getForceFullRecordUpdate() {
        return (flags & FLAG_FORCE_UPDATE_ALL_FIELDS) != 0;
    }

    protected final boolean isWriteUpdatedFieldsOnly() {
        return writeUpdatedFieldsOnly;
    }

    /**
     * Hook used by writeExternal in updated-fields-only mode; this class reports every slot as
     * changed.
     */
    protected boolean isFieldChanged(int fieldIndex, boolean isNumeric) {
        return true;
    }

    @Override
    public boolean isFieldUpdated(int fieldTag) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMaintainUpdateFlags() {
        // This class keeps no per-field update flags, which matches isFieldUpdated being
        // unsupported.
        return false;
    }

    @Override
    public void writeExternal(ObjectOutput outputStream) throws IOException {
        if (RDRecord.CHECK_LOCKS) {
            if (this.writeExternalStarted_) {
                GlobalSystem.getLogFacility().error().write(new Exception(getName() + ": Already writing in writeExternal()"));
            }
            this.writeExternalStarted_ = true;
        }
        UtilityFunctions.writeString(outputStream, name_);
        UtilityFunctions.writeString(outputStream, parentRecordName_);
        outputStream.writeInt(contextIndex_);
        outputStream.writeLong(timestamp_);
        outputStream.writeLong(nanoTimestamp_);
        outputStream.writeShort(flags);

        int nofValues = 0, maxIndex = -1;
        if (CHECK_LOCKS && longValues_ == null) {
            GlobalSystem.getLogFacility().error().write(new Exception(getName() + ": Externalizing null numericValues_"));
        }
        int numericValuesLength = longValues_.length;
        outputStream.writeInt(numericValuesLength);
        boolean forceFullRecordUpdate = getForceFullRecordUpdate();
        // Unset numeric slots are skipped even on a forced full update; a CLEAN slot is not
        // Long.MIN_VALUE, so it is sent and reaches the reader as a clear marker.
        for (int i = 0; i != longValues_.length; ++i) {
            // push data only if its updated
            if (longValues_[i] != Long.MIN_VALUE) {
                if (!isWriteUpdatedFieldsOnly() || isFieldChanged(i, true) || forceFullRecordUpdate) {
                    outputStream.writeInt(i);
                    outputStream.writeLong(longValues_[i]);
                    if (RDRecord.CHECK_LOCKS) {
                        ++nofValues;
                        if (maxIndex < i) maxIndex = i;
                    }
                }
            }
        }
        outputStream.writeInt(-1);
        // The count and maximum index are tracked only under CHECK_LOCKS, so this check costs
        // nothing when it is off.
        if (RDRecord.CHECK_LOCKS) {
            if (numericValuesLength < nofValues || numericValuesLength <= maxIndex) {
                GlobalSystem.getLogFacility().error().write(new Exception(getName() + ": Externalized " + nofValues + " numeric values with max index " + maxIndex + ", but total count is " + numericValuesLength));
            }
        }

        outputStream.writeInt(stringValues_.length);
        // Every string slot is sent, null ones included, unlike the numeric loop. A null becomes
        // "@clean@" whenever a context is attached, so a receiver merging with
        // copyFieldsFromRecord clears that field.
        for (int i = 0; i != stringValues_.length; ++i) {
            // Writing (@clean@) special value if :
            // 1. String value has been set to null
            // 2. The context is attached to this record
            if (!isWriteUpdatedFieldsOnly() || isFieldChanged(i, false) || forceFullRecordUpdate) {
                outputStream.writeInt(i);
                UtilityFunctions.writeString(outputStream, ((getContext() != null) && (stringValues_[i] == null)) ? RDRecord.STRING_INSTRUCTION_TO_CLEAN_VALUE : stringValues_[i]);
            }
        }
        outputStream.writeInt(-1);

        if (RDRecord.CHECK_LOCKS) {
            this.writeExternalStarted_ = false;
            if (wasUpdatedWhileWriteExternal_) {
                wasUpdatedWhileWriteExternal_ = false;
                GlobalSystem.getLogFacility().error().write(new Exception(getName() + ": Record was modified during writeExternal()"));
            }
        }
        // The force bit is cleared only after a write that completes; if the stream throws
        // earlier, the next write is still full.
        flags &= ~FLAG_FORCE_UPDATE_ALL_FIELDS;
    }

    @Override
    public void readExternal(ObjectInput inputStream) throws IOException, ClassNotFoundException {
        // A fresh 1024-character buffer is used for string decoding; callers that read many
        // records can pass their own to the two-argument form.
        readExternal(inputStream, new StringBuilder(1024));
    }

    @Override
    public void readExternal(ObjectInput inputStream, StringBuilder sb) throws IOException, ClassNotFoundException {
        // Both arrays are replaced, so slots missing from the stream become Long.MIN_VALUE or
        // null. The context is left as it was, and "@clean@" strings come back as literal markers.
        // Array lengths and slot indices are checked, so a corrupt stream throws
        // StreamCorruptedException instead of a negative-size or out-of-bounds error.
        name_ = UtilityFunctions.readString(inputStream, sb);
        parentRecordName_ = UtilityFunctions.readString(inputStream, sb);
        contextIndex_ = inputStream.readInt();
        timestamp_ = inputStream.readLong();
        nanoTimestamp_ = inputStream.readLong();
        flags = inputStream.readShort();

        int len = checkLength(inputStream.readInt());
        longValues_ = new long[len];
        Arrays.fill(longValues_, Long.MIN_VALUE);

        int tag = inputStream.readInt();
        while (tag != -1) {
            longValues_[checkIndex(tag, len)] = inputStream.readLong();
            tag = inputStream.readInt();
        }

        len = checkLength(inputStream.readInt());
        stringValues_ = new String[len];

        tag = inputStream.readInt();
        while (tag != -1) {
            stringValues_[checkIndex(tag, len)] = UtilityFunctions.readString(inputStream, sb);
            tag = inputStream.readInt();
        }
        if (SET_DESERIALIZE_TIME) deserializeTime_ = System.currentTimeMillis();
    }

    private static int checkLength(int length) throws IOException {
        if (length < 0) {
            throw new StreamCorruptedException("Invalid value array length: " + length);
        }
        return length;
    }

    private static int checkIndex(int index, int length) throws IOException {
        if (index < 0 || index >= length) {
            throw new StreamCorruptedException("Invalid value index: " + index + ", length: " + length);
        }
        return index;
    }

    @Override
    public String toString(int detailLevel) {
        // Without a context, formatRecord gets null tags and prints only the header fields.
        return formatRecord(detailLevel, isContextSet() ? getTags() : null, DEFAULT_FLOAT_PRECISION);
    }

    @SuppressWarnings({"HardCodedStringLiteral"})
    @Override
    public String toString() {
        // Level 2 is the only level that prints field values.
        return toString(2);
    }

    @Override
    public String toString(int[] tagsToPrint) {
        return toString(tagsToPrint, DEFAULT_FLOAT_PRECISION);
    }

    @Override
    public String toString(int[] tagsToPrint, int precision) {
        return formatRecord(2, tagsToPrint, precision);
    }

    private String formatRecord(int detailLevel, int[] tagsToPrint, int precision) {
        // Always prints name, timestamp and parent name. nanoTime is added at level 1 or above
        // when positive, and the two transient times when positive. The field section runs only
        // when detailLevel is 2, since the compound condition holds for no other value.
        Calendar calendar = calendars_.get();
        DateFormat format = new SimpleDateFormat("yyyyMMdd'-'HH:mm:ss.SSS");
        SBuffer sb = new SBuffer();
        sb.append(UtilityFunctions.getObjectClassName(this));
        sb.append("[");
        // first three tags is name, timestamp_, parentRecordName_ - so we write them
        sb.append("name: ");
        sb.append(getName());
        sb.append(", timestamp_: ");
        sb.append(Value.convertNumericValueToString(getTimestamp(), 19, calendar, true, false));
        if (getNanoTime() > 0 && detailLevel >= 1) {
            sb.append(", nanoTime_: ");
            sb.append(String.valueOf(getNanoTime()));
        }
        if (deserializeTime_ > 0) {
            sb.append(", deserializeTime: ");
            sb.append(format.format(new Date(deserializeTime_)));
        }
        if (readyForListenersTime_ > 0) {
            sb.append(", readyForListeners: ");
            sb.append(format.format(new Date(readyForListenersTime_)));
        }
        sb.append(", parentRecordName_: ");
        sb.append(getParentRecordName());

        if ((detailLevel == 1 || detailLevel == 2) && detailLevel == 2) {
            if (isContextSet()) {
                if (tagsToPrint != null) {
                    sb.append(", fields: |");
                    boolean isNumeric;
                    if (precision < 0) precision = DEFAULT_FLOAT_PRECISION;
                    for (int i = 0; i < tagsToPrint.length; i++) {
                        int tag = tagsToPrint[i];
                        // A tag is skipped only when the context lookup returns Integer.MIN_VALUE.
                        if (context.getFieldIndex(tag) != Integer.MIN_VALUE) {
                            StringConvertUtilityFunctions.appendInt(sb, tag, 0, 0, false, false);
                            String fieldIdentifier = context.getFieldName(tag);
                            sb.append(":");
                            sb.append(fieldIdentifier);
                            sb.append(" = ");

                            int index = context.getFieldIndex(tag);
                            isNumeric = context.isFieldNumericAt(index);
                            if (isNumeric) {
                                int type = context.getFieldType(tag);
                                long longValue = longValues_[context.getNumericFieldValueIndexAt(index)];
                                // Unset prints "NaN" and clean prints "-Infinity". Char fields
                                // cast the raw slot, long fields decode the double bits and then
                                // truncate, nanos types use the nanos formatter with 9 digits, and
                                // other types are decoded from double bits.
                                if (longValue == Long.MIN_VALUE) {
                                    sb.append(RDRecord.nanChars);
                                } else if (longValue == ValueBits.CLEAN) {
                                    sb.append(RDRecord.negativeInfinityChars);
                                } else if (type == Value.typeChar) {
                                    if (Double.isNaN(longValue)) {
                                        sb.append(String.valueOf((Object) null));
                                    } else {
                                        sb.append(String.valueOf(((char) longValue)));
                                    }
                                } else if (type == Value.typeLong) {
                                    sb.append(String.valueOf((long) ValueBits.longBitsToDouble(longValue)));
                                } else if (Value.isNanosRepresentation(type)) {
                                    sb.append(PackageFriend.Value_convertNanosToString(longValue, type, calendar, 9, false));
                                } else {
                                    sb.append(Value.convertNumericValueToString(ValueBits.longBitsToDouble(longValue), type, calendar, true, false));
                                }
                            } else {
                                sb.append(stringValues_[context.getStringFieldValueIndexAt(index)]);
                            }
                            sb.append("|");
                        }
                    }
                    // The identity check is true when the caller passed the context's own tag
                    // array, as toString() and toString(int) do; only then are the raw arrays
                    // dumped as stored longs, not as decoded doubles.
                    if (getTags() == tagsToPrint) {
                        sb.append(", string value array: |");
                        for (int i = 0; i < stringValues_.length; i++) {
                            StringConvertUtilityFunctions.appendInt(sb, i, 0, 0, false, false);
                            sb.append(" = ");
                            sb.append(stringValues_[i]);
                            sb.append("|");
                        }
                        sb.append(", numeric value array: |");
                        for (int i = 0; i < longValues_.length; i++) {
                            StringConvertUtilityFunctions.appendInt(sb, i, 0, 0, false, false);
                            sb.append(" = ");
                            long longValue = longValues_[i];
                            if (longValue == Long.MIN_VALUE) {
                                sb.append(RDRecord.nanChars);
                            } else if (longValue == ValueBits.CLEAN) {
                                sb.append(RDRecord.negativeInfinityChars);
                            } else {
                                StringConvertUtilityFunctions.appendLong(sb, longValue, 0, 0, false, false);
                            }
                            sb.append("|");
                        }
                    }
                }
            } else {
                sb.append("Context is not set");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Called after every slot change with the value index (not the field index) and whether the
     * slot is numeric; this class does nothing here, and subclasses override it to track changes.
     */
    protected void onFieldSet(int valueIndex, boolean numeric) {
    }

    /**
     * method which calls {@link #applyNumericValue(int, long)}
     *
     * @param fieldTag and
     * @param value
     */
    protected void setNumericFieldValue(int fieldTag, double value) {
        // An unknown tag is ignored. The double is encoded as nanos or as bits according to the
        // field type, and applyNumericValue then compares the encoded long, not the double, before
        // the write and onFieldSet.
        if (isContextSet()) {
            int valueIndex = context.getNumericFieldValueIndex(fieldTag);
            if (valueIndex < 0) return;
            long longValue = Value.isNanosRepresentation(context.getFieldType(fieldTag)) ? ValueBits.doubleToNanos(value) : ValueBits.doubleToLongBits(value);
            if (applyNumericValue(valueIndex, longValue)) {
                if (RDRecord.CHECK_LOCKS) {
                    if (this.writeExternalStarted_) {
                        this.wasUpdatedWhileWriteExternal_ = true;
                        GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
                    }
                }
                longValues_[valueIndex] = longValue;
                onFieldSet(valueIndex, true);
            }
        }
    }

    /**
     * Override point that vetoes a write; this class accepts only values that differ from the
     * current slot.
     */
    protected boolean applyNumericValue(int valueIndex, long fieldValue) {
        return fieldValue != longValues_[valueIndex];
    }

    protected double getNumericFieldValue(int fieldTag) {
        if (isContextSet()) {
            int valueIndex = context.getNumericFieldValueIndex(fieldTag);
            if (valueIndex < 0) return Double.NaN;
            long longValue = longValues_[valueIndex];
            // Decoded by field type; a missing context or unknown tag gives NaN instead of
            // throwing.
            return Value.isNanosRepresentation(context.getFieldType(fieldTag)) ? ValueBits.nanosToDouble(longValue) : ValueBits.longBitsToDouble(longValue);
        } else {
            return Double.NaN;
        }
    }

    @Override
    public int getContextIndex() {
        return contextIndex_;
    }

    @Override
    public IRDRecordContext getContext() {
        return context;
    }

    /**
     * -2 means "not fetched yet". The field is static, so one id is cached for every instance of
     * RDRecord and of its subclasses.
     */
    private static final AtomicInteger implIdCache = new AtomicInteger(-2);

    @Override
    public int getImplId() {
        // If two threads race, both may ask ESProvider, but compareAndSet keeps the first stored
        // id and the loser returns that one.
        final int cachedId = implIdCache.get();
        if (-2 != cachedId)
            return cachedId;

        int registryId = ESProvider.getObjectImplId(this);
        return implIdCache.compareAndSet(-2, registryId) ? registryId : implIdCache.get();
    }


    @Override
    public Object getIdentifier() {
        // The name is the record's identity, matching equals and hashCode.
        return name_;
    }

    @Override
    public void setName(String name) {
        name_ = name;
    }

    @Override
    public String getName() {
        return name_;
    }

    @Override
    public String getParentRecordName() {
        return parentRecordName_;
    }

    @Override
    public void setParentRecordName(String parentRecordName) {
        parentRecordName_ = parentRecordName;
    }

    @Override
    public int hashCode() {
        // Needs a non-null name; equality and hashing use the name only, so any IRDRecord with the
        // same name is equal whatever its field values.
        return getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof IRDRecord))
            return false;

        IRDRecord other = (IRDRecord) obj;

        return getName().equals(other.getName());
    }

    @Override
    public boolean isContextSet() {
        return context != null;
    }

    protected int[] getNonClearedStringIndices() {
        // One entry per protected tag; a tag missing from the context gives a negative index,
        // which never matches a slot in clearFields.
        if (!isContextSet()) return EmptyArrays.INT_ARRAY;
        int[] indices = new int[nonClearableTags.length];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = getContext().getStringFieldValueIndex(nonClearableTags[i]);
        }
        return indices;
    }

    @Override
    public void clearFields(double numericValue, String stringValue) {
        long longValue;

        if (Double.isNaN(numericValue)) {
            longValue = Long.MIN_VALUE;
        } else if (numericValue == Double.NEGATIVE_INFINITY) {
            longValue = ValueBits.CLEAN;
        } else {
            throw new IllegalArgumentException("value=" + numericValue + ", expected either " + Double.NaN + " or " + Double.NEGATIVE_INFINITY);
        }

        if (RDRecord.CHECK_LOCKS) {
            if (this.writeExternalStarted_) {
                this.wasUpdatedWhileWriteExternal_ = true;
                GlobalSystem.getLogFacility().error().write(new Exception("Updated record " + getName() + " is written to socket."));
            }
        }

        for (int index = 0; index < longValues_.length; index++) {
            if (longValues_[index] != longValue) {
                longValues_[index] = longValue;
                onFieldSet(index, true);
            }
        }
        for (int index = 0; index < stringValues_.length; index++) {
            if (UtilityFunctions.indexOfInArray(index, nonClearedStringIndices) < 0 && !UtilityFunctions.eq(stringValues_[index], stringValue)) {
                stringValues_[index] = stringValue;
                onFieldSet(index, false);
            }
        }

    }

    public void setReadyForListenersTime(long readyForListenersTime) {
        this.readyForListenersTime_ = readyForListenersTime;
    }

    @Override
    public final long getSocketWriteTimestamp() {
        return socketWriteTimestamp;
    }

    @Override
    public void setSocketWriteTimestamp(long socketWritten) {
        this.socketWriteTimestamp = socketWritten;
    }


    /**
     * Copies into the target's existing arrays, which have to be at least as long as the source's.
     * The context and the protected-index array are shared by reference. Transient times,
     * writeUpdatedFieldsOnly and socketWriteTimestamp are not copied, and no onFieldSet or lock
     * check runs.
     */
    public static void copyRecordToDisruptor(RDRecord source, RDRecord target) {
        target.name_ = source.name_;
        target.parentRecordName_ = source.parentRecordName_;
        target.contextIndex_ = source.contextIndex_;
        System.arraycopy(source.longValues_, 0, target.longValues_, 0, source.longValues_.length);
        System.arraycopy(source.stringValues_, 0, target.stringValues_, 0, source.stringValues_.length);
        target.timestamp_ = source.timestamp_;
        target.nanoTimestamp_ = source.nanoTimestamp_;
        target.context = source.context;
        target.flags = source.flags;
        target.nonClearedStringIndices = source.nonClearedStringIndices;
    }

    /**
     * Needs a context. It adds index plus value for each set numeric slot and the hashCode of each
     * non-empty, non-marker string, and skips the slot index of tag 1472 in both loops. Long
     * arithmetic wraps on overflow. For example, numeric {MIN, 10, CLEAN} and strings {null, "a"}
     * give (1 + 10) + 97 = 108.
     */
    public long calculateChecksum() {
        long sum = 0L;
        int secidIndex = getContext().getNumericFieldValueIndex(1472);
        int long_size = longValues_.length;
        for (int i = 0; i < long_size; i++) {
            if (secidIndex == i) continue;

            long value = longValues_[i];
            if (value == Long.MIN_VALUE || value == ValueBits.CLEAN) {
                continue;
            }
            sum += (i + value);
        }

        int str_size = stringValues_.length;
        for (int i = 0; i < str_size; i++) {
            // The numeric slot index of tag 1472 is used as the skip index for string slots as
            // well.
            if (secidIndex == i) continue;

            String value = stringValues_[i];
            if (value == null ||
                    STRING_INSTRUCTION_TO_CLEAN_VALUE.equals(value) ||
                    value.isEmpty()) {
                continue;
            }
            sum += value.hashCode();
        }

        return sum;
    }

}
