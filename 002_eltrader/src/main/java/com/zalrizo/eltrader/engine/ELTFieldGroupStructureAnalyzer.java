package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.ELT;
import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldGroupMetaData;
import com.zalrizo.eltrader.message.ELTFieldGroupWalker;
import com.zalrizo.eltrader.message.value.ELTValue;
import com.zalrizo.util.FieldsMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * <p><pre>
 *
 * FieldGroupStructureAnalyzer verifies that every field of a field group is
 * legal at its level and recursively analyses inner field groups and
 * their sub-groups.<br><br>
 *
 * Uses the fields repeating groups meta data for checking group correctness.
 *
 * </pre></p>
 *
 * @see #isFieldGroupStructureValid(ELTFieldGroup, String, String)
 *
 * @see ELTFieldGroupWalker
 */
class ELTFieldGroupStructureAnalyzer
{

	/**
	 * @param fieldGroup group to analyze.
	 * @param messageType expected message type.
	 * @param version protocol version. Can be null to use default version.
	 * @return true if group structure is valid.<br>
	 * Returns false if the group is null, or its MsgType field is missing or
	 * does not correspond to the given message type.
	 * Otherwise every field and sub-group is checked to be legal at its level.
	 */
	public static boolean isFieldGroupStructureValid(final ELTFieldGroup fieldGroup, final String messageType, String version)
	{
		// A null group is reported invalid rather than raising, so callers can pass an unchecked
		// lookup result.
		if (fieldGroup == null)
			return false;

		// Tag 35 is the MsgType field; the group must carry it before any field is checked against
		// that type's metadata.
		ELTValue msgTypeInGroup = fieldGroup.getFieldValueIfSet(35); //MsgType tag

		//MsgType is missing or is not the expected message type
		if (msgTypeInGroup == null || !msgTypeInGroup.stringValue().equals(messageType))
			return false;

		// The version is resolved here so the checker always receives a non-null version for its
		// metadata lookup.
		if (version == null)
			version = ELTSystem.protocol().getDefaultVersion();
		// A new checker per call keeps its valid flag and metadata from leaking between calls.
		return new FieldGroupStructureChecker().checkGroup(fieldGroup, messageType, version);
	}

	/**
	 * Removes fields illegal at their group level.
	 *
	 * @param fieldGroup the group to remove fields from.
	 * @param messageType message type of the group.
	 * @param version protocol version. Can be null to use default version.
	 * @return array of removed fields names.
	 */
	public static String[] removeUnsatisfactoryFields(final ELTFieldGroup fieldGroup, final String messageType, String version)
	{
		// Same default as the validity check, so both operations judge fields against one version.
		if (version == null)
			version = ELTSystem.protocol().getDefaultVersion();
		return new UnnecessaryFieldsRemover().removeFields(fieldGroup, messageType, version);
	}

	/** Returns true when field is legal at current group level. */
	protected static boolean isFieldLegalOnLevel(final int fieldTag, final int parentGroupTag, final ELTFieldGroupMetaData groupMetaData, final String version)
	{
		// Group metadata alone decides legality inside repeating groups; header and trailer tags
		// are not in it.
		boolean legalOnLevel = groupMetaData.isFieldInGroup(parentGroupTag, fieldTag, true);

		// Group tag 0 means the top level, the only level where header and trailer fields are also
		// allowed.
		if (parentGroupTag == 0 && !legalOnLevel) //header and trailer field
			legalOnLevel = ELTEngineUtil.isFieldInHeader(fieldTag, version) || ELTEngineUtil.isFieldInTrailer(fieldTag, version);

		return legalOnLevel;
	}

	/**
	 * Checks that fields are legal at their level and recursively analyses inner field groups.
	 *
	 * Uses the fields repeating groups meta data for checking group correctness.
	 */
	static class FieldGroupStructureChecker extends ELTFieldGroupWalker
	{
		/** Flag indicating group correctness */
		private boolean valid = true;
		/** Repeating groups meta data */
		private ELTFieldGroupMetaData groupMetaData;

		/**
		 * Overwritten by checkGroup before the walk; the default only matters if the walker runs
		 * without checkGroup.
		 */
		private String version = ELTSystem.protocol().getDefaultVersion();
		private String msgType;

		/**
		 * @param group field group to traverse.
		 * @param aMsgType message type that is used to check its fields.
		 * @param aVersion protocol version.
		 * @return false if group structure is not valid.
		 */
		public boolean checkGroup(final ELTFieldGroup group, final String aMsgType, final String aVersion)
		{
			this.version = aVersion;
			this.msgType = aMsgType;
			// Metadata depends on both version and message type, so it is looked up after both are
			// stored.
			groupMetaData = ELTSystem.protocol().getMessagesMetaData(version).getMessageMetaData(msgType).getFieldGroupMetadata();
			walkThrough(group);
			return valid;
		}

		/**
		 * Called if encountered field. Verifies that field is legal.
		 */
		@Override
		protected void fieldMet(final ELTField field, final ELTFieldGroup parent)
		{
			// Once invalid, later fields are skipped, so only the first illegal field is logged.
			if (valid)
			{
				valid = isFieldLegalOnLevel(field.tag(), parent.getGroupTag(), groupMetaData, version);

				if (!valid)
				{
					ELTSystem.getLogFacility().error().write("Illegal field '" + field.name() + "' for message '" + msgType + "' of " + version + " version");
				}
			}
		}

		/**
		 * Called at the beginning of the group.
		 */
		@Override
		protected void fieldGroupStartMet(final ELTFieldGroup group)
		{
			int fieldTag = group.getGroupTag();

			// The top group (tag 0) has no parent to check against; every nested group tag must
			// itself be legal in its parent group.
			if (valid && fieldTag != 0)
			{
				// A failure here sets valid to false without logging, unlike an illegal field.
				valid = isFieldLegalOnLevel(fieldTag, group.getSuperGroup().getGroupTag(), groupMetaData, version);
			}
		}

		/**
		 * Called at the end of the group.<br>
		 * Nothing to do here.
		 */
		@Override
		protected void fieldGroupEndMet(final ELTFieldGroup group)
		{
			//nothing
		}
	}


	/**
	 * Removes fields illegal at their group level.
	 *
	 * Fields illegal at their group level are marked for removal and removed
	 * when the end of their group is met. Sub-groups left without fields are
	 * detached from their parent group.
	 */
	static class UnnecessaryFieldsRemover extends ELTFieldGroupWalker
	{
		/** List of removed fields names. */
		protected List fieldsList = new ArrayList();
		/** Message type of the source group. */
		protected String msgType_;
		protected String version_;
		/** Repeating groups meta data */
		protected ELTFieldGroupMetaData groupMetaData;
		/**
		 * Resolved once at construction to name removed fields and groups without repeated
		 * lookups.
		 */
		protected FieldsMetaData fieldsMetaData = ELTSystem.protocol().getFieldsMetaData(); //cached
		/**
		 * Removal stack. Contains lists of items to remove. Group start
		 * creates new item, group end removes top item. Field met adds field
		 * tag key to the end of the top item list.
		 */
		private Stack removalStack = new Stack();


		/**
		 * @param group field group to traverse.
		 * @param aMsgType message type of the group.
		 * @param aVersion protocol version.
		 * @return names of the fields removed from group.
		 */
		public String[] removeFields(final ELTFieldGroup group, final String aMsgType, final String aVersion)
		{
			this.msgType_ = aMsgType;
			this.version_ = aVersion;
			groupMetaData = ELTSystem.protocol().getMessagesMetaData(version_).getMessageMetaData(msgType_).getFieldGroupMetadata();
			walkThrough(group);
			return (String[])fieldsList.toArray( new String[] { });
		}

		/** Pushes a new list of items to remove for the current group. */
		@Override
		protected void fieldGroupStartMet(final ELTFieldGroup group)
		{
			// One list per open group; the walker must pair every start with an end or the stack
			// drifts.
			removalStack.push(new ArrayList());
		}

		/**
		 * Called if met any field. Adds field tag key to the removals list if the
		 * field is illegal at the current group level.
		 */
		@Override
		protected void fieldMet(final ELTField field, final ELTFieldGroup parent)
		{
			// Fields met before any group start have no list to go on and are left in place.
			if (!removalStack.empty())
			{
				final int fieldTag = field.tag();

				if (!isFieldLegalOnLevel(fieldTag, parent.getGroupTag(), groupMetaData, version_))
				{
					// Marked entries are removed only at group end, so the group is not changed
					// while it is being walked.
					List markedItems = (List)removalStack.peek();
					//adds field tag to the end of the list
					markedItems.add(ELT.getFieldTagKey(fieldTag));
				}
			}
		}

		/**
		 * Removes marked items from the group.
		 *
		 * Pops all items marked for removal from the top of the stack and removes them.
		 * Then logs a debug message about each item removed.
		 * If the group is not the main one and has no fields left, it is marked for removal too.
		 */
		@Override
		protected void fieldGroupEndMet(final ELTFieldGroup fieldGroup)
		{
			// Guards against an end with no matching start.
			if (removalStack.empty())
			{
				return;
			}

			final int tag = fieldGroup.getGroupTag();
			final boolean mainGroup = tag == 0;
			// Tag 0 is the main group and has no field metadata, so it gets a fixed name.
			final String groupName = mainGroup ? "Main" : fieldsMetaData.getFieldMetaData(tag).getName();
			//removes marked items list and gets it
			List markedItems = (List)removalStack.pop();
			//goes through the list and removes items
			for (int i = 0; i < markedItems.size(); i++)
			{
				final Object item = markedItems.get(i);

				// Integer entries are field tag keys from fieldMet; group entries were added by an
				// emptied child group.
				if (item instanceof Integer)
				{
					int key = ((Integer)item).intValue();
					//removes field
					final ELTField field = fieldGroup.getField(key);
					// The name is read before removal, since the field cannot be fetched
					// afterwards.
					final String fieldName = field.name();

					fieldGroup.removeField(key);

					fieldsList.add(fieldName);
					ELTSystem.getLogFacility().debug().write(0,
						"Field '" + fieldName + "' was removed from field group '" +
						groupName + "'");
				}
				else if (item instanceof ELTFieldGroup)
				{
					// A detached child was pushed onto this group's list at the child's end, so it
					// is removed from its direct parent.
					final ELTFieldGroup groupToDetach = (ELTFieldGroup)item;
					final String groupToDetachName = fieldsMetaData.getFieldMetaData(groupToDetach.getGroupTag()).getName();

					//removes sub-group
					fieldGroup.removeFieldGroup(groupToDetach);

					ELTSystem.getLogFacility().debug().write(0, "Empty sub-group '" + groupToDetachName + "' was detached from field group '" + groupName + "'");
				}
			}

			//if it is initial group do not remove it
			if (!mainGroup && fieldGroup.getArrayOfAllFields().isEmpty())
			{
				((List)removalStack.peek()).add(fieldGroup); //adds it as a sub-group to current level.
			}
		}

	}
}
