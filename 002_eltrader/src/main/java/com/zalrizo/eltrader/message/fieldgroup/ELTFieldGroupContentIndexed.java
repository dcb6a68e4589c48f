/*
 * Stores the fields and repeating groups of a message or group in slots laid out by protocol
 * metadata, and keeps tags that the metadata does not know in a separate non-metadata collection.
 * Each instance is paired with an ELTFieldGroup wrapper (thisGroup) and points at its parent's
 * wrapper (superGroup). Callers work with those wrappers, while storage, lookup and removal go
 * through the indexed base class. Nested subgroups come from createSubgroup, which links both
 * wrappers. Groups added later are either linked directly, copied field by field, or adopted by
 * swapping their content. Several iterators walk the contents: flat by slot, with subgroups
 * expanded in place, with subgroup lists inserted after their count field, or ordered with
 * pass-through filtering and tag 10 held back to the end.
 */
package com.zalrizo.eltrader.message.fieldgroup;

import com.zalrizo.eltrader.engine.ELTPassThroughController;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.eltrader.message.ELTMessageFactory;
import com.zalrizo.eltrader.message.IELTGroupFieldsIterator;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroup;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFieldGroupMetaData;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParserException;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParserUtils;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedMessageMetaData;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersion;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedProtocolVersionRegistry;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTMessageCache;
import com.zalrizo.eltrader.message.fieldgroup.indexed.IELTIndexedFieldGroupFactory;
import com.zalrizo.util.BadInputStreamException;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

public final class ELTFieldGroupContentIndexed extends ELTIndexedFieldGroup implements IELTFieldGroupContent {

  /**
   * Builds each message with no default values from its metadata's message type and version name,
   * and builds every group as this class.
   */
  public static final IELTIndexedFieldGroupFactory ContentFactory_ = new IELTIndexedFieldGroupFactory() {
    @Override
    public ELTMessage createMessage(ELTIndexedMessageMetaData messageMetadata) {
      return ELTMessageFactory.createMessageWithoutDefaultValues(messageMetadata.getMessageType(),
                                                                 messageMetadata.getProtocolVersionMetadata().getVersionName());
    }

    @Override
    public ELTIndexedFieldGroup createFieldGroup(ELTIndexedFieldGroupMetaData groupMetadata) {
      return new ELTFieldGroupContentIndexed(groupMetadata);
    }
  };

  /**
   * Returns a new factory that owns its own ELTMessageCache. Messages come from that cache, keyed
   * by the metadata ID, instead of being built each time; groups are still built as this class.
   */
  public static final IELTIndexedFieldGroupFactory createCachingFactory() {
    return new IELTIndexedFieldGroupFactory() {
      ELTMessageCache cache_ = ELTMessageCache.createCache();

      @Override
      public ELTMessage createMessage(ELTIndexedMessageMetaData messageMetadata) {
        return cache_.getMessage(messageMetadata.ID);
      }

      @Override
      public ELTIndexedFieldGroup createFieldGroup(ELTIndexedFieldGroupMetaData groupMetadata) {
        return new ELTFieldGroupContentIndexed(groupMetadata);
      }
    };
  }

  /**
   * Builds content without setting thisGroup or superGroup, so getThisGroup returns null until
   * setThisGroup is called.
   */
  protected ELTFieldGroupContentIndexed(ELTIndexedFieldGroupMetaData groupMetadata) {
    super(groupMetadata);
  }

  /**
   * The base class calls this whenever it needs a nested group; the two-argument constructor gives
   * the child its own wrapper and points it at this group's wrapper.
   */
  @Override
  protected final ELTIndexedFieldGroup createSubgroup(ELTIndexedFieldGroupMetaData groupMetadata) {
    return new ELTFieldGroupContentIndexed(groupMetadata, this);
  }

  /**
   * Builds child content: a new ELTFieldGroup wrapping this becomes thisGroup, and superGroup is
   * the parent's wrapper, so getSuperGroup on the child returns the parent's wrapper rather than
   * the parent content.
   */
  protected ELTFieldGroupContentIndexed(ELTIndexedFieldGroupMetaData groupMetadata,
                                        ELTFieldGroupContentIndexed supergroup) {
    super(groupMetadata, supergroup);
    ELTFieldGroup thisTypedGroup = new ELTFieldGroup(this);
    setThisGroup(thisTypedGroup);
    setSuperGroup(supergroup.getThisGroup());
  }

  /**
   * Builds message-level content for an existing wrapper. The metadata is looked up from the
   * registry by version name and message type, then tags 8, 16586 and 35 are filled with the
   * version name, the wire version name and the message type.
   */
  public ELTFieldGroupContentIndexed(ELTFieldGroup thisGroup, String protocolVersionName, String messageType) {
    super(ELTIndexedProtocolVersionRegistry.getInstance().getProtocolVersion(protocolVersionName)
                                           .getMessageMetadata(messageType));

    setThisGroup(thisGroup);
    ELTIndexedProtocolVersion protocolVersionMetadata = ELTIndexedProtocolVersionRegistry.getInstance()
                                                                                         .getProtocolVersion(protocolVersionName);
    createFieldByTag(8).setValue(protocolVersionMetadata.getVersionName());
    createFieldByTag(16586).setValue(protocolVersionMetadata.getWireVersionName());
    createFieldByTag(35).setValue(messageType);
  }

  @Override
  public synchronized ELTFieldGroupContentIndexed clone() {
    // The copy gets a fresh wrapper around itself, so the clone's thisGroup does not point at the
    // original's wrapper.
    ELTFieldGroupContentIndexed fieldGroup = (ELTFieldGroupContentIndexed)super.clone();
    fieldGroup.thisGroup = new ELTFieldGroup(fieldGroup);
    return fieldGroup;
  }

  @Override
  public synchronized void setGroupTag(int tag) {
    // The group tag comes from the metadata fixed at construction, so any change is refused.
    throw new IllegalStateException("This conent doesn't allow to change field group metadata");
  }

  @Override
  public synchronized void addField(ELTField field) {
    // Slot 0 never holds a field: a result of 0 or less means the tag has no slot in this
    // metadata, and the field goes to the non-metadata collection instead. A field whose tag has a
    // slot replaces whatever was in that slot.
    int groupFieldIndex = metadata_.getGroupFieldIndexByTag(field.tag());
    if (groupFieldIndex > 0) {
      fields_[groupFieldIndex] = field;
    }
    else
    {
      putNonMetadataField(field);
    }

  }

  @Override
  public synchronized void addFieldGroup(ELTFieldGroup group) {
    // There are three cases. Indexed content built from this group's own subgroup metadata is
    // linked directly. Indexed content from other metadata is copied. Any other content is copied,
    // and the caller's wrapper is then rebound to the new indexed content.
    if (group.getInternalContent() instanceof ELTFieldGroupContentIndexed) {
      ELTFieldGroupContentIndexed indexedGroup = (ELTFieldGroupContentIndexed)group.getInternalContent();
      // Message-level content cannot become a subgroup.
      if (indexedGroup.metadata_.isItMsgMetaData()) {
        throw new IllegalStateException("There was attempt to add main indexed group to another one.");
      }
      // Metadata is compared by identity. A group built under another message or version has a
      // different metadata object even for the same tag, so its fields are copied into a fresh
      // subgroup and the caller's wrapper stays bound to its old content.
      if (metadata_.getSubgroupMetadataByTag(indexedGroup.metadata_.getGroupTag()) != indexedGroup.metadata_) {
        ELTFieldGroupContentIndexed addedSubgroup = (ELTFieldGroupContentIndexed)addSubgroupByTag(group.getGroupTag());
        ELTFieldGroupContentUtils.addFieldsFromGroup(group.getInternalContent(), addedSubgroup, true);
      } else {
        final int fieldIndex = metadata_.getGroupFieldIndexByTag(indexedGroup.metadata_.getGroupTag());
        // Subgroup lists are held per slot of the count field; subgroups_ may be null when no
        // subgroup has been added.
        ELTIndexedFieldGroup[] indexedSubgroups = null == subgroups_ ? null : subgroups_[fieldIndex];
        if (null != indexedSubgroups) {
          // This identity check keeps the same content object from being linked twice.
          for (ELTIndexedFieldGroup addedGroup : indexedSubgroups) {
            if (addedGroup == indexedGroup) {
              //already there.
              return;

            }
          }
        }
        addSubgroupList(indexedGroup.metadata_.getGroupTag(), new ELTIndexedFieldGroup[]{indexedGroup});
      }
    } else {
      // Copying must run before setInternalContent, because addFieldsFromGroup reads from the
      // group's old content. After the swap, the caller's wrapper is backed by the new subgroup,
      // which already names that wrapper as its thisGroup.
      ELTFieldGroupContentIndexed addedSubgroup = (ELTFieldGroupContentIndexed)addSubgroupByTag(group.getGroupTag());
      addedSubgroup.setThisGroup(group);
      ELTFieldGroupContentUtils.addFieldsFromGroup(group.getInternalContent(), addedSubgroup, true);
      group.setInternalContent(addedSubgroup);
    }
  }

  @Override
  public synchronized ELTFieldGroup addFieldGroup(int groupTag) {
    // Delegating to addFieldGroup(ELTFieldGroup) means the returned wrapper goes through the same
    // linking rules.
    ELTFieldGroup newGroup = new ELTFieldGroup(groupTag);
    addFieldGroup(newGroup);
    return newGroup;
  }

  /**
   * Does nothing: the first field is fixed by the metadata as slot 1, and getFirstFieldInGroup
   * reads that slot.
   */
  @Override
  public final void markFirstFieldInGroup(int tag) {
  }

  @Override
  public ELTField getFirstFieldInGroup() {
    return getFieldByGroupFieldIndex(1);
  }

  @Override
  public final synchronized void detachFromSuperGroup() {
    // Top-level content has no parent, so there is nothing to detach from; otherwise removal is
    // left to the parent wrapper.
    if (null == superGroup) {
      return;
    }
    superGroup.removeFieldGroup(getThisGroup());
  }

  @Override
  public final void setSuperGroup(ELTFieldGroup supergroup) {
    this.superGroup = supergroup;
  }

  /**
   * Keeps superGroup in step with the base-class owner: it is the owner's wrapper when attached
   * and null when detached. The cast expects every owner to be this class, which holds for groups
   * built by createSubgroup.
   */
  @Override
  protected final void setIndexedOwner(ELTIndexedFieldGroup owner) {
    super.setIndexedOwner(owner);
    if (null != owner) {
      setSuperGroup(((ELTFieldGroupContentIndexed)owner).getThisGroup());
    }
    else
    {
      setSuperGroup(null);
    }
  }

  @Override
  public ELTFieldGroup getThisGroup() {
    return thisGroup;
  }

  @Override
  public void setThisGroup(ELTFieldGroup group) {
    this.thisGroup = group;
  }

  @Override
  public final synchronized int getGroupTag() {
    return metadata_.getGroupTag();
  }

  @Override
  public final synchronized ELTFieldGroup getSuperGroup() {
    return superGroup;
  }

  /**
   * Returns the wrapper of the subgroup at position idx among those under groupTag, or null when
   * there is none.
   */
  @Override
  public synchronized ELTFieldGroup getFieldGroup(int groupTag, int idx) {
    ELTFieldGroup group = null;
    ELTFieldGroupContentIndexed intGroup = (ELTFieldGroupContentIndexed)getSubgroupByTag(groupTag, idx);
    if (null != intGroup)
      group = intGroup.getThisGroup();
    return group;
  }

  /**
   * Yields each field and, right after each repeating-group count field, an Iterator over that
   * group's wrappers.
   */
  @Override
  public final synchronized Iterator<Object> getContent() {
    return new  HighLevelGroupContentIterator();
  }

  @Override
  public synchronized Iterator<ELTFieldGroup> getFieldGroups(int groupTag) {
    return new GroupsIterator(groupTag);
  }

  @Override
  public synchronized int getFieldGroupCount(int groupTag) {
    return getSubgroupCountByTag(groupTag);
  }

  /**
   * A field that exists but is not set counts as unset.
   */
  @Override
  public final synchronized boolean isFieldSet(int tag) {
    return getFieldIfSet(tag) != null;
  }

  @Override
  public synchronized void setFields(String fieldsData) throws BadInputStreamException, IOException {
    try {
      // Parses the text straight into this content; parser failures are rethrown as
      // BadInputStreamException.
      ELTIndexedFixParserUtils.parse(fieldsData, this);
    } catch (ELTIndexedFixParserException e) {
      throw new BadInputStreamException(e);
    }
  }

  @Override
  public synchronized boolean equals(Object field_group) {
    boolean result = false;
    // Only other indexed content can be equal; the field comparison itself is done by the base
    // class.
    if (field_group instanceof ELTFieldGroupContentIndexed) {
      result = super.equals((ELTFieldGroupContentIndexed)field_group);
    }
    return result;
  }

  @Override
  @Nonnull
  public synchronized ELTField getField(int tag) {
    // Never returns null: a missing field is made by createFieldByTag, so a read can add a field
    // to the group.
    ELTField field = getFieldByTag(tag);
    if (null == field)
      field =  createFieldByTag(tag);
    return field;
  }

  /**
   * Returns null instead of creating a missing field.
   */
  @Override
  public ELTField getFieldAsIs(int tag) {
    return getFieldByTag(tag);
  }

  @Override
  public final synchronized Object removeField(int tag) {
    Object removedObject = getFieldByTag(tag);
    if (null != removedObject)
      removeFieldByTag(tag);

    // For a repeating-group count tag, the return value is replaced by an iterator over the
    // subgroups that are still attached, so the caller receives the groups rather than the count
    // field. The subgroups themselves are not removed here.
    if (metadata_.isItSubgroupTag(tag))
      removedObject = new GroupsIterator(tag);

    return removedObject;
  }

  @Override
  public final synchronized void removeFieldGroups(int groupTag) {
    // Each wrapper's superGroup is cleared before the list is dropped, so removed groups no longer
    // point back here.
    final Iterator<ELTFieldGroup> subgroups = getFieldGroups(groupTag);
    while (subgroups.hasNext()) {
      ELTFieldGroup subgroup = subgroups.next();
      subgroup.setSuperGroup(null);
    }
    removeSubgroupsByTag(groupTag);
  }

  @Override
  public final synchronized void detachFieldGroups(int groupTag) {
    removeFieldGroups(groupTag);
    // After removal, sets the count field to 0, creating the field if it is missing.
    createFieldByTag(groupTag).setValue(0);
  }

  @Override
  public final synchronized void removeFieldGroup(ELTFieldGroup group) {
    // Content that is not indexed, message-level content and content from other metadata are all
    // ignored without error. Otherwise, every position in the tag's list that holds this exact
    // content object is passed to removeSubgroupByTag.
    if (group.getInternalContent() instanceof ELTFieldGroupContentIndexed) {
      ELTFieldGroupContentIndexed indexedGroup = (ELTFieldGroupContentIndexed)group.getInternalContent();
      if (indexedGroup.metadata_.isItMsgMetaData() ||
          (metadata_.getSubgroupMetadataByTag(indexedGroup.metadata_.getGroupTag()) !=
           indexedGroup.metadata_)) {
        return;
      }
      final int fieldIndex = metadata_.getGroupFieldIndexByTag(indexedGroup.metadata_.getGroupTag());
      ELTIndexedFieldGroup[] subgroups = null == subgroups_ ? null : subgroups_[fieldIndex];
      if (null != subgroups) {
        for (int i = 0, n = subgroups.length; i < n; i++) {
          if (subgroups[i] == indexedGroup) {
            removeSubgroupByTag(indexedGroup.getGroupTag(), i);
          }
        }
      }

    }
  }

  @Override
  public final synchronized ELTField getFieldIfSet(int tag) {
    // Uses the same slot rule as addField: an index above 0 reads fields_, anything else reads the
    // non-metadata collection. The result is null both for absent fields and for present but unset
    // fields.
    int fieldIndex = metadata_.getGroupFieldIndexByTag(tag);
    ELTField field = null;

    if (fieldIndex > 0) {
      field = fields_[fieldIndex];
    }
    else
    {
      field = getNonMetadataFields().get(tag);
    }

    return (field != null && field.isSet() ? field : null);
  }

  /**
   * The flag is passed on as the ordering choice: true gives the ordered, pass-through-filtered
   * walk, and false gives the plain slot walk.
   */
  @Override
  public synchronized IELTGroupFieldsIterator getFields(boolean returnGroupsOnly) {
    return new GroupFieldsIterator(returnGroupsOnly);
  }

  @Override
  public synchronized int getFieldCount() {
    // Counts the non-null slots of fields_, walking until the index runs past the end of the
    // array; fields in the non-metadata collection are not counted.
    int result = 0;
    for (int idx=0; ; idx++) {
      try {
        if (null != fields_[idx])
          result ++;
      } catch (ArrayIndexOutOfBoundsException ob) {
        break;
      }
    }
    return result;
  }

  /**
   * Depth-first walk over own fields. Right after a count field, it walks all fields of each
   * subgroup through nested iterators of the same kind, then resumes with the next own field. For
   * example, a count field with two subgroups of two fields each yields the count field, then four
   * subgroup fields, then the remaining own fields.
   */
  protected class GroupFieldsIterator implements IELTGroupFieldsIterator {
    boolean                       ordered_;
    Iterator<ELTField>            iterator_;
    Iterator<ELTFieldGroup>        subgroupsIterator_;
    IELTGroupFieldsIterator       subgroupFieldsIterator_;
    /**
     * Holds the iterator that produced the last field, so remove() can hand the removal back to
     * it.
     */
    Iterator<?>                   removeIterator_;
    ELTField                       next_;
    ELTField                       toRemove_;

    GroupFieldsIterator(boolean ordered) {
      ordered_ = ordered;
      iterator_ = ordered_ ? new GroupContentOrderedIterator() : new GroupContentIterator();
      subgroupsIterator_ = null;
      subgroupFieldsIterator_ = null;
    }

    @Override
    public final boolean hasNext() {
      // The found field is cached, so repeated hasNext calls do not skip ahead; toRemove_ keeps it
      // for remove().
      if (null == next_)
        toRemove_ = next_ = findNextField();
      return null != next_;
    }

    @Override
    public final ELTField next() {
      if (null == next_)
        throw new NoSuchElementException();
      ELTField nextField = next_;
      next_ = null;
      return nextField;
    }

    @Override
    public final void remove() {
      if (null != toRemove_) {
        if (null != removeIterator_) {
          removeIterator_.remove();
        }
        else
        {
          // No producing iterator is known, so removal falls back to a tag lookup in this group.
          final ELTField toRemove = toRemove_;
          removeFieldByTag(toRemove.tag());
        }
        toRemove_ = null;
      }
    }

    @Override
    public final ELTFieldGroup getGroup() {
      // Reports the group that owns the current position: the nested iterator's group while inside
      // a subgroup, otherwise this group.
      return (subgroupFieldsIterator_ == null) ? getThisGroup() : subgroupFieldsIterator_.getGroup();
    }

    private ELTField findNextField() {
      // Reset on every search; each branch that returns a field sets it again to the iterator that
      // produced that field.
      removeIterator_ = null;
      if (null == subgroupsIterator_) {
        if (iterator_.hasNext()) {
          ELTField field = iterator_.next();
          // A count field starts the subgroup walk on the next call, but the count field itself is
          // returned first.
          if (metadata_.isItSubgroupTag(field.tag())) {
            subgroupsIterator_ = new GroupsIterator(field.tag());
          }
          removeIterator_ = iterator_;
          return field;
        }
        return null;
      }
      if (null == subgroupFieldsIterator_) {
        if (subgroupsIterator_.hasNext()) {
          subgroupFieldsIterator_ =
              ((ELTFieldGroupContentIndexed)subgroupsIterator_.next().getInternalContent()).getFields(ordered_);
        }
        else
        {
          // All subgroups are done, so the fall-through call below goes back to own fields.
          subgroupsIterator_ = null;
        }
      }
      if (null != subgroupFieldsIterator_)
      {
        if (subgroupFieldsIterator_.hasNext()) {
          removeIterator_ = subgroupFieldsIterator_;
          return subgroupFieldsIterator_.next();
        }
        subgroupFieldsIterator_ = null;
      }
      // Nothing was found in this pass, because a subgroup or the subgroup list just ran out.
      // next_ is still null here, so hasNext runs findNextField again and next hands its result
      // back. Each exhausted subgroup adds one level of recursion.
      if (hasNext())
        return next();
      return null;
    }
  }

  /**
   * Mixed walk whose elements are either an ELTField or an Iterator of ELTFieldGroup. For a count
   * field with two subgroups, the sequence is the count field, then one iterator yielding both
   * wrappers, then the next field.
   */
  protected class HighLevelGroupContentIterator implements Iterator<Object> {
    Iterator<? extends Object> iterator_;
    Iterator<? extends Object> subgroupsIterator_;

    HighLevelGroupContentIterator () {
      iterator_ = new GroupContentIterator();
      subgroupsIterator_=null;
    }

    @Override
    public final boolean hasNext() {
      // A pending group iterator is reported without calling the field iterator's hasNext, because
      // that call advances it.
      return null != subgroupsIterator_ ? true : iterator_.hasNext();
    }

    @Override
    public final Object next() {
      if (null != subgroupsIterator_)
      {
        Object value = subgroupsIterator_;
        subgroupsIterator_ = null;
        return value;
      }
      Object subgroupStartField = iterator_.next();
      ELTField nextField = (ELTField)subgroupStartField;
      if (metadata_.isItSubgroupTag(nextField.tag())) {
        subgroupsIterator_ = new GroupsIterator(nextField.tag());
      }
      return subgroupStartField;
    }

    @Override
    public final void remove() {
      // Always acts on the inner field iterator. Right after a group-iterator element, that
      // iterator's last field is still the preceding count field, so the count field is what gets
      // removed.
      iterator_.remove();
    }

  }

  /**
   * Plain walk over slots 1 up to the metadata index size, then over the non-metadata fields.
   * hasNext searches ahead on every call, so each hasNext must be matched by exactly one next or
   * fields are skipped.
   */
  protected class GroupContentIterator implements Iterator<ELTField> {
    int                       maxIdx_;
    int                       idx_;
    ELTField                   next_;
    Iterator<ELTField>        removeIterator_ = null;
    ELTField                   toRemove_ = null;
    Iterator<ELTField>        nonMetadataFieldsIt_;

    GroupContentIterator() {
      maxIdx_ = metadata_.getIndexSize();
      // Slot 0 is never used, so scanning starts at 1.
      idx_ = 1;
      nonMetadataFieldsIt_ = getNonMetadataFields().iterator();
    }

    @Override
    public final boolean hasNext() {
      return (toRemove_ = next_ = findNextField()) != null;
    }

    @Override
    public final ELTField next() {
      if (null == next_)
        throw new NoSuchElementException();
      ELTField nextField = next_;
      next_ = null;
      return nextField;
    }

    private ELTField findNextField() {
      ELTField field = null;
      removeIterator_ = null;
      if(idx_ < maxIdx_) {
        for (; idx_ < maxIdx_; idx_ ++) {
          if (doesFieldExistByGroupFieldIndex(idx_)) {
            field = getFieldByGroupFieldIndex(idx_);
            // Steps past the found slot here, because break skips the loop's own increment.
            idx_ ++;
            break;
          }
        }
        // The call that runs out of slots can already return the first non-metadata field.
        // removeIterator_ stays null in that case, so remove() takes that field out by tag.
        if (null == field && null != nonMetadataFieldsIt_ && nonMetadataFieldsIt_.hasNext()) {
          field = nonMetadataFieldsIt_.next();
        }
      }
      else {
        if (null != nonMetadataFieldsIt_ && nonMetadataFieldsIt_.hasNext()) {
          // Later non-metadata fields are removed through their own iterator.
          removeIterator_ = nonMetadataFieldsIt_;
          field = removeIterator_.next();
        }
      }
      return(field);
    }

    @Override
    public final void remove() {
      if (null != toRemove_) {
        if (null != removeIterator_) {
          removeIterator_.remove();
        }
        else
        {
          removeFieldByTag(toRemove_.tag());
        }
        toRemove_ = null;
      }
    }

  }

  /**
   * Runs the same slot walk, but the tag 10 field is held back and returned last. Non-metadata
   * fields are included only if pass-through was enabled when the iterator was built, and then
   * only for tags the controller allows. hasNext searches ahead on every call here too.
   */
  protected class GroupContentOrderedIterator implements Iterator<ELTField> {
    private int                           maxIdx;
    private int                           idx;
    private ELTField                       next;
    private ELTField                       toRemove = null;
    private final Iterator<ELTField>      nonMetadataFieldsIt;
    private ELTField                       deferredField = null;

    public GroupContentOrderedIterator () {
      maxIdx = metadata_.getIndexSize();
      idx = 1;
      // Pass-through state is read once here; turning it on or off later does not change this
      // iterator.
      if (ELTPassThroughController.getInstance().isEnabled()) {
        nonMetadataFieldsIt = getNonMetadataFields().iterator();
      } else {
        nonMetadataFieldsIt = null;
      }
    }

    @Override
    public final boolean hasNext() {
      return (toRemove = next = findNextField()) != null;
    }

    @Override
    public final ELTField next() {
      if (null == next)
        throw new NoSuchElementException();
      ELTField nextField = this.next;
      next = null;
      return nextField;
    }

    private ELTField findNextField() {
      ELTField field = null;
      while (idx < maxIdx) {
        if (doesFieldExistByGroupFieldIndex(idx)) {
          field = getFieldByGroupFieldIndex(idx);
          idx ++;
          break;
        }
        idx ++;
      }
      if (field != null && field.tag() == 10) { // checksum tag ...
        // The recursive call goes on scanning from the next slot, while the held field waits in
        // deferredField.
        deferredField = field;
        field = findNextField(); // skip checksum ...
      }
      // Non-metadata fields come only after all slots are used up; tags the controller rejects are
      // skipped and never reach the caller.
      if (field == null && nonMetadataFieldsIt != null) {
        ELTPassThroughController controller = ELTPassThroughController.getInstance();
        while (nonMetadataFieldsIt.hasNext()) {
          field = nonMetadataFieldsIt.next();
          if (controller.isFieldAllowedForPassThrough(field.tag())) { break; }
          field = null;
        }
      }
      // Reached only once the slots and the allowed non-metadata fields are exhausted, which makes
      // the held tag 10 field the last one returned. Clearing deferredField stops it from being
      // returned twice.
      if (field == null && deferredField != null) {
        field = deferredField;
        deferredField = null;
      }
      return(field);
    }

    @Override
    public final void remove() {
      if (toRemove != null) {
        int toRemoveTag = toRemove.tag();
        // A tag with an index in the metadata came from the indexed scan, and the deferred tag-10
        // field is also indexed, so both are removed by tag. Otherwise it came from the
        // non-metadata iterator.
        if (metadata_.getGroupFieldIndexByTag(toRemoveTag) > 0 || toRemoveTag == 10) {
          removeFieldByTag(toRemove.tag());
        } else {
          nonMetadataFieldsIt.remove();
        }
        toRemove = null;
      }
    }

  }

  /**
   * Walks the subgroup array fetched at construction, so count is fixed at that moment, and a null
   * list gives an empty walk. next does no bounds check, so callers must check hasNext first.
   */
  protected class GroupsIterator implements Iterator<ELTFieldGroup> {
    private int index;
    private int count;
    private ELTIndexedFieldGroup[]        groups;
    private ELTFieldGroupContentIndexed   current;

    GroupsIterator(int groupTag) {
      groups = getSubgroupListByTag(groupTag);
      index = 0;
      count = groups != null ? groups.length : 0;
    }

    @Override
    public final boolean hasNext() {
      return (index < count);
    }

    @Override
    public final ELTFieldGroup next() {
      // Returns the wrapper rather than the content, and keeps the content in current for
      // remove().
      current = (ELTFieldGroupContentIndexed)groups[index ++];
      return current.getThisGroup();
    }

    @Override
    public final void remove() {
      // Removal goes through the subgroup's parent wrapper; a subgroup with no parent is left
      // where it is.
      ELTFieldGroupContentIndexed localCurrent = current;
      if (null != localCurrent.getSuperGroup()) {
        localCurrent.getSuperGroup().removeFieldGroup(localCurrent.getThisGroup());
      }
    }

  }

  @Override
  public String getProtocolVersion() {
    // Returns the name from the metadata's protocol version, the same value the message-level
    // constructor writes to tag 8.
    return metadata_.getProtocolVersionMetadata().getVersionName();
  }

  /**
   * Wrapper through which callers see this content; it is set by the child constructor, clone, the
   * adoption path of addFieldGroup, or setThisGroup.
   */
  private ELTFieldGroup thisGroup;
  /**
   * Wrapper of the parent group. It is set by the child constructor and setIndexedOwner, and
   * removeFieldGroups clears it on the wrappers it removes.
   */
  private ELTFieldGroup superGroup;

}
