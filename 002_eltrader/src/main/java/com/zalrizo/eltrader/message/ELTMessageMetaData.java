/*
 * Describes the field layout of one message: field ids with parallel required and repeating flags,
 * and optionally the unencrypted fields, each array passed through a static cache with the
 * returned array kept. setHeaderTrailerMetaData turns a body-only instance into whole-message
 * metadata by joining the header, body and trailer flags, indexing field ids to their joined
 * positions and building four-part field lists. Lookups consult an attached ELTFieldGroupMetaData
 * first, then the index, then the user-defined metadata for ids above 1444.
 * setHeaderTrailerMetaData must run before setUserDefinedFieldsMetaData and before index lookups
 * that the group does not answer.
 */
package com.zalrizo.eltrader.message;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.cache.BooleanArrayCache;
import com.zalrizo.util.cache.IntArrayCache;

import java.util.Arrays;

public class ELTMessageMetaData {

	/**
	 * Returned as the user-defined field list when no user-defined metadata is set.
	 */
	private static final int[] EMPTY_INT_ARRAY = new int[0];

	/**
	 * Static, so all instances pass their arrays through the same caches.
	 */
	private static IntArrayCache fieldIdsCache = new IntArrayCache();
	private static IntArrayCache requiredFlagsCache = new IntArrayCache();
	private static BooleanArrayCache repeatingFlagsCache = new BooleanArrayCache();
	private static IntArrayCache unencryptedFieldsCache = new IntArrayCache();
	private static IntArrayCache fieldIndexCache = new IntArrayCache();
	private static IntArrayCache wholeMessageFieldsCache = new IntArrayCache();
	private static IntArrayCache wholeUnencryptedFieldsCache = new IntArrayCache();

	/**
	 * Parallel arrays: fieldIds[i] pairs with requiredFlags[i] and repeatingFlags[i]. After
	 * setHeaderTrailerMetaData the two flag arrays span header, body and trailer, while fieldIds
	 * stays body-only.
	 */
	private int[] fieldIds;
	private int[] requiredFlags;
	private boolean[] repeatingFlags;
	private int[] unencryptedFields;
	/**
	 * Maps a field id to its position in the joined flag arrays, with -1 meaning absent. It is
	 * null until setHeaderTrailerMetaData runs, which is what isWholeMessageMetaData tests.
	 */
	private int[] fieldIndex;
	private ELTMessageMetaData headerMetaData = null;
	private ELTMessageMetaData trailerMetaData = null;
	private ELTMessageMetaData userDefinedFieldsMetaData;
	/**
	 * Four slots in order: header, body, user-defined and trailer field ids.
	 */
	private int[][] wholeMessageFields;
	private int[][] wholeMessageUnencryptedFields;
	private ELTFieldGroupMetaData fieldGroupMetadata = null;
	private String messageClass = null;

	/**
	 * Only this constructor sets unencryptedFields; instances built with the other constructors
	 * keep it null.
	 */
	public ELTMessageMetaData( int[] fieldIds, int[] requiredFlags,
							   boolean[] repeatingFlags, int[] unencryptedFields ) {
		this( fieldIds, requiredFlags, repeatingFlags );
		this.unencryptedFields = unencryptedFieldsCache.put( unencryptedFields );
	}

	public ELTMessageMetaData( int[] fieldIds, int[] requiredFlags,
							   boolean[] repeatingFlags ) {
		// Rejects flag arrays whose lengths differ from the id count, since lookups index them by
		// the same position.
		if( ( fieldIds.length != requiredFlags.length ) ||
			( fieldIds.length != repeatingFlags.length ) )
			throw new IllegalArgumentException( "Bad message metadata" );
		this.fieldIds = fieldIdsCache.put( fieldIds );
		this.requiredFlags = requiredFlagsCache.put( requiredFlags );
		this.repeatingFlags = repeatingFlagsCache.put( repeatingFlags );
	}

	public ELTMessageMetaData( int[] fieldIds, int[] requiredFlags ) {
        if( fieldIds.length != requiredFlags.length )
            throw new IllegalArgumentException( "Bad message metadata" );
		this.fieldIds = fieldIdsCache.put( fieldIds );
		this.requiredFlags = requiredFlagsCache.put( requiredFlags );
		// Every field is marked non-repeating.
		this.repeatingFlags = new boolean[this.fieldIds.length];
		Arrays.fill( repeatingFlags, false );
		this.repeatingFlags = repeatingFlagsCache.put( repeatingFlags );
	}

	public ELTMessageMetaData( int[] fieldIds ) {
		this.fieldIds = fieldIdsCache.put( fieldIds );
		// Every required flag is 0.
		this.requiredFlags = new int[this.fieldIds.length];
		Arrays.fill( requiredFlags, 0 );
		this.requiredFlags = requiredFlagsCache.put( requiredFlags );
		this.repeatingFlags = new boolean[this.fieldIds.length];
		Arrays.fill( repeatingFlags, false );
		this.repeatingFlags = repeatingFlagsCache.put( repeatingFlags );
	}

	/**
	 * Header and trailer must be non-null, with flag arrays at least as long as their
	 * getMessageFieldCount. The body's own counts come from getMessageFieldCount, which follows
	 * the field group when one is set.
	 */
	public void setHeaderTrailerMetaData( ELTMessageMetaData headerMetaData,
										  ELTMessageMetaData trailerMetaData ) {
		this.headerMetaData = headerMetaData;
		this.trailerMetaData = trailerMetaData;
		// index by field id up to the last known field id (1444)
		fieldIndex = new int[1445];
		Arrays.fill( fieldIndex, -1 );
		// For example, a header of 3, a body of 5 and a trailer of 2 give 10 slots: body flags at
		// 3 to 7 and trailer flags at 8 and 9.
		int allCount =
			this.headerMetaData.getMessageFieldCount() +
			getMessageFieldCount() + this.trailerMetaData.getMessageFieldCount();
		int[] fullMessageFieldRequiredFlags = new int[allCount];
		System.arraycopy( this.headerMetaData.requiredFlags, 0,
						  fullMessageFieldRequiredFlags, 0,
						  this.headerMetaData.getMessageFieldCount() );
		System.arraycopy( requiredFlags, 0, fullMessageFieldRequiredFlags,
							  this.headerMetaData.getMessageFieldCount(),
							  getMessageFieldCount() );
		System.arraycopy( this.trailerMetaData.requiredFlags, 0,
						  fullMessageFieldRequiredFlags,
						  this.headerMetaData.getMessageFieldCount() +
						  getMessageFieldCount(),
						  this.trailerMetaData.getMessageFieldCount() );
		requiredFlags = requiredFlagsCache.put( fullMessageFieldRequiredFlags );
		boolean[] fullMetaDataRepeatingFlags = new boolean[allCount];
		System.arraycopy( this.headerMetaData.repeatingFlags, 0,
						  fullMetaDataRepeatingFlags, 0,
						  this.headerMetaData.getMessageFieldCount() );
		System.arraycopy( repeatingFlags, 0, fullMetaDataRepeatingFlags,
							  this.headerMetaData.getMessageFieldCount(),
							  getMessageFieldCount() );
		System.arraycopy( this.trailerMetaData.repeatingFlags, 0,
						  fullMetaDataRepeatingFlags,
						  this.headerMetaData.getMessageFieldCount() +
						  getMessageFieldCount(),
						  this.trailerMetaData.getMessageFieldCount() );
		repeatingFlags = repeatingFlagsCache.put( fullMetaDataRepeatingFlags );
		int fullMessageHeaderCount = this.headerMetaData.getMessageFieldCount();
		int fullMessageSelfCount = getMessageFieldCount();
        int fieldId;
		// Ids above 1444 are skipped here and resolved later through the user-defined metadata.
		// Each section is walked backwards, so for an id repeated within a section, the lowest
		// position wins. Because the trailer is written last, an id found in both header and
		// trailer maps to the trailer. For example, header {8, 9, 35} and body {11, 55} give
		// fieldIndex[35]=2, fieldIndex[11]=3 and fieldIndex[55]=4.
		for( int i = fullMessageHeaderCount - 1; i >= 0; --i ) {
            fieldId = this.headerMetaData.fieldIds[i];
            if( fieldId <= 1444 ) {
                fieldIndex[fieldId] = i;
            }
		}
		for( int i = fullMessageSelfCount - 1; i >= 0; --i ) {
            fieldId = fieldIds[i];
			if( fieldId <= 1444 ) {
				fieldIndex[fieldId] = fullMessageHeaderCount + i;
            }
		}
		for( int i = this.trailerMetaData.getMessageFieldCount() - 1; i >= 0;
			 --i ) {
            fieldId = this.trailerMetaData.fieldIds[i];
            if( fieldId <= 1444 ) {
                fieldIndex[fieldId] = fullMessageHeaderCount +
                                      fullMessageSelfCount + i;
            }
		}
		fieldIndex = fieldIndexCache.put( fieldIndex );
		wholeMessageFields = new int[4][];
		wholeMessageFields[0] = this.headerMetaData.fieldIds;
		wholeMessageFields[1] = fieldIds;
		// Slot 2 holds the user-defined fields known at this point, or the empty array if there
		// are none; setUserDefinedFieldsMetaData replaces it later.
		wholeMessageFields[2] =
			wholeMessageFieldsCache.put( getUserDefinedMessageFields() );
		wholeMessageFields[3] = this.trailerMetaData.fieldIds;
		wholeMessageUnencryptedFields = new int[4][];
		// Header and trailer slots are null when those instances were built without unencrypted
		// fields.
		wholeMessageUnencryptedFields[0] = this.headerMetaData.unencryptedFields;
		wholeMessageUnencryptedFields[1] = unencryptedFields;
		wholeMessageUnencryptedFields[2] =
			wholeUnencryptedFieldsCache.put(getUserDefinedUnencryptedFields());
		wholeMessageUnencryptedFields[3] = this.trailerMetaData.unencryptedFields;
	}

	/**
	 * Writes into wholeMessageFields, so it needs setHeaderTrailerMetaData first, or it throws
	 * NullPointerException. Only slot 2 of the field list changes; slot 2 of the unencrypted list
	 * keeps its earlier value.
	 */
	public final void setUserDefinedFieldsMetaData(
		ELTMessageMetaData userDefinedFieldsMetaData ) {
		this.userDefinedFieldsMetaData = userDefinedFieldsMetaData;
		wholeMessageFields[2] = this.userDefinedFieldsMetaData.fieldIds;
	}

	public void setFieldGroupMetadata( ELTFieldGroupMetaData fieldGroupMetadata ){
		this.fieldGroupMetadata = fieldGroupMetadata;
	}

	public ELTFieldGroupMetaData getFieldGroupMetadata(){
		return fieldGroupMetadata;
	}

	public void setMessageClass( String messageClass ){
		this.messageClass = messageClass;
	}

	public String getMessageClass(){
		return messageClass;
	}

	public void setMessageName( String messageName ){
		// The name lives only in the field group; without one, the setter does nothing and
		// getMessageName returns null.
		if( fieldGroupMetadata != null )
			fieldGroupMetadata.setGroupName( messageName );
	}

	public String getMessageName(){
		String result = null;
		if( fieldGroupMetadata != null )
			result = fieldGroupMetadata.getGroupName();
		return result;
	}

	public final boolean isWholeMessageMetaData() {
		return ( null != fieldIndex );
	}

	public final int[][] getWholeMessageFields() {
		return wholeMessageFields;
	}

	public final int[][] getWholeMessageUnencryptedFields() {
		return wholeMessageUnencryptedFields;
	}

	/**
	 * The field group's count takes precedence over the length of fieldIds.
	 */
	public final int getMessageFieldCount() {
		int result = fieldIds.length;
		if( fieldGroupMetadata != null )
			result = fieldGroupMetadata.getMessageFieldCount();
		return result;
	}

	public final int[] getMessageFields() {
		return getMessageFields( false );
	}

	/**
	 * With copy false, the stored array is returned and must not be modified. With copy true and
	 * no group, a sorted clone is returned; with a group, the array the group returns is sorted
	 * directly.
	 */
	public final int[] getMessageFields( boolean copy ) {
		int[] result;
		if( fieldGroupMetadata != null )
			result = fieldGroupMetadata.getMessageFields();
		else
			result = copy ? fieldIds.clone() : fieldIds;
		if( copy )
			Arrays.sort( result );
		return result;
	}

	public int[] getMessageUnencryptedFields(){
		int[] result = unencryptedFields;
		if( fieldGroupMetadata != null )
			result = fieldGroupMetadata.getMessageUnencryptedFields();
		return result;
    }

	/**
	 * Order: the field group if it knows the id, then fieldIndex for ids up to 1444, then a
	 * backward scan of the user-defined metadata. Returns -1 when none of these finds the id. With
	 * the index from the example above, id 55 gives position 4, the body's second flag. fieldIndex
	 * must already be built for ids the group does not answer.
	 */
	public final int getFieldRequiredFlag( int fieldId ) {
		if( fieldGroupMetadata != null &&
			fieldGroupMetadata.isFieldExist( fieldId ) ){
			return fieldGroupMetadata.getRequiredFieldFlag( fieldId );
        }
		if( fieldId <= 1444 ) {
			if( ( fieldId >= 0 ) && ( fieldId < fieldIndex.length ) ) {
				int idx = fieldIndex[fieldId];
				if( ( idx >= 0 ) && ( idx < requiredFlags.length ) ) {
					return requiredFlags[idx];
				}
			}
            return -1;
		}
		else {
			// Ids above 1444 are resolved only for protocol user-defined fields on whole-message
			// metadata; the scan runs from the end, so the last duplicate wins.
			if(ELTSystem.protocol().
              isUserDefinedField(fieldId) &&
			   isWholeMessageMetaData() &&
			   null != userDefinedFieldsMetaData) {
				int[] fieldIds = userDefinedFieldsMetaData.fieldIds;
				for (int i = fieldIds.length - 1; i >= 0; --i) {
					if (fieldId == fieldIds[i])
						return userDefinedFieldsMetaData.requiredFlags[i];
				}
			}
            return -1;
		}
	}

	/**
	 * Same lookup order as getFieldRequiredFlag, but false stands for an unknown id.
	 */
	public final boolean isFieldRepeating( int fieldId ) {
		if( fieldGroupMetadata != null &&
			fieldGroupMetadata.isFieldExist( fieldId ) )
			return fieldGroupMetadata.isFieldRepeating( fieldId );
		if( fieldId <= 1444 ) {
			if( ( fieldId >= 0 ) && ( fieldId < fieldIndex.length ) ) {
				int idx = fieldIndex[fieldId];
				if( ( idx >= 0 ) && ( idx < repeatingFlags.length ) )
					return repeatingFlags[fieldIndex[fieldId]];
			}
		}
		else {
			if(ELTSystem.protocol().
			   isUserDefinedField(fieldId) &&
			   isWholeMessageMetaData() &&
			   null != userDefinedFieldsMetaData) {
				int[] fieldIds = userDefinedFieldsMetaData.fieldIds;
				for (int i = fieldIds.length - 1; i >= 0; --i) {
					if (fieldId == fieldIds[i])
						return userDefinedFieldsMetaData.repeatingFlags[i];
				}
			}
		}
		return false;
	}

	public final ELTMessageMetaData getHeaderMetaData() {
		return headerMetaData;
	}

	public final ELTMessageMetaData getTrailerMetaData() {
		return trailerMetaData;
	}

	public final ELTMessageMetaData getUserDefinedFieldsMetaData() {
		return userDefinedFieldsMetaData;
	}

	/**
	 * Field group first, then the user-defined metadata, then the empty array.
	 */
	public final int[] getUserDefinedMessageFields() {
		if( fieldGroupMetadata != null )
			return fieldGroupMetadata.getUserDefinedMessageFields();
		if( null == userDefinedFieldsMetaData )
			return EMPTY_INT_ARRAY;
		return userDefinedFieldsMetaData.getMessageFields();
	}

	/**
	 * May return null when the user-defined metadata was built without unencrypted fields.
	 */
	public final int[] getUserDefinedUnencryptedFields() {
		if( fieldGroupMetadata != null )
			return fieldGroupMetadata.getUserDefinedUnencryptedFields();
		if( null == userDefinedFieldsMetaData )
			return EMPTY_INT_ARRAY;
		return userDefinedFieldsMetaData.unencryptedFields;
	}
}
