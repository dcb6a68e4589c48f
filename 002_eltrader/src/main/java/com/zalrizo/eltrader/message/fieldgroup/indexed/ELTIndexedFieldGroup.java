package com.zalrizo.eltrader.message.fieldgroup.indexed;

import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldVersionSpecificMetaData;
import com.zalrizo.eltrader.message.fieldgroup.ELTFieldGroupContentUtils;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.value.Value;
import com.zalrizo.util.value.datetime.SubSecondPrecision;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Indexed group implementation to be used when index is some sort of <i>number</i> and not tag.
 */
public class ELTIndexedFieldGroup implements IExternalizable, IValueFiller, Cloneable {

  public final static ELTIndexedFieldGroup[][] EMPTY_ARRAY_2_DIM = new ELTIndexedFieldGroup[0][];

  final static boolean DEBUG_ = Boolean.getBoolean(ELTIndexedFieldGroup.class.getName() + ".debug");

  final static boolean CME_CHECK;

  static {
    String compParamName = ELTIndexedFieldGroup.class.getName() + ".cmeCheck";
    CME_CHECK = Boolean.getBoolean(compParamName);

    if (CME_CHECK)
      GlobalSystem.getLogFacility().error().write(compParamName + "=" + CME_CHECK);
  }

  static ThreadLocal<Tracer> ThreadLocalTracer_ = null;

  static {
    if (DEBUG_) {
      ThreadLocalTracer_ = new ThreadLocal<Tracer>() {
        protected Tracer initialValue() {
          return new Tracer();
        }
      };
    }
  }

  protected volatile ELTIndexedFieldGroupMetaData metadata_;

  protected ELTField[] fields_;

  /** Can be used to 'walk' up the tree ({@code groups -> sub groups}). */
  protected volatile ELTIndexedFieldGroup owner_;

  protected static final int MAIN_GROUP_INDEX = -1;

  // PI (protocol index) or GFI (group field index)
  /** {@code Index} of the {@code group} index inside the {@code owner} group. */
  protected int indexInsideOwner_ = MAIN_GROUP_INDEX;
  /**
   * Empty for groups without subgroups. Contains
   * actual groups only if {@code GFI} of this group is a subgroup
   * marker, else - {@code null}
   */
  protected ELTIndexedFieldGroup[][] subgroups_;

  private IELTNonMetaDataFieldCollection nonMetadataFields;

  /**
   * Important: this value has meaning in cme-check mode only.
   */
  volatile String iteratingThreadName_ = null;

  /**
   * Creates indexed field group.
   */
  protected ELTIndexedFieldGroup(final ELTIndexedFieldGroupMetaData md) {
    this(md, null);
  }

  /**
   * Creates indexed field group.
   */
  protected ELTIndexedFieldGroup(ELTIndexedFieldGroupMetaData metaData, ELTIndexedFieldGroup owner) {
    // The owner is set before the field arrays are built, so that the factory call below already
    // sees a fully linked group.
    setIndexedOwner(owner); // Assign before usage
    metadata_ = metaData;

    fields_ = new ELTField[metadata_.getIndexSize()];
    // Only groups whose metadata declares subgroups get one slot per group field index. Others
    // share the zero-length EMPTY_ARRAY_2_DIM, which clone() checks by identity.
    if (metadata_.doesHaveSubgroup())
      subgroups_ = new ELTIndexedFieldGroup[metadata_.indexSize_][];
    else
      subgroups_ = EMPTY_ARRAY_2_DIM;

    nonMetadataFields = ELTNonMetaDataFieldCollectionFactory.create(this);
  }

  // Tag API
  /**
   * Get metadata specific for this group.
   */
  public final ELTIndexedFieldGroupMetaData getMetadata() {
    return metadata_;
  }

  /**
   * Does field by specified <b>tag</b> exist in this group?
   * @param fieldTag FIX standard field tag.
   */
  public final boolean doesFieldExistByTag(final int fieldTag) {
    final int groupFieldIndex = metadata_.getGroupFieldIndexByTag(fieldTag);
    // Group field index 0 is never a field slot. Values of 0 or below send the lookup to the
    // non-metadata collection.
    if (groupFieldIndex > 0) {
      return null != fields_[groupFieldIndex];
    }
    return getNonMetadataFields().containsKey(fieldTag);
  }

  /**
   *
   * Returns index of this group in owner {@linkplain ELTIndexedFieldGroup group} instance.
   * If group has no owner(just single group), returns {@code ELTIndexedFieldGroup.MAIN_GROUP_INDEX} value.
   * 
   * @return index of this group in owner {@linkplain ELTIndexedFieldGroup group}.
   */
  public final int getIndexInsideOwner() {
    return indexInsideOwner_;
  }

  /**
   * Get field for message or {@code null} if it is not present in this group.
   * @param fieldTag FIX standard field tag.
   */
  public final ELTField getFieldByTag(final int fieldTag) {
    final int groupFieldIndex = metadata_.getGroupFieldIndexByTag(fieldTag);
    if (groupFieldIndex > 0 && groupFieldIndex < fields_.length) {
      return fields_[groupFieldIndex];
    }
    return getNonMetadataFields().get(fieldTag);
  }

  /**
   * Have nested groups been added to this instance of the group?
   */
  public final boolean doesContainSubgroups() {
    // subgroups_ is never null after construction, because groups without subgroups hold
    // EMPTY_ARRAY_2_DIM, so the slots are checked for an actual subgroup list.
    if (null != subgroups_) {
      for (final ELTIndexedFieldGroup[] subgroupList : subgroups_) {
        if (null != subgroupList) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Does subgroup of the specified <b>tag</b> exist?
   * @param subGroupTag FIX standard field tag.
   */
  public final boolean doesSubgroupExistByTag(final int subGroupTag) {
    if (null != subgroups_) {
      final int groupFieldIndex = metadata_.getGroupFieldIndexByTag(subGroupTag);
      return groupFieldIndex >= 0 && groupFieldIndex < subgroups_.length && null != subgroups_[groupFieldIndex];
    }
    return false;
  }

  /**
   * Get the number of groups inside the subgroup by <b>tag</b>.
   * @param groupTag FIX standard field tag.
   * If group does not exist, returns zero( getFieldByTag(groupTag) would returns null).
   */
  public final int getSubgroupCountByTag(final int groupTag) {
    final ELTField tagField = getFieldByTag(groupTag);
    return tagField != null ? tagField.intValue() : 0;
  }

  /**
   * Create field for message and all nested subgroups.
   * @param fieldTag FIX standard field tag.
   */
  public final ELTField createFieldByTag(final int fieldTag) {
    ELTField field = null;

    final int groupFieldIndex = metadata_.getGroupFieldIndexByTag(fieldTag);

    // Tags that map into fields_ are stored by slot. Any other tag goes into the non-metadata
    // collection, even when there is no field metadata for it.
    if (groupFieldIndex > 0 && groupFieldIndex < fields_.length) {
      field = fields_[groupFieldIndex];

      if (field == null) {
        field = createFieldFromMetadata(this.metadata_.getProtocolVersionMetadata().getFieldMetadataByTag(fieldTag));
        this.fields_[groupFieldIndex] = field;
      }

      return field;
    }

    field = getNonMetadataFields().get(fieldTag);

    if (field == null) {
      final ELTFieldVersionSpecificMetaData fieldMetadata =
          this.metadata_.getProtocolVersionMetadata().getFieldMetadataByTag(fieldTag);

      if (fieldMetadata != null) {
        field = createFieldFromMetadata(fieldMetadata);
      } else {
        // XXX if the metadata is absent how should we handle this?
        field = new ELTField(fieldTag);
      }
      putNonMetadataField(field);
    }
    return field;
  }

  /**
   * Mark field specified by <b>tag </b> as absent in this group.
   * @param fieldTag FIX standard field tag.
   */
  public final void removeFieldByTag(final int fieldTag) {
    boolean isHandled = false;

    final int groupFieldIndex = metadata_.getGroupFieldIndexByTag(fieldTag);

    if (groupFieldIndex > 0 && groupFieldIndex < fields_.length) {
      fields_[groupFieldIndex] = null;
      isHandled = true;
    }

    if (!isHandled) {
      getNonMetadataFields().remove(fieldTag);
    }
  }

  /**
   * Add single group to this instance. Models FIX protocol
   * when subgroup qualified by number of occurrences. E.g.
   * 555 (NoLegs) qualifies group started with tag 600 (LegSymbol).
   * @param groupTag FIX standard field tag.
   */
  public final ELTIndexedFieldGroup addSubgroupByTag(final int groupTag) {
    return addSubgroupList(groupTag, 1)[0];
  }

  /**
   * Removes existing subgroup at the specified position.
   * @param groupTag FIX standard field tag.
   * @param indexAtSubgroupList array index
   */
  public final void removeSubgroupByTag(final int groupTag, final int indexAtSubgroupList) {
    // Only indices greater than 0 are handled. Zero or negative (unknown tag) results leave the
    // group unchanged.
    int indexBeginFieldGFI = 0;
    final int fieldGroupFieldIndex = metadata_.getGroupFieldIndexByTag(groupTag);

    if (indexBeginFieldGFI < fieldGroupFieldIndex && null != fields_[fieldGroupFieldIndex]) {
      int eltFieldintValue = fields_[fieldGroupFieldIndex].integerValue();

      // A count of 1 or less means the last occurrence is going away, so the count field and the
      // whole subgroup array are dropped and every detached subgroup loses its owner.
      if (1 >= eltFieldintValue) {
        fields_[fieldGroupFieldIndex] = null;

        if (null != subgroups_[fieldGroupFieldIndex]) {
          final int listSize = subgroups_[fieldGroupFieldIndex].length;
          for (int i = 0; i < listSize; ++i) {
            subgroups_[fieldGroupFieldIndex][i].setIndexedOwner(null);
          }
        }

        subgroups_[fieldGroupFieldIndex] = null;
      } else {
        // The count is decremented first, so eltFieldintValue is now the new length. For example,
        // with 3 subgroups and index 1 removed, the new array holds old[0] and old[2], and the
        // second copy moves 3-1-1 = 1 element.
        eltFieldintValue--;
        fields_[fieldGroupFieldIndex].setValue(eltFieldintValue);
        fields_[fieldGroupFieldIndex].setValue(eltFieldintValue);
        subgroups_[fieldGroupFieldIndex][indexAtSubgroupList].setIndexedOwner(null);
        final ELTIndexedFieldGroup[] newSubgroupList = new ELTIndexedFieldGroup[eltFieldintValue];

        final ELTIndexedFieldGroup[] oldSubgroupList = subgroups_[fieldGroupFieldIndex];
        System.arraycopy(oldSubgroupList, 0, newSubgroupList, 0, indexAtSubgroupList);

        if (indexAtSubgroupList < eltFieldintValue) {
          System.arraycopy(oldSubgroupList, indexAtSubgroupList + 1, newSubgroupList, indexAtSubgroupList,
              eltFieldintValue - indexAtSubgroupList);
        }
        subgroups_[fieldGroupFieldIndex] = newSubgroupList;

        // Positions are renumbered after removal so that getIndexInsideOwner matches each
        // subgroup's slot in the new array.
        for (int i = 0; i < eltFieldintValue; ++i) {
          newSubgroupList[i].indexInsideOwner_ = i;
        }

      }

    }
  }

  /** Removes the given subgroup from this group. */
  public void removeSubgroup(ELTIndexedFieldGroup subGroupToRemove) {
    removeSubgroupByTag(subGroupToRemove.metadata_.getGroupTag(), subGroupToRemove.getIndexInsideOwner());
  }

  /** Because a {@code group's field groups} have optional nature,
   * there can be more than one occurrence in the internal field.
   * This method removes all occurrences of the specified subgroup.
   * */
  public void removeSubgroupsByTag(int subgroupTag) {
    // Unlike removeSubgroupByTag, this does not clear the owner of the dropped subgroups.
    final int fieldGroupIndex = metadata_.getGroupFieldIndexByTag(subgroupTag);
    if (0 < fieldGroupIndex) {
      subgroups_[fieldGroupIndex] = null;
      fields_[fieldGroupIndex] = null;
    }
  }

  /**
   * Extract all occurrences of a subgroup.
   * @param groupTag FIX standard field tag.
   */
  public ELTIndexedFieldGroup[] getSubgroupListByTag(final int groupTag) {
    return getSubgroupListByTagImpl(groupTag);
  }

  /**
   * Extract occurrence of subgroup by array index.
   * @param groupTag FIX standard field tag.
   * @param indexInList zero based
   */
  public ELTIndexedFieldGroup getSubgroupByTag(int groupTag, int indexInList) {
    // The count is taken from the count field, not from the array. Asking for an index past the
    // current count grows the list with fresh subgroups up to indexInList.
    final ELTIndexedFieldGroup[] subgroupItems = getSubgroupListByTag(groupTag);
    final int subgroupsBeforeExtracting = getSubgroupCountByTag(groupTag);
    // Grow subgroup list.
    if (subgroupItems == null) {
      // When no list exists yet, this creates as many subgroups as the count field says, or
      // enough to reach indexInList if that is more.
      addSubgroupList(groupTag, Math.max(subgroupsBeforeExtracting, indexInList + 1));
    } else if (indexInList > subgroupsBeforeExtracting - 1) {
      addSubgroupList(groupTag, indexInList - subgroupsBeforeExtracting + 1);
    }
    return getSubgroupListByTag(groupTag)[indexInList];
  }

  /**
   * Clear contents. The field with tag 8 and the non-metadata field 16586 are kept.
   */
  public final void clear() {
    // The field with tag 8 is taken out before the loop and put back afterward, so it keeps its
    // value while every other field is cleared in place. The field objects stay in fields_, so the
    // fields still exist but hold no value.
    final ELTField[] fields = fields_;
    final int mdIndexTag8 = metadata_.getGroupFieldIndexByTag(8);
    final ELTField f8 = fields[mdIndexTag8];
    fields[mdIndexTag8] = null;
    for (final ELTField field : fields) {
      if (field != null) {
        field.clear();
      }
    }
    fields[mdIndexTag8] = f8; // re-put
    if (getNonMetadataFields().size() > 0) {
      // Field 16586 is held back the same way. putNonMetadataField ignores null, so it is skipped
      // when that field is absent.
      final ELTField f16586 = getNonMetadataFields().remove(16586);
      getNonMetadataFields().clearFieldValues();
      putNonMetadataField(f16586);
    }
    if (subgroups_ != null) {
      final int len = subgroups_.length;
      for (int i = 0; i < len; i++) {
        subgroups_[i] = null;
      }
    }
  }

  /**
   * Fills val from the field whose tag is obj. It returns true for any Integer key, clearing val
   * when the field is absent, and returns false for keys of other types.
   */
  public boolean fillValue(final Object obj, final Value val) {
    if (obj instanceof Integer) {
      final Value f = getFieldByTag(((Integer) obj).intValue());
      if (null != f) {
        val.setType(f.type());
        val.setValue(f);
      } else {
        val.clear();
      }
      return true;
    }
    return false;
  }

  final static boolean NULL_DOUBLE = true;

  /**
   * Wire format for one field: an int mark, then either a boolean null flag and, if not null, a
   * double for numeric types, or an ASCII string for other types. A positive mark means numeric
   * and a negative mark means string, so mark must never be 0, which is the end-of-group marker.
   * For example, a numeric field at index 7 holding 2.5 is written as 7, false, 2.5.
   */
  final static void writeField(ObjectOutput out, int mark, Value aField) throws IOException {

    Tracer tracer = DEBUG_ ? ThreadLocalTracer_.get() : null;

    if (Value.canHaveNumericRepresentation(aField.type())) {
      out.writeInt(mark);
      if (DEBUG_)
        tracer.trace("writeField: mark = " + mark + ")");
      // Mimic this as a readBoolean(true) value!
      if (aField.isNull()) {
        out.writeBoolean(NULL_DOUBLE);
        if (DEBUG_)
          tracer.trace("writeField: out.writeBoolean(NULL_DOUBLE)");
      } else {
        out.writeBoolean(!NULL_DOUBLE); // Mimic this as a readBoolean(false) value!
        out.writeDouble(aField.doubleValue());
        if (DEBUG_) {
          tracer.trace("writeField: out.writeBoolean(!NULL_DOUBLE)");
          tracer.trace("writeField: out.writeDouble(" + aField.doubleValue() + ")");
        }
      }
    } else {
      // Negating the mark is what tells the reader to expect a string instead of the
      // boolean-and-double pair.
      out.writeInt(-mark);
      if (DEBUG_)
        tracer.trace("writeField: -mark = " + (-mark));
      ELTAsciiUtilityFunctions.writeStringAsAscii(out, aField.stringValue());
      if (DEBUG_)
        tracer.trace("writeField: ELTAsciiUtilityFunctions.writeStringAsAscii(out, "+aField.stringValue()+")");
    }
  }

  // Externalizable interface support
  public synchronized void writeExternal(final ObjectOutput out) throws IOException {
    final Tracer tracer = DEBUG_ ? ThreadLocalTracer_.get() : null;
    try {
      
      if (DEBUG_) {
        if (metadata_.isItMsgMetaData()) {
          tracer.reset().trace(metadata_);
        }
      }
      
      if (getNonMetadataFields().size() > 0) {
        out.writeInt(getNonMetadataFields().size());
        if (DEBUG_)
          tracer.trace("writeExternal: getNonMetadataFields().size()" + getNonMetadataFields().size());
        for (final ELTField aField : getNonMetadataFields()) {
          writeField(out, aField.tag(), aField);
        }
      } else {
        out.writeInt(0);
        if (DEBUG_)
          tracer.trace("writeExternal: getNonMetadataFields().size()0");
      }
      final int mdIndexCount = metadata_.indexSize_;
      // Index 0 is skipped because 0 is the end-of-group marker and could not be told apart from a
      // field mark.
      for (int i = 1; i < mdIndexCount; ++i) {
        ELTField aField = fields_[i];
        if (null != aField) {
          writeField(out, i, aField);

          // The subgroups follow their count field directly. readExternal reads exactly
          // integerValue() nested groups, so the count and the subgroup array length must agree or
          // the stream falls out of step.
          if (metadata_.isItSubgroupIndex(i) && aField.integerValue() > 0) {
            final ELTIndexedFieldGroup[] subgroups = subgroups_[i];
            for (final ELTIndexedFieldGroup group : subgroups) {
              if (DEBUG_)
                tracer.trace("writeExternal: subgroup --- ");
              group.writeExternal(out);
            }
          }
        }
      }
      out.writeInt(0); // out flag of end of group
      if (DEBUG_)
        tracer.trace("writeExternal: end of group out.writeInt(0)");
    } finally {
      // Runs even if writing fails, so the CME check does not keep reporting this thread as
      // iterating.
      stopIterating();
      if (DEBUG_)
        GlobalSystem.logForcedly(tracer.getTrace());
    }
  }

  final static int END_OF_GROUP = 0;

  /**
   * Reads a field written by writeField and addresses it by tag, not by group field index. For
   * that reason it is used for the non-metadata part of the stream, which writes tags as marks.
   */
  final static void readField(ObjectInput in, ELTIndexedFieldGroup parent, StringBuilder bufForString) throws IOException {

    Tracer tracer = DEBUG_ ? ThreadLocalTracer_.get() : null;
    final int mark = in.readInt();

    if (DEBUG_)
      tracer.trace("readField: tag=" + mark);

    // A positive mark is a numeric field: a null flag follows, then a double only when the flag is
    // false.
    if (mark > 0) {
      final int tag = mark;
      ELTField field = parent.createFieldByTag(tag);
      // the field is created even if its value is NULL
      final boolean isNull = in.readBoolean();

      if (DEBUG_)
        tracer.trace("readField: isNull=" + isNull);

      if (true != isNull) {
        field.setValue(in.readDouble());
        if (DEBUG_)
          tracer.trace("readField: field.stringValue()=" + field.stringValue());
      }
    } else {
      final int tag = -mark;
      parent.createFieldByTag(tag).setValue(ELTAsciiUtilityFunctions.readStringAsAscii(in, bufForString));
      if (DEBUG_)
        tracer.trace("readField: parent.getFieldByTag(tag).stringValue()=" + parent.getFieldByTag(tag).stringValue());
    }
  }

  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    readExternal(in, new StringBuilder());
  }

  /**
   * Reads the layout produced by writeExternal. The same StringBuilder is passed down to nested
   * groups so the string buffer is reused throughout the recursion. Fields already in the metadata
   * array are not cleared first, so values left from before the read stay unless the stream
   * overwrites them.
   */
  public void readExternal(final ObjectInput in, StringBuilder bufForString)
      throws IOException, ClassNotFoundException {

    final Tracer tracer = DEBUG_ ? ThreadLocalTracer_.get() : null;
    try {
      if (DEBUG_) {
        if (metadata_.isItMsgMetaData())
          tracer.reset().trace(metadata_);
      }

      int count = in.readInt();
      // STEP 1: adding nonmetadata field to nonMetadataField_
      getNonMetadataFields().clear(); // For right setting non metadata fields.
      if (DEBUG_)
        tracer.trace("readExternal: size of nonMetadataField_ is " + count);
      if (count > 0) {
        for (int i = 0; i < count; i++) {
          readField(in, this, bufForString);
        }
      }

      int fieldIndex = in.readInt();
      // STEP 2 : adding metadatafield and subgroup field to his home position
      // if 0 == fieldIndex that means end of this group
      while (END_OF_GROUP != fieldIndex) {
        if (DEBUG_)
          tracer.trace("readExternal: index=" + fieldIndex);
        ELTField aField;
        if (fieldIndex > 0) {
          // Indices come from the stream, so they are range-checked before being used against
          // fields_. A bad index raises StreamCorruptedException instead of
          // ArrayIndexOutOfBoundsException.
          checkGroupFieldIndex(fieldIndex);
          aField = createFieldByGroupFieldIndex(fieldIndex);
          if (DEBUG_)
            tracer.trace("readExternal: field.tag()=" + aField.tag());
          boolean isNull = in.readBoolean();
          if (DEBUG_)
            tracer.trace("readExternal: isNull=" + isNull);
          if (true != isNull) {
            aField.setValue(in.readDouble());
            if (DEBUG_)
              tracer.trace("readExternal: field.stringValue()=" + aField.stringValue());
          }
        } else {
          // A negative index marks a string-valued field. It is negated back to get the real group
          // field index, which the subgroup check below also uses.
          fieldIndex = -fieldIndex;
          checkGroupFieldIndex(fieldIndex);
          aField = createFieldByGroupFieldIndex(fieldIndex);
          if (DEBUG_)
            tracer.trace("readExternal: field.tag()=" + aField.tag());
          aField.setValue(ELTAsciiUtilityFunctions.readStringAsAscii(in, bufForString));
          if (DEBUG_)
            tracer.trace("readExternal: field.stringValue()=" + aField.stringValue());

        }
        if (metadata_.isItSubgroupIndex(fieldIndex) && aField.integerValue() > 0) {
          if (DEBUG_)
            tracer.trace("readExternal: " + aField.tag() + " - is subgroup tag.");

          // subgroups_ can be EMPTY_ARRAY_2_DIM, whose length is 0, when the metadata declares no
          // subgroups. This check keeps a corrupt count field from indexing past it.
          if (fieldIndex >= subgroups_.length) {
            throw new StreamCorruptedException("Invalid group field index: " + fieldIndex);
          }
          final int subgroupCount = aField.integerValue();
          final List<ELTIndexedFieldGroup> list = new ArrayList<ELTIndexedFieldGroup>();
          final ELTIndexedFieldGroupMetaData subgroupMetadata = metadata_.getSubgroupMetadataByGroupFieldIndex(fieldIndex);
          for (int i = 0; i < subgroupCount; i++) {
            final ELTIndexedFieldGroup subgroup = createSubgroup(subgroupMetadata);
            subgroup.indexInsideOwner_ = i;
            subgroup.readExternal(in, bufForString);
            list.add(subgroup);
          }
          // This replaces any subgroups already stored at this index. The new subgroups are
          // created with this group as owner and indexInsideOwner_ set to their position.
          subgroups_[fieldIndex] = list.toArray(new ELTIndexedFieldGroup[list.size()]);
        }
        fieldIndex = in.readInt();
      }

    } finally {
      if (DEBUG_)
        GlobalSystem.logForcedly(tracer.getTrace());
    }
  }

  /**
   * Slot 0 is reserved and values at or past fields_.length do not exist, so both count as
   * corruption.
   */
  private void checkGroupFieldIndex(final int groupFieldIndex) throws StreamCorruptedException {
    if (groupFieldIndex <= 0 || groupFieldIndex >= fields_.length) {
      throw new StreamCorruptedException("Invalid group field index: " + groupFieldIndex);
    }
  }

  protected ELTIndexedFieldGroup getIndexedOwner() {
    return owner_;
  }

  protected void setIndexedOwner(final ELTIndexedFieldGroup owner) {
    owner_ = owner;
  }

  /**
   * Does field specified by <b>protocolIndex </b> exist?
   * @param protocolIndex(or Enumeration index)
   */
  public final boolean doesFieldExistByProtocolIndex(final int protocolIndex) {
    int fieldGroupFieldIndex = metadata_.getGroupFieldIndexByProtocolIndex(protocolIndex);
    if (0 < fieldGroupFieldIndex) {
      return null != fields_[fieldGroupFieldIndex];
    }
    final int tag = metadata_.protocolVersion_.getFieldTag(protocolIndex);
    return getNonMetadataFields().containsKey(tag);
  }

  /**
   * Does field <b>exists</b> in position specified by <b>groupFieldIndex</b>?
   * @param groupFieldIndex
   */
  public final boolean doesFieldExistByGroupFieldIndex(final int groupFieldIndex) {
    // Index 0 or an out-of-range index is not checked here, so the caller must pass a valid slot.
    // A field that exists but is unset counts as absent.
    final ELTField field = fields_[groupFieldIndex];
    return null != field && field.isSet();
  }

  /**
   * Create field by <b>protocolIndex</b>.
   * If the field is not part of this group's metadata, it is created as a non-metadata field.
   * @param protocolIndex(or Enumeration index)
   */
  public final ELTField createFieldByProtocolIndex(int protocolIndex) {
    ELTField field = null;
    final int fieldGroupFieldIndex = metadata_.getGroupFieldIndexByProtocolIndex(protocolIndex);
    if (fieldGroupFieldIndex > 0 && fieldGroupFieldIndex < fields_.length) {
      field = fields_[fieldGroupFieldIndex];
      if (field == null) {
        final ELTFieldVersionSpecificMetaData fieldMetadata = metadata_.protocolVersion_.getFieldMetadataByIndex(protocolIndex);
        if (fieldMetadata != null) {
          field = createFieldFromMetadata(fieldMetadata);
          this.fields_[fieldGroupFieldIndex] = field;
        }
      }

      if (field != null) {
        return field;
      }
    }

    // Reached both for fields outside the group metadata and for in-metadata slots whose field
    // metadata is missing. In the second case the field is stored as non-metadata.
    final int valueOfTag = metadata_.protocolVersion_.getFieldTag(protocolIndex);

    if (!getNonMetadataFields().containsKey(valueOfTag)) {
      field = createFieldFromMetadata(metadata_.protocolVersion_.getFieldMetadataByIndex(protocolIndex));
      putNonMetadataField(field);
    } else {
      field = getNonMetadataFields().get(valueOfTag);
    }
    return field;
  }

  /**
   * Based on fast knowledge of the position (index) of a specific {@code ELTField}.
   * @param groupFieldIndex
   */
  public final ELTField createFieldByGroupFieldIndex(int groupFieldIndex) {
    if (null == fields_[groupFieldIndex]) {
      final ELTFieldVersionSpecificMetaData fieldMetadata =
          metadata_.getProtocolVersionMetadata().getFieldMetadataByIndex(
              metadata_.getProtocolFieldIndexByGroupFieldIndex(groupFieldIndex));
      fields_[groupFieldIndex] = createFieldFromMetadata(fieldMetadata);
      return fields_[groupFieldIndex];
    } else {
      return fields_[groupFieldIndex];
    }
  }

  /**
   * Extract field from a group(or subgroup).
   * @param protocolIndex(or Enumeration index)
   */
  public final ELTField getFieldByProtocolIndex(final int protocolIndex) {
    int groupFieldIndex = metadata_.getGroupFieldIndexByProtocolIndex(protocolIndex);
    if (0 < groupFieldIndex) {
      return fields_[groupFieldIndex];
    }
    final int tag = metadata_.protocolVersion_.getFieldTag(protocolIndex);
    return getNonMetadataFields().get(tag);
  }

  /**
   * Extract field from instance {@code group} by specified index, or {@code null} if the index is out of range.
   * @param aIndex groupFieldIndex
   */
  public final ELTField getFieldByGroupFieldIndex(int aIndex) {
    return (aIndex >= 0 && aIndex < fields_.length) ? fields_[aIndex] : null;
  }

  /**
   * Delete field. Fields don't physically exist inside arrays of tag or index.
   * Hence, this action is essentially erasing the content of this field.
   * <p>@param protocolIndex
   */

  public final void deleteFieldByProtocolIndex(final int protocolIndex) {
    int groupFieldIndex = metadata_.getGroupFieldIndexByProtocolIndex(protocolIndex);
    // This accepts index 0, unlike the other lookups, which treat only values above 0 as slots.
    if (groupFieldIndex >= 0 && groupFieldIndex < fields_.length) {
      fields_[groupFieldIndex] = null;
      return;
    }
    final int tag = metadata_.protocolVersion_.getFieldTag(protocolIndex);
    getNonMetadataFields().remove(tag);
  }

  /**
   * Delete field by offset.
   * @param aInXindex
   */
  public final void deleteFieldByGroupFieldIndex(int aInXindex) {
    fields_[aInXindex] = null;
  }

  /**
   * Only message-level groups may change version. The new metadata is looked up by the same
   * message type, and the field arrays keep their current size.
   */
  public final void switchToCompatibleMetadata(ELTIndexedProtocolVersion protocolVersion) {
    if (!metadata_.isItMsgMetaData())
      throw new IllegalStateException();
    metadata_ = protocolVersion.getMessageMetadata(metadata_.getOwnerMsgType());
  }

  protected final IELTNonMetaDataFieldCollection getNonMetadataFields() {
    return nonMetadataFields;
  }

  /**
   * Puts the field into the non-metadata field collection; {@code null} is ignored.
   * 
   * @param field
   * 
   */
  protected final void putNonMetadataField(ELTField field) {
    if (field == null)
      return;
    this.getNonMetadataFields().put(field);
  }

  private static ELTField createFieldFromMetadata(final ELTFieldVersionSpecificMetaData versionSpecificMetaData) {
    final ELTField field = new ELTField(versionSpecificMetaData.getTag());
    field.setType(versionSpecificMetaData.getType());
    return field;
  }

  /**
   *@param subgroupTag
   *@param count
   *@return the newly added subgroups.
   */
  protected final ELTIndexedFieldGroup[] addSubgroupList(final int subgroupTag, final int count) {
    // An unknown subgroup tag fails here, before anything is created, so the group stays
    // unchanged.
    final ELTIndexedFieldGroupMetaData subgroupMetadata = metadata_.getSubgroupMetadataByTag(subgroupTag);
    if (subgroupMetadata == null) {
      throw new IllegalStateException("Group '" + subgroupTag + "' absent in metadata.");
    }
    final ELTIndexedFieldGroup[] newSubgroupList = new ELTIndexedFieldGroup[count];
    for (int i = 0; i < count; i++) {
      newSubgroupList[i] = createSubgroup(subgroupMetadata);
    }
    return addSubgroupList(subgroupTag, newSubgroupList);
  }

  /**
   * Add additional groups to this instance.
   * May be null or empty.
   * @return the same array as passed in.
   */
  protected final ELTIndexedFieldGroup[] addSubgroupList(final int subgroupTag, final ELTIndexedFieldGroup[] subgroupItems) {
    // Null or empty input is returned as it is, with no change to this group and no count field
    // created.
    if (null == subgroupItems || subgroupItems.length < 1) {
      return subgroupItems;
    }
    final int fieldGroupFieldIndex = metadata_.getGroupFieldIndexByTag(subgroupTag);
    // The new items are appended to any existing ones. Every entry is then re-owned and
    // renumbered, and the count field is set to the total. For example, 2 existing plus 3 new
    // gives a count of 5 and indices 0 to 4.
    if (0 < fieldGroupFieldIndex) {
      final ELTIndexedFieldGroup[] tmpArr = subgroups_[fieldGroupFieldIndex];
      if (null == tmpArr) {
        subgroups_[fieldGroupFieldIndex] = subgroupItems;
      } else {
        final ELTIndexedFieldGroup[] allArr = new ELTIndexedFieldGroup[tmpArr.length + subgroupItems.length];
        System.arraycopy(tmpArr, 0, allArr, 0, tmpArr.length);
        System.arraycopy(subgroupItems, 0, allArr, tmpArr.length, subgroupItems.length);
        subgroups_[fieldGroupFieldIndex] = allArr;
      }

      for (int i = 0; i < subgroups_[fieldGroupFieldIndex].length; i++) {
        subgroups_[fieldGroupFieldIndex][i].setIndexedOwner(this);
        subgroups_[fieldGroupFieldIndex][i].indexInsideOwner_ = i;
      }
      // Update info (count of this subgroups).
      if (!doesFieldExistByGroupFieldIndex(fieldGroupFieldIndex)) {
        createFieldByGroupFieldIndex(fieldGroupFieldIndex);
      }
      getFieldByGroupFieldIndex(fieldGroupFieldIndex).setValue(subgroups_[fieldGroupFieldIndex].length);
    }
    return subgroupItems;
  }

  /**
   * Create specified subgroup instance.
   * @param subgroupMetadata metadata for specific subgroup type
   */
  protected ELTIndexedFieldGroup createSubgroup(final ELTIndexedFieldGroupMetaData subgroupMetadata) {
    return new ELTIndexedFieldGroup(subgroupMetadata, this);
  }

  /**
   * Internal. Extract occurrences of subgroup by its tag.
   */
  final ELTIndexedFieldGroup[] getSubgroupListByTagImpl(final int groupTag) {
    if (subgroups_ == null) {
      return null;
    }
    int groupFieldIndex = metadata_.getGroupFieldIndexByTag(groupTag);
    if (0 <= groupFieldIndex && groupFieldIndex < subgroups_.length) {
      return subgroups_[groupFieldIndex];
    }
    return null;
  }

  /**
   * Gets the number of groups inside the group by <b>group field index</b>.
   * @param groupFieldIndex
   */
  final int getSubgroupCountByIndex(int groupFieldIndex) {
    final ELTField tagField = getFieldByGroupFieldIndex(groupFieldIndex);
    return tagField != null ? tagField.intValue() : 0;
  }

  final ELTIndexedFieldGroup[] getSubgroupListByIndexImpl(int aInxIndex) {
    if (aInxIndex >= 0 && aInxIndex < subgroups_.length) {
      return subgroups_[aInxIndex];
    } else {
      return null;
    }
  }

  /**
   * Deep comparison of metadata (by reference), fields and subgroups.
   */
  @Override
  public boolean equals(final Object rhs) {
    boolean result = false;
    if (rhs instanceof ELTIndexedFieldGroup) {
      final ELTIndexedFieldGroup rhsGroup = (ELTIndexedFieldGroup) rhs;
      result = metadata_ == rhsGroup.metadata_
          && ELTFieldGroupContentUtils.equal(this.fields_, rhsGroup.fields_);
      // Different subgroup arrays are compared slot by slot from index 1. Slot 0 is never
      // compared.
      if (result && subgroups_ != rhsGroup.subgroups_) { // Not the same array...
        if (null != subgroups_ && null != rhsGroup.subgroups_) {
          final int mdIndexCount = metadata_.indexSize_;
          for (int i = 1; result && i < mdIndexCount; ++i) {
            if (subgroups_[i] != rhsGroup.subgroups_[i]) { // Not the same arrays...
              if (subgroups_[i] != null && rhsGroup.subgroups_[i] != null) {
                result = Arrays.equals(subgroups_[i], rhsGroup.subgroups_[i]);
              } else {
                result = false;
              }
            }
          }
        } else {
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Make this group instance an <b>real independent</b> twin.
   */
  @Override
  public ELTIndexedFieldGroup clone() {
    ELTIndexedFieldGroup result;

    try {
      result = (ELTIndexedFieldGroup) super.clone();
    } catch (final CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
    // NOTE: we do not fork the metadata_.

    result.fields_ = this.fields_.clone();
    // new real copy!

    result.subgroups_ = this.subgroups_ == EMPTY_ARRAY_2_DIM ? EMPTY_ARRAY_2_DIM : this.subgroups_.clone();
    // The copied collection is re-owned so that changes to it act on the clone and not on this
    // group.
    result.nonMetadataFields = this.nonMetadataFields.clone();
    result.nonMetadataFields.setOwner(result);

    final int mdIndexCount = metadata_.indexSize_;

    for (int i = 1; i < mdIndexCount; ++i) {
      if (null != fields_[i]) {
        result.fields_[i] = (ELTField) fields_[i].clone();
      }

      if (this.subgroups_ != EMPTY_ARRAY_2_DIM && null != subgroups_[i]) {
        result.subgroups_[i] = new ELTIndexedFieldGroup[subgroups_[i].length];
        final int j = subgroups_[i].length;
        for (int k = 0; k < j; k++) {
          result.subgroups_[i][k] = subgroups_[i][k].clone();
        }
      }
    }
    // This runs after the collection was already cloned, so it copies this group's non-metadata
    // fields into the clone's collection again.
    result.getNonMetadataFields().putAll(this.getNonMetadataFields());

    return result;
  }

  /**
   * When bTimeFC is false, time-typed metadata fields are written first, then every set
   * non-metadata field, each as tag=value followed by SOH (0x01).
   */
  public void writeNonMetadataFields(AccessibleByteArrayOutputStream body, Calendar time, boolean bTimeFC) throws IOException {
    if (!bTimeFC) {
      for (ELTField e : fields_) {
        if (e != null && e.isSet()) {
          int type = e.type();
          if ((Value.isTypeRepresentedAsTime(type)) || (Value.isTypeRepresentedAsTimeOnly(type))) {
            writeTaggedField(body, time, e);
          }
        }
      }
    }
    if (this.getNonMetadataFields().size() > 0) {
      for (ELTField e : getNonMetadataFields()) {
        if (e.isSet()) {
          // type 5 is raw data
          if (Value.typeRawData == e.type()) {
            throw new UnsupportedOperationException("Raw data non-metadata fields are not supported.");
          }
          writeTaggedField(body, time, e);
        }
      }
      stopIterating(); // stop for non-metadata fields.
    }
  }

  private static void writeTaggedField(AccessibleByteArrayOutputStream body, Calendar time, ELTField e) throws IOException {
    ELTAsciiUtilityFunctions.asciiStringToOutputStream(e.getMetaData().getStringTag(), body);
    body.write('=');

    e.append(body, time, SubSecondPrecision.NANOSECONDS);

    // 0x01 is the FIX SOH field delimiter.
    body.write(0x01);
  }

  // /////////////CME or iteration check \\\\\\\\\\\\\\\\\\\\\\\\\\\\
  // Needed for runtime CME check.
  final void startIterating() {
    if (CME_CHECK)
      iteratingThreadName_ = Thread.currentThread().getName();
  }

  final void stopIterating() {
    if (CME_CHECK)
      iteratingThreadName_ = null;
  }

  // Checks for concurrent modification while iterating (like CM exception).
  final void doCMECheck() {
    if (CME_CHECK) {
      final String threadName = iteratingThreadName_;
      if (threadName != null) {
        GlobalSystem.getLogFacility().error().write(
            new Exception("Modification while iterating. Iterating thread '" + threadName + "'."));
      }
    }
  }

  /**
   * Per-thread debug buffer, created only when the .debug property is set. reset() is called only
   * at message-level groups, so the trace for nested groups builds up under their message's trace.
   */
  private static class Tracer {
    ByteArrayOutputStream bos_ = new ByteArrayOutputStream();
    OutputStreamWriter osw_ = new OutputStreamWriter(bos_);

    public Tracer reset() throws IOException {
      osw_.flush();
      bos_.flush();
      bos_.reset();
      return this;
    }

    public Tracer trace(ELTIndexedFieldGroupMetaData metadata) throws IOException {
      metadata.dumpContent(osw_);
      return this;
    }

    public Tracer trace(String msg) throws IOException {
      osw_.write(msg);
      osw_.write("\n");
      return this;
    }

    public String getTrace() throws IOException {
      osw_.flush();
      bos_.flush();
      return bos_.toString();
    }
  }
}
