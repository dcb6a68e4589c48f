/*
 * Holds one FIX field group as a hash map from tag to content. Each map value is either a plain
 * ELTField or an ArrayList whose slot 0 is the counter field and whose remaining slots are
 * subgroup ELTFieldGroups. Iterators walk this map with the marked first field forced to the
 * front, and can descend into subgroups. Parsing from a tag=value string, writing and reading in
 * an externalized binary form, and cloning all rebuild the same map layout. Public mutators and
 * most accessors synchronize on this instance.
 */
package com.zalrizo.eltrader.message.fieldgroup;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTIllegalFieldException;
import com.zalrizo.eltrader.message.IELTGroupFieldsIterator;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParserException;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParserInputStreamFromString;
import com.zalrizo.eltrader.message.fieldgroup.indexed.ELTIndexedFixParserUtils;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.eltrader.util.ELTAsciiUtilityFunctions;
import com.zalrizo.util.BadInputStreamException;
import com.zalrizo.util.DefaultEqualComparator;
import com.zalrizo.util.EmptyIterator;
import com.zalrizo.util.map.IntToObjectHashMap;
import com.zalrizo.util.value.Value;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/***
 * This class stores FieldGroup's content in a map with tags as keys. Group tags and
 * fields belonging directly to the group are stored simply as ELTFields in a map (keyed
 * by field tag). Subgroups are stored as marked by group tag lists: list beginning with
 * the counting field, and followed by the subgroup instances.
 * 
 */

public final class ELTFieldGroupContentMapped implements IELTFieldGroupContent, Cloneable {

	/**
	 * The enclosing group this group was added to. It is set by addFieldGroup of the parent and
	 * cleared when the group is removed or detached; it is null for a top-level or free-standing
	 * group.
	 */
	protected ELTFieldGroup superGroup_;

	/**
	 * The ELTFieldGroup wrapper that owns this content. It is handed to subgroups as their super
	 * group and reported by the field iterators.
	 */
	protected ELTFieldGroup thisGroup_;

	/**
	 * Maps each tag to an ELTField, or to an ArrayList of [counter field, subgroup1, subgroup2,
	 * ...]. The counter's value is kept equal to the number of subgroups in the list.
	 */
	protected IntToObjectHashMap<Object> content_;

	/**
	 * Tag identifying the field group
	 */
	protected int groupTag_;

	/**
	 * The field that iteration yields first. It is held by identity, so it must be the very object
	 * stored in content_.
	 */
	protected ELTField firstFieldInGroup_;

	public ELTFieldGroupContentMapped(ELTFieldGroup thisGroup_) {
		// Group tag 0 denotes a group taken directly from a message, not a repeating subgroup; 5
		// is the initial map capacity.
		this(thisGroup_, 0, 5);
	}

	public ELTFieldGroupContentMapped(ELTFieldGroup thisGroup_, int groupTag_) {
		this(thisGroup_, groupTag_, 5);
	}

	public ELTFieldGroupContentMapped(ELTFieldGroup thisGroup_,
			int groupTag_,
			int initialCapacity) {
		setThisGroup(thisGroup_);
		this.groupTag_ = groupTag_;
		content_ = createContent(initialCapacity);
	}

	protected IntToObjectHashMap<Object> createContent(int size) {
		// A load factor of 1.0 fills the table before it grows. The comparator makes map equality
		// compare field values rather than only field identity.
		IntToObjectHashMap<Object> result = new IntToObjectHashMap<Object>(size, 1.0f);
		result.setEqualComparator(ContentComparator.getThisInstance());
		return result;
	}

	public synchronized Object clone() {
		Object result = null;
		try {
		// super.clone copies every field shallowly, including superGroup_. The steps below then
		// give the clone its own map and its own wrapper.
		ELTFieldGroupContentMapped result_local = (ELTFieldGroupContentMapped)super.clone();
		result_local.content_ = createContent(this.content_.size());
		ELTFieldGroupContentUtils.addFieldsFromGroup(this, result_local, false);
		if (this.firstFieldInGroup_ != null) {
			// The clone's first field is re-pointed to the clone's own entry for that tag. Keeping
			// the original object would break the identity checks in GroupContentIterator.
			result_local.firstFieldInGroup_ = (ELTField)result_local.content_.get(this.firstFieldInGroup_.tag());
		}
		/*
		 * ELTFieldGroup pointers should also be updated.
		 */
		result_local.thisGroup_ = new ELTFieldGroup(result_local);
		result = result_local;
		}
		catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	public synchronized void setGroupTag(int groupTag) {
		this.groupTag_ = groupTag;
	}

	@SuppressWarnings("unchecked")
	public synchronized void addFieldGroup(ELTFieldGroup elementGroup) {
		// Adds a subgroup under its own group tag. When no list exists yet, a list [counter=1,
		// group] is created. When a list exists, the group is appended only if that same instance
		// is not already present.
		int tag = elementGroup.getGroupTag();
		
		Object elt = content_.get(tag);
		ArrayList<Object> lst = (elt instanceof ArrayList ? (ArrayList<Object>) elt : null);
		if (lst == null) {
			// Any plain field stored under the group tag is dropped, so the new list can take its
			// place.
			removeField(elementGroup.getGroupTag());
		}
		
		boolean add = true;
		if (null != lst) {
			// Duplicates are detected by identity, so the same group object is never listed twice.
			for (Object x : lst) {
				if (x == elementGroup) {
					add = false;
					break;
				}
			}
			// The count is set before the append, so it uses the current size. For example,
			// [counter, g1] has size 2, so the counter becomes 2 and then g2 is added.
			if (add) {
				// Increase the count
				((ELTField)lst.get(0)).getValue().setValue(lst.size());
			}
		} else {
			lst = new ArrayList<Object>(2);
			ELTField field1 = new ELTField(elementGroup.getGroupTag());
			field1.getValue().setValue( 1 );
			lst.add(field1);
			content_.put(tag, lst);
		}
		if (add) {
			// The parent link is set only when the group is actually appended.
			elementGroup.setSuperGroup(this.getThisGroup());
			lst.add(elementGroup);
		}
	}

	public synchronized ELTFieldGroup addFieldGroup(int groupTag) {
		ELTFieldGroup newGroup = new ELTFieldGroup(groupTag);
		addFieldGroup(newGroup);
		return newGroup;
	}

	public synchronized void markFirstFieldInGroup(int fieldTag) {
		Object element = getElement(fieldTag);
		// Only a plain field qualifies. A tag holding a subgroup list, or an absent tag, raises
		// ELTIllegalFieldException.
		if (null == element || !(element instanceof ELTField)) {
			throw new ELTIllegalFieldException("Cannot mark field " + fieldTag + 
					" as the first field in group " + groupTag_ +
					". The field is not present in the group.");
		} else {
			// ELTFieldGroup is directly from a fix message
			if (0 == this.groupTag_) {
				// Group tag 0 marks a top-level message group. Ordering its fields by a first
				// field is rejected.
				throw
					new ELTIllegalFieldException("First field has to be marked only in subgroups.");
			}

			firstFieldInGroup_ = (ELTField)element;
		}
	}

	public ELTField getFirstFieldInGroup() {
		return firstFieldInGroup_;
	}

	public final synchronized void detachFromSuperGroup() {
		if (null == superGroup_) return;
		// Detaching goes through the parent's removeFieldGroup, which drops this group from the
		// list, clears superGroup_ and recounts.
		superGroup_.removeFieldGroup(getThisGroup());
	}

	public final void setSuperGroup(ELTFieldGroup superGroup) {
		this.superGroup_ = superGroup;
	}

	public final void setThisGroup(ELTFieldGroup thisGroup) {
		this.thisGroup_ = thisGroup;
	}

	public final ELTFieldGroup getThisGroup() {
		return thisGroup_;
	}

	public final synchronized int getGroupTag() {
		return groupTag_;
	}

	public final synchronized ELTFieldGroup getSuperGroup() {
		return superGroup_;
	}

	public synchronized ELTFieldGroup getFieldGroup(int groupTag, int groupNumber) {
		try {
			// groupNumber is zero-based. A tag holding a plain field, or an index past the end,
			// yields null through the caught exceptions.
			ArrayList<?> lst = (ArrayList<?>)content_.get(groupTag);
			if (lst == null) return null;
			// The +1 skips the counter field in slot 0. For example, groupNumber 0 reads slot 1.
			return (ELTFieldGroup)lst.get(groupNumber + 1);
		} catch (IndexOutOfBoundsException e) {
			return null;
		} catch (ClassCastException e) {
			return null;
		}
	}

	protected class HighLevelGroupContentIterator implements Iterator<Object> {
		Iterator<?> iterator_;
		Iterator<?> subgroupsIterator_;

		/**
		 * Yields the map's elements in GroupContentIterator order. A subgroup list is turned into
		 * two consecutive items: its counter field, then a GroupsIterator over its subgroups.
		 */
		HighLevelGroupContentIterator() {
			iterator_ = new GroupContentIterator();
			subgroupsIterator_ = null;
		}

		public final boolean hasNext() {
			return (null != subgroupsIterator_ || iterator_.hasNext());
		}

		public final Object next() {
			Object result;

			if (null != subgroupsIterator_) {
				result = subgroupsIterator_;
				subgroupsIterator_ = null;
			} else {
				result = iterator_.next();

				// The GroupsIterator is parked in subgroupsIterator_, so hasNext stays true until
				// the next call returns it.
				if (result instanceof ArrayList) {
					ArrayList<?> lst = (ArrayList<?>)result;
					subgroupsIterator_ = new GroupsIterator(lst);
					// Get the group counting field
					result = lst.get(0);
				}
			}

			return result;
		}

		public final void remove() {
			iterator_.remove();
		}
	}

	public final synchronized Iterator<Object> getContent() {
		return new HighLevelGroupContentIterator();
	}

	/**
	 * Yields every map value exactly once, with firstFieldInGroup_ moved to the front. It buffers
	 * one value in cursor_ and skips the first field's own slot when it comes round. For example,
	 * map order A, B, F with F as first field yields F, A, B.
	 */
	protected class GroupContentIterator implements Iterator<Object> {
		Iterator<?> iterator_;
		Object cursor_;

		boolean atStart_;

		boolean passedFirstFieldInGroup_;

		GroupContentIterator() {
			iterator_ = content_.values().iterator();
			// Without a marked first field, passedFirstFieldInGroup_ starts true and values come
			// straight from the map.
			atStart_ = (null != firstFieldInGroup_);
			passedFirstFieldInGroup_ = (null == firstFieldInGroup_);
		}

		public final boolean hasNext() {
			return iterator_.hasNext();
		}

		public final Object next() {
			Object result;

			if (atStart_) {
				cursor_ = iterator_.next();
				atStart_ = false;
				if (cursor_ == firstFieldInGroup_) {
					passedFirstFieldInGroup_ = true;
				}
				result = firstFieldInGroup_;
			} else if (passedFirstFieldInGroup_) {
				result = iterator_.next();
			} else {
				// Returns the buffered value and reads ahead one. If the buffered value is the
				// first field, already yielded at the start, the read-ahead value is returned
				// instead.
				result = cursor_;
				cursor_ = iterator_.next();
				if (result == firstFieldInGroup_) {
					result = cursor_;
					passedFirstFieldInGroup_ = true;
				}
			}

			return result;
		}

		public final void remove() {
			iterator_.remove();
		}

	}


	protected static class GroupsIterator implements Iterator<ELTFieldGroup> {
		private List<?> list;
		
		private Iterator<?> iterator;
		
		private ELTFieldGroup currentGroup;
		
		/**
		 * A null list gives an empty iterator. Otherwise the counter field is skipped, so only
		 * subgroups are returned.
		 */
		GroupsIterator(ArrayList<?> lst) {
			this.list = lst;
			if (null != lst) {
				iterator = lst.iterator();
				// Skip the group counting field.
				iterator.next();
			} else {
				iterator = EmptyIterator.getInstance();
			}	
		}

		public final boolean hasNext() {
			return iterator.hasNext();
		}
		public final ELTFieldGroup next() {
			currentGroup = (ELTFieldGroup)iterator.next();
			return currentGroup;
		}
		/**
		 * Removing through this iterator also clears the group's parent link and lowers the
		 * counter by one.
		 */
		public final void remove() {
			iterator.remove();
			currentGroup.setSuperGroup(null);
			// Update the counter field; the number is stored in the first field
			ELTValue counter = ((ELTField)list.get(0)).getValue();
			counter.setValue(counter.intValue() - 1);
		}
	}

	public synchronized Iterator<ELTFieldGroup> getFieldGroups(int groupTag) {
		ArrayList<?> lst;

		try {
			// A tag holding a plain field gives null, while an absent tag gives an empty iterator.
			lst = (ArrayList<?>)content_.get(groupTag);
		} catch (ClassCastException e) {
			return null;
		}

		return new GroupsIterator(lst);
	}

	public synchronized int getFieldGroupCount(int groupTag) {
		ArrayList<?> lst;

		try {
			lst = (ArrayList<?>)content_.get(groupTag);
		} catch (ClassCastException e) {
			return 0;
		}

		// The count comes from the list length minus the counter slot, not from the counter's
		// value. An absent tag gives 0.
		return (null == lst ? 0 : lst.size() - 1);
	}

	public final synchronized boolean isFieldSet(int tag) {
		Object element = getFieldIfSet(tag);
		return element != null;
	}

	public synchronized void setFields(String s)
	throws BadInputStreamException, IOException {
		ELTIndexedFixParserInputStreamFromString is = new ELTIndexedFixParserInputStreamFromString(s);

		Calendar cal = Calendar.getInstance();

		ELTField currentField = null;
		ELTField field = null;
		// An EOFException from the parser is caught without action, so the fields read so far are
		// kept. A parser error is logged and rethrown as BadInputStreamException.
		try {
			while (true) {
				// A hint of -1 means the input ended before another tag, so parsing stops.
				int hint = ELTIndexedFixParserUtils.readTagTillEqualsNoEOFException(is);
				if (hint == -1) {
					// End of input
					break;
				}
				int currentTag = ELTIndexedFixParserUtils.parseTag(is, hint);
	
				// When the previous field declares a length, the next value is read as exactly
				// that many bytes, so raw data may contain SOH. Tag 9, the FIX body length, is
				// excluded so its value is not taken as the size of the next field.
				int topHint;
				// The preceding field's value gives the length of the raw data to read
				if (currentField != null
						&& currentField.tag() != 9
								&& (currentField.type() == Value.typeRawDataLen
								|| currentField.type() == Value.typeLength)) {
					topHint =
						ELTIndexedFixParserUtils.readRawDataValueNoEOFException(is, currentTag, currentField.integerValue());
				} else {
					topHint = ELTIndexedFixParserUtils.readTillSohNoEOFException(is);
				}
				
				if (topHint == -1) {
					// End of input
					break;
				}
				
				/***
				 * Fields are stored without validating the message.
				 */
				field = new ELTField(currentTag);
				
				// The one Calendar instance is reused for every date or time value parsed.
				ELTIndexedFixParserUtils.fillValue(field, is, topHint, cal);
				// addField replaces whatever is stored under the tag. A repeated tag keeps only
				// its last value, and a subgroup list under that tag is overwritten.
				addField(field);
				currentField = field;
			}
		} catch (EOFException ex) {
		} catch (ELTIndexedFixParserException ex) {
			ELTSystem.getLogFacility().error().write(0, ex);
			throw new BadInputStreamException(ex);
		}
	}

	public synchronized boolean equals(Object o) {
		// Equal means the same group tag and equal maps under ContentComparator. superGroup_ and
		// firstFieldInGroup_ are not compared.
		if (o instanceof ELTFieldGroupContentMapped) {
			ELTFieldGroupContentMapped iFieldGroup = (ELTFieldGroupContentMapped)o;
			return groupTag_ == iFieldGroup.groupTag_ 
			&& content_.equals(iFieldGroup.content_);
		} else {
			return false;
		}
	}

	public final synchronized void addField(ELTField field) {
		// Replaces any existing entry, including a subgroup list stored under the same tag.
		content_.put(field.tag(), field);
	}

	public synchronized ELTField getField(int tag) {
		// A missing tag is created and stored as an empty field, so even a read leaves the tag in
		// the map and raises getFieldCount. A subgroup tag returns its counter field.
		Object f = content_.get(tag);
		if (f == null) {
			synchronized (this) {
				ELTField f1 = new ELTField(tag);
				content_.put(tag, f1);
				return f1;
			} 
		} else {
			if (f instanceof ELTField)
				return (ELTField)f;
			else {
				ArrayList<?> lst = (ArrayList<?>)f;
				return (ELTField)lst.get(0);
			}
		}
	}

	public ELTField getFieldAsIs(int tag) {
		// Same lookup as getField, but a missing tag gives null and nothing is added.
		Object f = content_.get(tag);
		if (f == null) {
			return null;
		} else {
			if (f instanceof ELTField) {
				return (ELTField)f;
			} else {
				ArrayList<?> lst = (ArrayList<?>)f;
				return (ELTField)lst.get(0);
			}
		}
	}


	public final synchronized Object removeField(int tag) {
		// A plain field is returned as is. A subgroup list is returned as an iterator already past
		// its counter, so it yields the removed subgroups. An absent tag gives null.
		Object f = content_.remove(tag);
		if (f instanceof ArrayList) {
			f = ((ArrayList<?>)f).iterator();
			((Iterator<?>)f).next();
		}

		return f;
	}

	/***
	 * Remove all field groups with given group tag from this group and
	 * detach them from it.
	 * 
	 * @param groupTag group tag for fields that need to be removed
	 */
	public final synchronized void removeFieldGroups(int groupTag) {
		// Removes the whole entry, clears every subgroup's parent link, and empties the list
		// object. A plain field under the tag is left untouched.
		Object f = content_.get(groupTag);

		if (null != f && f instanceof ArrayList) {
			content_.remove(groupTag);
			ArrayList<?> lst = (ArrayList<?>)f;

			Iterator<?> iterator = (Iterator<?>)new GroupsIterator(lst);

			while (iterator.hasNext()) {
				Object x = iterator.next();
				if (x instanceof ELTFieldGroupContentMapped) {
					((ELTFieldGroupContentMapped)x).setSuperGroup(null);
				} else {
					((ELTFieldGroup)x).setSuperGroup(null);
				}
			}

			// Emptying the list also empties any earlier holder's view of it, such as the
			// HighLevelGroupContentIterator.
			lst.clear();
		}
	}

	@SuppressWarnings("unchecked")
	public final synchronized void detachFieldGroups(int groupTag) {
		// Unlike removeFieldGroups, the tag stays in the map as a list holding only its counter,
		// set to 0.
		Object f = content_.get(groupTag);

		if (null != f && f instanceof ArrayList) {
			ArrayList<Object> lst = (ArrayList<Object>)f;

			Iterator<?> iterator = (Iterator<?>)new GroupsIterator(lst);

			while (iterator.hasNext()) {
				ELTFieldGroup subgroup = (ELTFieldGroup)iterator.next();
				subgroup.setSuperGroup(null);
			}

			// Mark the group counting field with 0
			ELTField field = (ELTField)lst.get(0);
			// The counter is saved before clearing, then re-added as the only element.
			lst.clear();
			field.getValue().setValue( 0 );
			lst.add(field);
		}
	}	

	public final synchronized void removeFieldGroup(ELTFieldGroup fieldGroup) {
		int groupTag = fieldGroup.getGroupTag();
		Object f = content_.get(groupTag);

		if (f instanceof ArrayList) {
			ArrayList<?> lst = (ArrayList<?>)f;
			// List.remove drops the first element equal to the argument. The counter is then
			// recomputed from the list size, whether or not anything was removed.
			lst.remove(fieldGroup);
			fieldGroup.setSuperGroup(null);
			// Update the counter field; the number is stored in the first field
			ELTValue counter = ((ELTField)lst.get(0)).getValue();
			counter.setValue(lst.size() - 1);
		}

	}


	/***
	 * Clears field group from all fields except the non-cleanable ones.
	 */
	public final synchronized void clear() {
		// Whatever is stored under each non-cleanable tag is saved and put back after clearing,
		// whether a plain field or a subgroup list.
		final int numNonCleanable = ELTFieldGroup.NON_CLENABLE_FIELDS.length;
		Object[] nonCleanableFields = new Object[numNonCleanable];
		for (int i = 0; i < numNonCleanable; i++) {
			nonCleanableFields[i] = content_.get(ELTFieldGroup.NON_CLENABLE_FIELDS[i]);
		}
		content_.clear();

		// Restore non-cleanable values
		for (int i = 0; i < numNonCleanable; i++) {
			if (null != nonCleanableFields[i]) {
				content_.put(ELTFieldGroup.NON_CLENABLE_FIELDS[i],
						nonCleanableFields[i]);
			}
		}
		// The first-field mark survives only if its very object was among the restored entries.
		if (null != firstFieldInGroup_ && content_.get(firstFieldInGroup_.tag()) != firstFieldInGroup_) {
			firstFieldInGroup_ = null;
		}
	}

	protected final Object getElement(int tag) {
		return content_.get(tag);
	}

	/**
	 *
	 * @param elementTag
	 * @return field if the field is set; otherwise <code>null</code>.
	 */
	public final synchronized ELTField getFieldIfSet(int elementTag) {
		Object o = getElement(elementTag);
		if (o == null) {
			return null;
		}
		// For a subgroup tag, the counter field is what gets tested and returned.
		ELTField field = (o instanceof ELTField ? (ELTField)o : (ELTField)((List<?>)o).get(0));
		if (field.isSet()) {
			return field;
		} else {
			return null;
		}
	}

	/**
	 * Walks depth-first: each field of this group in GroupContentIterator order, and for a
	 * subgroup tag its counter followed by every field of each subgroup in turn, through that
	 * subgroup's own getFields.
	 */
	public synchronized IELTGroupFieldsIterator getFields(boolean flattenSubgroups) {
		return new GroupFieldsIterator();
	}

	protected class GroupFieldsIterator
	implements IELTGroupFieldsIterator {

		Iterator<?> iterator_;
		Iterator<ELTFieldGroup> subgroupsIterator_;
		IELTGroupFieldsIterator subgroupFieldsIterator_;
		ELTField next_;

		GroupFieldsIterator() {
			iterator_ = new GroupContentIterator();
			subgroupsIterator_ = null;
			subgroupFieldsIterator_ = null;
		}

		public final boolean hasNext() {
			if (null == next_) {
				next_ = nextField();
			}
			return (null != next_);
		}

		public final ELTField next() {
			if (null == next_) {
				throw new NoSuchElementException();
			}
			ELTField result = next_;
			next_ = null;
			return result;
		}

		public final void remove() {
			throw new UnsupportedOperationException("Cannot remove a field");
		}

		/**
		 * Reports this group, or delegates into the active subgroup iterator, so nested groups
		 * report their innermost group.
		 */
		public final ELTFieldGroup getGroup() {
			if (null == subgroupFieldsIterator_) {
				return getThisGroup();
			}
			return subgroupFieldsIterator_.getGroup();
		}

		private ELTField nextField() {
			Object x;
			// With no subgroup walk in progress, the next map value is taken. A list starts a
			// subgroup walk and yields its counter first.
			if (null == subgroupsIterator_) {
				if (iterator_.hasNext()) {
					x = iterator_.next();
					if (x instanceof ELTField) {
						return (ELTField)x;
					}
					ArrayList<?> lst = (ArrayList<?>)x;
					subgroupsIterator_ = new GroupsIterator(lst);
					// Get the group counting field
					return (ELTField)lst.get(0);
				}
				return null;
			} else {
				// Moves to the next subgroup when the current subgroup's fields are used up. After
				// the last subgroup, it falls back to the map.
				if (null == subgroupFieldsIterator_) {
					if (subgroupsIterator_.hasNext()) {
						subgroupFieldsIterator_ =
							subgroupsIterator_.next().getFields(false);
					} else {
						subgroupsIterator_ = null;
					}
				}

				if (null != subgroupFieldsIterator_) {
					if (subgroupFieldsIterator_.hasNext()) return subgroupFieldsIterator_.next();
					subgroupFieldsIterator_ = null;
				}
				// Re-enters hasNext, and so nextField, to continue with the next map value once a
				// subgroup list is finished.
				if (hasNext()) return next();
				return null;
			}
		}

	}

	public synchronized int getFieldCount() {
		return content_.size();
	}

	public String getProtocolVersion() {
		ELTField field = getFieldIfSet(8);
		// Tag 8 is the FIX BeginString. An empty string is returned when it is unset.
		return (field == null ? "" : field.stringValue());
	}

	/**
	 * Write field to the object output.
	 * Tag is written using writeInt(). Negative tag means that field's value type
	 * is not numeric. If a field is numeric, a boolean that denotes whether field
	 * is null follows (this information is not contained within NaN representations
	 * of double). This boolean
	 * is followed by either a value of type double (if field is not null) or
	 * nothing (if field is null). If a field is not numeric, value is stored
	 * as a byte array (AsAscii representation).
	 */
	private static void writeField (ObjectOutput oo, ELTField field) throws IOException {
		// Numeric fields write a positive tag. For example, tag 44 holding 1.5 writes 44, false,
		// 1.5, and a null numeric field writes 44, true.
		if (ELTValue.canHaveNumericRepresentation(field.getValue().type())) {
			oo.writeInt(field.tag());
			boolean isInfoReachNull = field.isNull();
			oo.writeBoolean(isInfoReachNull);
			if (!isInfoReachNull) {
				oo.writeDouble(field.doubleValue());
			}
		} else {
			// The negated tag tells readField to read an ASCII string. For example, tag 55 writes
			// -55 and then the text.
			oo.writeInt(-field.tag());
			ELTAsciiUtilityFunctions.writeStringAsAscii(oo, field.stringValue());
		}
	}


	/**
	 * Reads a single field.
	 * Tag is expected to be stored using writeInt(). Negative tag means that field's value type
	 * is not numeric. If a field is numeric, a boolean that denotes whether field
	 * is null follows (this information is not contained within NaN representations
	 * of double). This boolean
	 * is followed by either a value of type double (if field is not null) or
	 * nothing (if field is null). If a field is not numeric, value is stored
	 * as a byte array (AsAscii representation).
	 */
	private static ELTField readField (ObjectInput oi, StringBuilder stringBuilder)
	throws IOException {
		int tag = oi.readInt();
		ELTField field;
		// A positive tag selects the numeric form. The value is set only when the null flag is
		// false, so a null field stays unset.
		if (tag > 0) {
			field = new ELTField(tag);
			boolean isInfoReachNull = oi.readBoolean();
			if (!isInfoReachNull) {
				field.setValue(oi.readDouble());
			}
		} else {
			// Zero and negative tags take the string branch; the tag is negated back to positive.
			field = new ELTField(-tag);
			field.setValue(ELTAsciiUtilityFunctions.readStringAsAscii(oi, stringBuilder));
		}

		return field;
	}

	/**
	 * Layout: the first-field tag or -1, the group tag, the entry count, then per entry a boolean.
	 * True is followed by a field. False is followed by the group tag, the counter value and that
	 * many subgroups.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void writeExternal(ObjectOutput oo)
	throws IOException {
		// 1. First field in group servicing
		oo.writeInt(this.firstFieldInGroup_ == null ? -1 : this.firstFieldInGroup_.tag());
		// 2. Group tag
		oo.writeInt(this.groupTag_);

		// 3. Number of elements
		oo.writeInt(content_.size());


		// 4. Elements
		for (IntToObjectHashMap.Entry entry : (Set<IntToObjectHashMap.Entry>) (Set) content_.entrySet()) {
			if (entry.getValue() instanceof ELTField) {
				oo.writeBoolean(true);
				writeField(oo, (ELTField)(entry.getValue()));
			} else if (entry.getValue() instanceof ArrayList<?>) {
				// Groups
				oo.writeBoolean(false);

				oo.writeInt(entry.getKey());

				ArrayList<?> fieldGroups = (ArrayList<?>)entry.getValue();

				// Field counting the number of groups
				oo.writeInt(((ELTField)fieldGroups.get(0)).integerValue());
				// Subgroups start at slot 1. The reader loops over the counter value, so it relies
				// on the counter matching the number of subgroups written.
				for (int i = 1; i < fieldGroups.size(); i++) {
					ELTFieldGroup subgroup = (ELTFieldGroup) fieldGroups.get(i);
					subgroup.writeExternal(oo);
				}
			} else {
				ELTSystem.getLogFacility().error().write("Unexpected element class " +
						entry.getValue().getClass().getName() +
						" in field group " + this);
			}
		}

	}

	public void readExternal(ObjectInput oi)
	throws IOException, ClassNotFoundException {
		this.readExternal(oi, new StringBuilder());
	}

	/**
	 * Reads the layout written by writeExternal into the current map. The StringBuilder is shared
	 * across all string reads, including those of nested subgroups.
	 */
	public void readExternal(ObjectInput oi, StringBuilder sb)
	throws IOException, ClassNotFoundException {
		// 1. First field in group servicing
		int firstFieldInGroupTag = oi.readInt();
		// 2. Group tag
		this.groupTag_ = oi.readInt();

		// 3. Number of elements
		int elementCount = oi.readInt();
		createContent(elementCount);

		// 4. Elements
		for (int i = 0; i < elementCount; i++) {
			if (oi.readBoolean()) {
				ELTField field = readField(oi, sb);
				this.addField(field);
			} else {
				// Group
				int groupTag = oi.readInt();

				int nGroups = oi.readInt();

				for (int j = 0; j < nGroups; j++) {
					ELTFieldGroup newGroup = new ELTFieldGroup(groupTag);
					newGroup.readExternal(oi, sb);
					// addFieldGroup rebuilds each list and its counter and links each subgroup to
					// this group.
					this.addFieldGroup(newGroup);
				}
			}
		}

		if (firstFieldInGroupTag >= 0) {
			// The first field is marked last, because marking needs the field already present and
			// a non-zero group tag.
			this.markFirstFieldInGroup(firstFieldInGroupTag);
		}
	}

	
	private static class ContentComparator extends DefaultEqualComparator {

		private static final long serialVersionUID = 1L;
		
		private static final ContentComparator instance = new ContentComparator();
		
		public static ContentComparator getThisInstance() {
			return instance;
		}

		/**
		 * Fields compare by value through equalsWithValue. Other values, such as subgroup lists,
		 * use their own equals, which for ArrayList compares elements in order.
		 */
		protected boolean checkEquality(Object object1, Object object2) {
			return 
				(object1 instanceof ELTField ? 
						((ELTField)object1).equalsWithValue((ELTField)object2) : 
							object1.equals(object2));
		}
		
	}
	
}
