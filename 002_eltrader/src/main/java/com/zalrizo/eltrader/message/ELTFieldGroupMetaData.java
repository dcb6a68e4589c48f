/*
 * Records the field layout of a message as a tree of groups, holding each field's tag, required
 * flag, encryption setting, condition and position, and answers lookups over that tree. Building
 * it is stateful. The constructor opens the main group, and callers then interleave openGroup,
 * addField or addUserDefinedField, and closeCurrentGroup. Each added field is attached to
 * whichever group is on top of groupsStack_. Every field also goes into tagToDescriptor_, so a
 * lookup by tag sees the last descriptor added for that tag. The getters that return arrays cache
 * them and rebuild them only when the size of the backing collection changes.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.util.boolexpr.ELTMessageBoolExpr;
import com.zalrizo.util.EmptyArrays;
import com.zalrizo.util.IFieldsMetaData;
import com.zalrizo.util.IValueFiller;
import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.IntArrayList;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.cache.ICache;
import com.zalrizo.util.cache.ImmutableObjectCache;
import com.zalrizo.util.expr.ExprException;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class ELTFieldGroupMetaData {

	public static final int MAIN_GROUP_TAG = 0;

	/**
	 * Shared by all instances. A new descriptor is swapped for what this cache returns for it.
	 * Because equals compares conditions by identity and each non-empty condition is parsed into a
	 * new object, only descriptors without a usable condition can compare equal to one built
	 * separately.
	 */
	private static ICache<FieldDescriptor> descriptorCache = (ICache) new ImmutableObjectCache();

	/**
	 * Holds the direct fields of each group, keyed by the tag passed to openGroup. The main
	 * group's list sits under 0.
	 */
	protected IntToObjectHashMap<ArrayList<FieldDescriptor>> groups_ = new IntToObjectHashMap<ArrayList<FieldDescriptor>>();
	protected HashMap<String, String> defaultFields_ = new HashMap<String, String>();
	protected IntToObjectHashMap<FieldDescriptor> tagToDescriptor_ = new IntToObjectHashMap<FieldDescriptor>();
	protected IntToObjectHashMap<FieldDescriptor> userDefinedFields_ = new IntToObjectHashMap<FieldDescriptor>();
	protected IntToObjectHashMap<FieldDescriptor> userDefinedUnencryptedFields_ = new IntToObjectHashMap<FieldDescriptor>();
	protected IntToObjectHashMap<FieldDescriptor> unencryptedFields_ = new IntToObjectHashMap<FieldDescriptor>();
	/**
	 * For each group, holds the tags of the groups opened directly inside it, in opening order.
	 * getGroupSize walks these lists recursively.
	 */
	protected IntToObjectHashMap<IntArrayList> includedSubGroups_ = new IntToObjectHashMap<IntArrayList>();
	/**
	 * Despite its name, this list receives every field passed to addField, nested ones included,
	 * in call order. Adding a tag twice gives two entries.
	 */
	protected ArrayList<FieldDescriptor> mainGroupFields_ = new ArrayList<FieldDescriptor>();
	/**
	 * The top entry is the group that receives new fields. The constructor pushes the main group,
	 * so it sits at the bottom.
	 */
	protected Stack<Integer> groupsStack_ = new Stack<Integer>();

	protected String groupId_ = null;
	protected String groupName_ = null;
	/**
	 * Counts all addField calls and is not reset when a group opens, so each position is an index
	 * across the whole layout.
	 */
	protected int positionInGroup_ = 0;

	/**
	 * Cached key arrays, each rebuilt when the size of its source map changes.
	 */
	protected int[] arrayUserDefinedFields_ = null;
	protected int[] arrayUserDefinedUnencryptedFields_ = null;
	protected int[] arrayUnencryptedFields_ = null;
	protected int[] arrayMessageFields_ = null;

	public ELTFieldGroupMetaData() {
		// Pushes the main group and creates its field list; every later add depends on both.
		openGroup(MAIN_GROUP_TAG);
	}

	public void addField(int fieldTag, String fieldName) {
		addField(fieldTag, fieldName, NEW_REQUIRED_FIELD_REQ_FLAG, "none", null);
	}

	public void addField(int fieldTag, String fieldName, int reqFlag, String encryption, String condition) {
		// peek throws EmptyStackException if closeCurrentGroup has popped the main group.
		int owner = groupsStack_.peek();
		FieldDescriptor fd = addFieldToGroup(owner, fieldTag, fieldName, reqFlag, encryption, condition, positionInGroup_);
		if (fd.unencrypted_)
			unencryptedFields_.put(fieldTag, fd);
		tagToDescriptor_.put(fieldTag, fd);
		mainGroupFields_.add(fd);
		positionInGroup_++;
	}

	public void addUserDefinedField(int tag, String fieldName, int reqFlag, String encryption, String condition) {
		int owner = groupsStack_.peek();

		boolean unencrypted = ENCRYPTION_UNENCRYPTED_STR.equals(encryption);

		// User-defined fields get no position, are not passed through the cache, and join no group
		// list. They therefore appear in tag lookups and in the user-defined arrays, but not in
		// getMessageFields or getGroupFields.
		FieldDescriptor fd = new FieldDescriptor(tag, fieldName, reqFlag, FieldDescriptor.POSITION_N_A, owner, unencrypted, condition, groupsStack_.size() > 1);
		userDefinedFields_.put(tag, fd);
		if (unencrypted)
			userDefinedUnencryptedFields_.put(tag, fd);
		tagToDescriptor_.put(tag, fd);
	}

	protected FieldDescriptor addFieldToGroup(int owner, int tag, String fieldName, int reqFlag, String encryption, String condition,
			int position) {

		// The repeating flag is true whenever any group other than main is open. The constructor
		// leaves the stack at size 1, and one openGroup call raises it to 2.
		FieldDescriptor result = new FieldDescriptor(tag, fieldName, reqFlag, position, owner, ENCRYPTION_UNENCRYPTED_STR.equals(encryption),
				condition, groupsStack_.size() > 1);
		result = descriptorCache.get(result);

		// The owner key must have a list in groups_; if none exists, the add throws
		// NullPointerException.
		ArrayList<FieldDescriptor> groupFields = groups_.get(owner);
		groupFields.add(result);

		return result;
	}

	public void addDefaultField(String fieldLocation, String value) {
		defaultFields_.put(fieldLocation, value);
	}

	public String getDefaultFieldStringValue(String fieldLocation) {
		return defaultFields_.get(fieldLocation);
	}

	public void setGroupId(String id) {
		groupId_ = id;
	}

	public String getGroupId() {
		return groupId_;
	}

	public void setGroupName(String name) {
		groupName_ = name;
	}

	public String getGroupName() {
		return groupName_;
	}

	public void openGroup(int fieldTag) {
		// The main group has no parent, so it is recorded in no includedSubGroups_ list.
		if (fieldTag != MAIN_GROUP_TAG) {
			int owner = groupsStack_.peek().intValue();
			IntArrayList includedGroups_ = includedSubGroups_.get(owner);
			if (includedGroups_ == null) {
				includedGroups_ = new IntArrayList();
				includedSubGroups_.put(owner, includedGroups_);
			}
			includedGroups_.add(fieldTag);
		}

		// The stack holds the key returned by ELT.getFieldTagKey. Fields added later look up their
		// group list in groups_ under that key.
		int tag = ELT.getFieldTagKey(fieldTag);
		groupsStack_.push(tag);
		// Reopening an existing tag replaces its list, which drops the fields already added to it.
		groups_.put(fieldTag, new ArrayList<FieldDescriptor>());
	}

	public void closeCurrentGroup() {
		// Fields added after this call go to the enclosing group.
		groupsStack_.pop();
	}

	/**
	 * Returns -1 for the main group and for an unknown tag. A group opened with no fields makes
	 * get(0) throw IndexOutOfBoundsException.
	 */
	public int getFirstFieldInGroup(int numOfGroups) {
		int res = -1;
		if (numOfGroups != MAIN_GROUP_TAG) {
			ArrayList<FieldDescriptor> groupFields = groups_.get(numOfGroups);
			if (groupFields != null)
				res = groupFields.get(0).tag_;
			else
				return -1;
		}
		return res;
	}

	/**
	 * Counts the group's direct fields and adds, recursively, the size of each nested group.
	 * Example: group G with 2 fields that includes group H with 3 fields gives 2 + 3 = 5.
	 */
	public int getGroupSize(int numOfGroups) {
		int result = 0;
		ArrayList<FieldDescriptor> groupFields = groups_.get(numOfGroups);
		if (groupFields != null)
			result = groupFields.size();
		IntArrayList innerGroups = includedSubGroups_.get(numOfGroups);
		if (innerGroups != null) {
			for (int i = 0; i < innerGroups.size(); i++)
				result += getGroupSize(innerGroups.get(i));
		}
		return result;
	}

	/**
	 * Positions keep counting across groups, so this is a global index. Example: main fields A and
	 * B get 0 and 1, then field C in group G gets 2, so G returns 2. An unknown group gives 0.
	 */
	public int getIndexOfFirstFieldInGroup(int numOfGroups) {
		int result = 0;
		ArrayList<FieldDescriptor> groupFields = groups_.get(numOfGroups);
		if (groupFields != null)
			result = groupFields.get(0).posInGroup_;
		return result;
	}

	public int getLastFieldInGroup(int fieldTag) {
		int res = 10;
		if (fieldTag != MAIN_GROUP_TAG) {
			ArrayList<FieldDescriptor> groupFields = groups_.get(fieldTag);
			if (groupFields != null)
				res = groupFields.get(groupFields.size() - 1).tag_;
			else
				return -1;
		}
		return res;
	}

	public boolean isFieldInGroup(int numOfGroups, int fieldTag) {
		return isFieldInGroup(numOfGroups, fieldTag, false);
	}
	
	/**
	 * Tag 16586 always counts as part of the main group. For the main group without exact, any tag
	 * counts, even an unknown one; otherwise the field's owner is compared. Example: a field owned
	 * by G counts as in main when exact is false, but not when it is true.
	 */
	public boolean isFieldInGroup(int numOfGroups, int fieldTag, boolean exact) {
		boolean res = false;
		if (numOfGroups == MAIN_GROUP_TAG && fieldTag == 16586)
			return true;
		if (numOfGroups == MAIN_GROUP_TAG && exact == false)
			res = true;
		else {
			FieldDescriptor fd = tagToDescriptor_.get(fieldTag);
			if (fd != null)
				res = fd.ownerGroup_ == numOfGroups;
		}

		return res;
	}

	public boolean isNumOfGroupsField(int fieldTag) {
		// Key 0 is always present, so the main group tag also counts.
		return groups_.containsKey(fieldTag);
	}

	/**
	 * A field with no condition, or one whose condition failed to parse, holds the dummy
	 * expression, which evaluates to false. An unknown tag is logged and also returns false.
	 */
	public boolean isConditionFieldRequired(ELTFieldGroup group, int fieldTag) {
		boolean res = false;
		FieldDescriptor fd = tagToDescriptor_.get(fieldTag);
		if (fd != null) {
			if (fd.getConditionExpression() != null)
				res = fd.getConditionExpression().evaluateWithErrorReporting(group);
			else if (fd.requiredFlag_ == 1)
				ELTSystem.getLogFacility().error().write("Not found condition for conditional field, tag=" + fieldTag + ", group id="
						+ getGroupId() + " name=" + getGroupName());
		} else
			ELTSystem.getLogFacility().error().write("Field=" + fieldTag + " not found in group id=" + getGroupId() + " name=" + getGroupName());

		return res;
	}

	public HashMap<String, String> getDefaultFields() {
		return defaultFields_;
	}

	public final int getRequiredFieldFlag(int fieldTag) {
		// -1 means the tag is unknown.
		int res = -1;
		FieldDescriptor fd = tagToDescriptor_.get(fieldTag);
		if (fd != null)
			res = fd.requiredFlag_;
		return res;
	}

	public ELTMessageBoolExpr getCondition(int fieldTag) {
		ELTMessageBoolExpr res = null;
		FieldDescriptor fd = tagToDescriptor_.get(fieldTag);
		if (fd != null)
			res = fd.getConditionExpression();
		else
			ELTSystem.getLogFacility().error().write("Field=" + fieldTag + " not found in group id=" + getGroupId() + " name=" + getGroupName());

		return res;
	}

	public final boolean isFieldRepeating(int fieldTag) {
		boolean res = false;
		FieldDescriptor fd = tagToDescriptor_.get(fieldTag);
		if (fd != null)
			res = fd.repeatingFlag_;
		return res;
	}

	public final int[] getUserDefinedMessageFields() {
		// The caller receives the cached array itself. Re-adding an existing tag leaves the map's
		// size and keys unchanged, so the cache stays valid.
		if (arrayUserDefinedFields_ == null || arrayUserDefinedFields_.length != userDefinedFields_.size())
			arrayUserDefinedFields_ = userDefinedFields_.intKeyArray();
		return arrayUserDefinedFields_;
	}

	public final int[] getRequiredFlagsOfUserDefinedFields() {
		// Flags come in the same order as the tags from getUserDefinedMessageFields.
		int[] arr = getUserDefinedMessageFields();
		int[] res = new int[arr.length];
		for (int i = 0; i < res.length; i++) {
			FieldDescriptor fd = userDefinedFields_.get(arr[i]);
			res[i] = fd.requiredFlag_;
		}
		return res;
	}

	public final boolean[] getRepeatingFlagsUserDefinedFields() {
		int[] arr = getUserDefinedMessageFields();
		boolean[] res = new boolean[arr.length];
		for (int i = 0; i < res.length; i++) {
			FieldDescriptor fd = userDefinedFields_.get(arr[i]);
			res[i] = fd.repeatingFlag_;
		}
		return res;
	}

	public final int[] getUserDefinedUnencryptedFields() {
		if (arrayUserDefinedUnencryptedFields_ == null || arrayUserDefinedUnencryptedFields_.length != userDefinedUnencryptedFields_.size())
			arrayUserDefinedUnencryptedFields_ = userDefinedUnencryptedFields_.intKeyArray();
		return arrayUserDefinedUnencryptedFields_;
	}

	public int[] getMessageUnencryptedFields() {
		if (arrayUnencryptedFields_ == null || arrayUnencryptedFields_.length != unencryptedFields_.size())
			arrayUnencryptedFields_ = unencryptedFields_.intKeyArray();
		return arrayUnencryptedFields_;
	}

	public final int[] getMessageFieldsRequiredFlags() {
		// Flags come from tagToDescriptor_, which holds the last descriptor stored for each tag.
		// That can be a user-defined field added later with the same tag.
		int[] arr = getMessageFields();
		int[] res = new int[arr.length];
		for (int i = 0; i < res.length; i++) {
			FieldDescriptor fd = tagToDescriptor_.get(arr[i]);
			res[i] = fd.requiredFlag_;
		}
		return res;
	}

	public final boolean[] getMessageFieldsRepeatingFlags() {
		int[] arr = getMessageFields();
		boolean[] res = new boolean[arr.length];
		for (int i = 0; i < res.length; i++) {
			FieldDescriptor fd = tagToDescriptor_.get(arr[i]);
			res[i] = fd.repeatingFlag_;
		}
		return res;
	}

	public final int[] getMessageFields() {
		// The array is rebuilt only when the field count changes. A caller that writes into the
		// returned array changes what later callers see.
		if (arrayMessageFields_ == null || arrayMessageFields_.length != mainGroupFields_.size()) {
			arrayMessageFields_ = new int[mainGroupFields_.size()];
			for (int i = 0; i < mainGroupFields_.size(); i++) {
				FieldDescriptor fd = mainGroupFields_.get(i);
				arrayMessageFields_[i] = fd.tag_;
			}
		}
		return arrayMessageFields_;
	}

	public final int[] getNumOfGroupsMessageFields() {
		// Holds the tags of the groups opened directly inside the main group.
		IntArrayList res = includedSubGroups_.get(MAIN_GROUP_TAG);
		return res != null ? res.toArray() : EmptyArrays.INT_ARRAY;
	}

	public final int getMessageFieldCount() {
		return mainGroupFields_.size();
	}

	public int[] getMainGroupFields() {
		return getGroupFields(MAIN_GROUP_TAG);
	}

	/**
	 * Returns direct fields only; fields of nested groups are left out. An unknown group gives the
	 * shared empty array.
	 */
	public int[] getGroupFields(int group) {
		int[] res;
		ArrayList<FieldDescriptor> groupFields = groups_.get(group);
		if (groupFields != null) {
			res = new int[groupFields.size()];
			for (int i = 0; i < groupFields.size(); i++)
				res[i] = groupFields.get(i).tag_;
		} else
			res = EmptyArrays.INT_ARRAY;
		return res;
	}

	public int getGroupTagOfField(int fieldTag) {
		// An unknown tag leaves fd null, and the next line throws NullPointerException.
		FieldDescriptor fd = tagToDescriptor_.get(fieldTag);
		return fd.ownerGroup_;
	}

	public boolean isFieldExist(int fieldTag) {
		return tagToDescriptor_.containsKey(fieldTag);
	}

	public boolean containsGroups() {
		return containsGroups(MAIN_GROUP_TAG);
	}

	public boolean containsGroups(int group) {
		// True only when at least one group was opened directly inside this one.
		return includedSubGroups_.get(group) != null;
	}

	/**
	 * Required flag used by the two-argument addField.
	 */
	private static final int NEW_REQUIRED_FIELD_REQ_FLAG = 0;

	private static final String ENCRYPTION_UNENCRYPTED_STR = "unencrypted";

	/**
	 * Condition held by fields with no usable expression. Every evaluation yields false, and it
	 * prints as an empty string.
	 */
	private static final class DummyBoolExpr extends ELTMessageBoolExpr {

		public DummyBoolExpr() {
			super((IFieldsMetaData) null);
		}

		@Override
		public boolean evaluateWithErrorReporting(IValueProvider vp) {
			return false;
		}

		@Override
		public boolean evaluate(ELTMessage vp) throws ExprException {
			return false;
		}

		@Override
		public boolean evaluate(IValueFiller vp) throws ExprException {
			return false;
		}

		@Override
		public String toString() {
			return "";
		}

	}

	private static final class FieldDescriptor {

		static final int POSITION_N_A = -1;

		/**
		 * A single shared instance, so all descriptors without a condition hold the same cond
		 * reference and can compare equal.
		 */
		private static final ELTMessageBoolExpr noCondition = new DummyBoolExpr();

		final int tag_;
		final String name_;
		final int requiredFlag_;
		final int posInGroup_;
		final int ownerGroup_;
		final boolean unencrypted_;
		final boolean repeatingFlag_;

		private final ELTMessageBoolExpr cond;

		FieldDescriptor(int tag, String fieldName, int reqFlag, int pos, int owner, boolean unencrypted, String condition, boolean repeatingFlag) {
			tag_ = tag;
			name_ = fieldName;
			requiredFlag_ = reqFlag;
			posInGroup_ = pos;
			ownerGroup_ = owner;
			unencrypted_ = unencrypted;
			repeatingFlag_ = repeatingFlag;
			this.cond = parseCondition(name_, condition);
		}

		/**
		 * A null or empty condition yields noCondition. A parse error is logged and also yields
		 * noCondition, so an invalid condition behaves as false.
		 */
		private static ELTMessageBoolExpr parseCondition(String fieldName, String condition) {
			ELTMessageBoolExpr res = noCondition;
			if (condition != null && !condition.isEmpty())
				try {
					res = new ELTMessageBoolExpr(condition);
				} catch (ExprException ex) {
					ELTSystem.getLogFacility().error().write(
							"Field '" + fieldName + "' has invalid condition='" + condition + "', parser exception is: "
									+ UtilityFunctions.exceptionToString(ex));
				}
			return res;
		}

		public ELTMessageBoolExpr getConditionExpression() {
			return cond;
		}

		@Override
		public String toString() {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(" Tag=" + tag_);
			stringBuilder.append(" Name=" + name_);
			stringBuilder.append(" Owner=" + ownerGroup_);
			stringBuilder.append(" PositionInGroup=" + posInGroup_);
			stringBuilder.append(" RequiredFlag=" + requiredFlag_);
			stringBuilder.append(" Unencrypted=" + unencrypted_);
			stringBuilder.append(" RepeatingFlag=" + repeatingFlag_);
			stringBuilder.append(" Condition=" + cond);
			return stringBuilder.toString();

		}

		@Override
		public int hashCode() {
			// cond is left out of the hash, so descriptors that are equal under equals still hash
			// alike. 1231 and 1237 are the values Boolean.hashCode uses.
			final int prime = 31;
			int result = 1;
			result = prime * result + (unencrypted_ ? 1231 : 1237);
			result = prime * result + (name_ == null ? 0 : name_.hashCode());
			result = prime * result + ownerGroup_;
			result = prime * result + posInGroup_;
			result = prime * result + (repeatingFlag_ ? 1231 : 1237);
			result = prime * result + requiredFlag_;
			result = prime * result + tag_;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof FieldDescriptor))
				return false;
			FieldDescriptor other = (FieldDescriptor) obj;
			// cond is compared by reference, not by content.
			return this.tag_ == other.tag_ && this.cond == other.cond && this.unencrypted_ == other.unencrypted_
					&& this.requiredFlag_ == other.requiredFlag_ && this.posInGroup_ == other.posInGroup_ && this.ownerGroup_ == other.ownerGroup_
					&& this.repeatingFlag_ == other.repeatingFlag_ && UtilityFunctions.eq(this.name_, other.name_);
		}

	}

}
