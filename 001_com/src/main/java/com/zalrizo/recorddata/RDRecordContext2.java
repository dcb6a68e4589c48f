/*
 * Builds a record structure from parallel arrays of field tags, names and types, making one field
 * info object per field and indexing it four ways: by position in the context, by tag through an
 * offset array, by name through a map, and by slot in separate numeric or string value arrays.
 * Every initialize overload ends in the array-based one, which must run before any getter, since
 * the protected no-argument constructor leaves all tables null. The four tables share the same
 * info objects, so each lookup is a direct array read or a map search.
 */
package com.zalrizo.recorddata;

import com.zalrizo.collections.map.Object2ObjectMap;
import com.zalrizo.util.value.Value;

import java.util.Arrays;

/**
 * Record context is the structure of the record. It keeps field info by field tag, by position
 * of the field in the context and by index of the field value in numeric or string value arrays.
 */
public class RDRecordContext2 implements IRDRecordContext {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Position i holds the field at index i of the context; its info objects also fill the by-tag,
	 * by-name and by-value-slot tables.
	 */
	protected RDRecordFieldInfo[] indexInContextToInfo_;
	// computed arrays
	protected int[] fieldTags_;
	protected String[] fieldNames_;

	/**
	 * Field info by tag. The tag is shifted by {@link #fieldIndexShift_} to become the index in this array.
	 * Empty elements are null - it means that the record does not have such field.
	 */
	protected RDRecordFieldInfo[] tagToFieldInfo_;
	/**
	 * Numeric fields in context order: element k is the field whose value sits at index k of the
	 * numeric value array, so getNumericFieldTag is a plain array read.
	 */
	protected RDRecordFieldInfo[] numericValueIndexToFieldInfo_;
	protected RDRecordFieldInfo[] stringValueIndexToFieldInfo_;
	/**
	 * Smallest tag seen at initialization; subtracting it from a tag gives that tag's slot in
	 * tagToFieldInfo_.
	 */
	protected int fieldIndexShift_;
	protected Object2ObjectMap<String, RDRecordFieldInfo> fieldNameToInfo_;

	/**
	 * Empty constructor for use in descendant classes. They have to initialize data themselves
	 */
	protected RDRecordContext2()
	{
		// none
	}
	
	public RDRecordContext2( RDRecordFieldInfo[] fieldsInfo )
	{
		initialize( fieldsInfo );
	}
	public RDRecordContext2( int[] fieldTag, String[] fieldName, int[] fieldType )
	{
		initialize( fieldTag, fieldName, fieldType );
	}
	public RDRecordContext2( int[] fieldTag, String[] fieldName, int fieldType )
	{
		initialize( fieldTag, fieldName, fieldType );
	}
	
	/**
	 * Method used to initialize context 
	 * @param fieldsInfo descriptions of the fields of the context
	 */
	protected void initialize( RDRecordFieldInfo[] fieldsInfo )
	{
		// Unpacks the given infos into parallel arrays so that a single initializer builds fresh
		// info objects; the passed info objects are not stored.
		int[] fieldTags = new int[ fieldsInfo.length ];
		String[] fieldNames = new String[ fieldsInfo.length ];
		int[] fieldTypes = new int[ fieldsInfo.length ];
		
		for ( int i = 0; i < fieldsInfo.length; i++ )
		{
			fieldTags[i] = fieldsInfo[i].tag;
			fieldNames[i] = fieldsInfo[i].name;
			fieldTypes[i] = fieldsInfo[i].type;
		}
		initialize( fieldTags, fieldNames, fieldTypes );
	}

	protected void initialize( int[] fieldTags, String[] fieldNames, int fieldType )
	{
		// Every field gets the same type, e.g. tags {5, 7} with type t give types {t, t}.
		int[] fieldTypes = new int [fieldTags.length];
		Arrays.fill( fieldTypes, fieldType );
		initialize( fieldTags, fieldNames, fieldTypes );
	}
	
	protected void initialize( int[] fieldTags, String[] fieldNames, int[] fieldTypes )
	{
		int fieldCount = fieldTags.length;
		
		// Tags, names and types are matched by position, so all three arrays must have the same
		// length.
		if (( fieldTypes.length != fieldCount )||( fieldNames.length != fieldCount ))
		{
			throw new IllegalArgumentException("Names and Types array sizes have to be the same as Tags arrays size");
		}
		//copy
		fieldNames_ = fieldNames;
		// The caller's arrays are kept as given and are what getFieldNames and getFieldTags
		// return.
		fieldTags_ = fieldTags;
		
		//create
		indexInContextToInfo_ = new RDRecordFieldInfo[  fieldCount ];
		
		// maps
		fieldNameToInfo_ = new Object2ObjectMap<String, RDRecordFieldInfo>(fieldCount);
		
		// counters
		
		int minFieldTag = fieldCount > 0 ? fieldTags_[0] : 0;
		int maxFieldTag = 0;
		int numericValueIndex = 0;
		int stringValueIndex = 0;
		
		for ( int i = 0; i < fieldCount; i++ )
		{
			RDRecordFieldInfo fieldInfo = new RDRecordFieldInfo( fieldTags_[i], fieldNames_[i], fieldTypes[i]);
			indexInContextToInfo_[i] = fieldInfo;
			fieldInfo.indexInContext = i;
			// Value slots are counted separately for each kind: types numeric, string, numeric
			// give numeric slots 0 and 1 and string slot 0.
			if ( Value.canHaveNumericRepresentation( fieldInfo.type )) {
				fieldInfo.isNumeric = true;
				fieldInfo.indexInValueArray = numericValueIndex++;
			}
			else {
				fieldInfo.isNumeric = false;
				fieldInfo.indexInValueArray = stringValueIndex++;
			}
			if ( minFieldTag > fieldTags_[ i ] )
				minFieldTag = fieldTags_[ i ];
			if ( maxFieldTag < fieldTags_[ i ] )
				maxFieldTag = fieldTags_[ i ];
			fieldNameToInfo_.put( fieldNames_[ i ], fieldInfo );
		}
		//fill in fields info by value index;
		numericValueIndexToFieldInfo_ = new RDRecordFieldInfo[numericValueIndex];
		stringValueIndexToFieldInfo_ = new RDRecordFieldInfo[stringValueIndex];
		// This second pass walks fields in context order, so the k-th numeric field lands at
		// element k, matching the indexInValueArray given to it above; string fields are handled
		// the same way.
		int nn = 0;
		int ns = 0;
		for ( RDRecordFieldInfo fieldInfo : indexInContextToInfo_ ) {
			if ( fieldInfo.isNumeric ) {
				numericValueIndexToFieldInfo_[nn++] = fieldInfo;
			}
			else {
				stringValueIndexToFieldInfo_[ns++] = fieldInfo;
			}
		}
		
		// build tag to field info lookup table
		buildTagToFieldInfo( minFieldTag, maxFieldTag );
	}
	
	private void buildTagToFieldInfo( int minFieldTag, int maxFieldTag )
	{
		fieldIndexShift_ = minFieldTag;
		// The table spans every tag from min to max: tags 10, 12, 15 give shift 10 and length 6,
		// with slots 0, 2 and 5 filled and the rest null. If two fields share a tag, the later one
		// in context order takes the slot.
		tagToFieldInfo_ = new RDRecordFieldInfo[ maxFieldTag - minFieldTag + 1 ];
		for ( RDRecordFieldInfo fieldInfo: indexInContextToInfo_ ) {
			tagToFieldInfo_[ fieldInfo.tag - fieldIndexShift_ ] = fieldInfo;
		}
	}
	
	@Override
	public int getFieldCount() {
		return indexInContextToInfo_.length;
	}

	@Override
	public int[] getFieldTags() {
		return fieldTags_;
	}
	@Override
	public String[] getFieldNames() {
		return fieldNames_;
	}

	@Override
	public int getNumericFieldCount() {
		return numericValueIndexToFieldInfo_.length;
	}

	@Override
	public int getStringFieldCount() {
		return stringValueIndexToFieldInfo_.length;
	}

    @Override
	public Object getFieldIdentifierAt( int identifierIndex )
	{
		return indexInContextToInfo_[ identifierIndex ].name;
	}

    @Override
	public int getFieldType( int fieldTag )
	{
		return getFieldInfoByTag( fieldTag ).type;	
	}

    @Override
	public String getFieldName( int fieldTag )
	{
		return getFieldInfoByTag( fieldTag ).name;
	}

    @Override
	public int getFieldTypeAt( int fieldIndex )
	{
		return indexInContextToInfo_[ fieldIndex ].type;
	}

    @Override
	public int getFieldTag( String fieldName )
	{
		int entryIndex = fieldNameToInfo_.getEntry( fieldName );
		// A name that is not in the map gives Integer.MIN_VALUE instead of a tag.
		return (entryIndex != -1)? fieldNameToInfo_.getValue( entryIndex ).tag: Integer.MIN_VALUE; //Get Tag
	}

    @Override
	public int getFieldTagAt( int fieldIndex )
	{
		return indexInContextToInfo_[ fieldIndex ].tag;
	}

	@Override
	public int getStringFieldValueIndex( int fieldTag )
	{
		RDRecordFieldInfo info = getFieldInfoByTag( fieldTag );
		return (info != null)? info.indexInValueArray: -1;
	}

    @Override
	public int getStringFieldValueIndexAt( int fieldIndex )
	{
		RDRecordFieldInfo info = indexInContextToInfo_[ fieldIndex ];
		if ( false == info.isNumeric )
			return info.indexInValueArray;
		//if not throw IllegalStateException
		throw new IllegalStateException("Field is numeric: " + info  );
	}
	
    @Override
	public int getNumericFieldValueIndex( int fieldTag )
	{
    	RDRecordFieldInfo info = getFieldInfoByTag( fieldTag );
    	return (info != null)? info.indexInValueArray: -1;
	 }
   
    @Override
	public int getNumericFieldValueIndexAt( int fieldIndex )
	{
		RDRecordFieldInfo info = indexInContextToInfo_[ fieldIndex ];
		if ( info.isNumeric )
			return info.indexInValueArray;
		//if not throw IllegalStateException
		throw new IllegalStateException("Field is not numeric: " + info  );
	}
	
    @Override
	public int getNumericFieldTag( int fieldValueIndex )
	{
		// There is no range check, so an index outside 0 to count-1 throws
		// ArrayIndexOutOfBoundsException.
		return numericValueIndexToFieldInfo_[fieldValueIndex].tag;
	}

    @Override
	public int getStringFieldTag( int fieldValueIndex )
	{
		return stringValueIndexToFieldInfo_[fieldValueIndex].tag;
	}

    @Override
	public boolean isFieldNumeric( int fieldTag ) {
		// For a tag with no field, getFieldInfoByTag returns null and this dereference throws
		// NullPointerException; getFieldType and getFieldName behave the same way.
		return getFieldInfoByTag( fieldTag ).isNumeric;
	}

    @Override
	public boolean isFieldNumericAt( int fieldIndex ) {
		return indexInContextToInfo_[ fieldIndex ].isNumeric;
	}

    @Override
	public int getFieldIndex(int fieldTag) {
		RDRecordFieldInfo info = getFieldInfoByTag( fieldTag );
    	// A missing tag yields Integer.MIN_VALUE here, while the Object overload below returns -1
    	// for identifiers that are neither String nor Integer.
    	return (info != null)? info.indexInContext: Integer.MIN_VALUE;
	}
	private RDRecordFieldInfo getFieldInfoByTag(int fieldTag) {
		// Tags below the minimum give a negative slot and tags above the maximum a slot past the
		// end; both return null, as do gaps inside the range.
		int resultIdx = fieldTag - fieldIndexShift_;
		if( resultIdx< 0 || resultIdx >= tagToFieldInfo_.length )
			return null;
		return tagToFieldInfo_[ resultIdx ];
	}
    @Override
    public int getFieldIndex(Object identifier)
    {
    	// A String is first resolved as a name to its tag, while an Integer is used directly as a
    	// tag.
    	if( identifier instanceof String)
    		return getFieldIndex( getFieldTag ( (String) identifier ));
    	if( identifier instanceof Integer)
    		return getFieldIndex( ((Integer) identifier ).intValue() );
    	return -1;
     }
    
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("RDRecordContext: fieldNameToTag_ = ");
		builder.append(fieldNameToInfo_)
			.append(", field tag to index = [");
		builder.append("]");
		return builder.toString();
	}
	@Override
	public Object clone() {
		throw new UnsupportedOperationException( "Should not be used" );
	}
}
