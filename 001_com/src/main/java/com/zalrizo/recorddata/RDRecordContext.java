package com.zalrizo.recorddata;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.map.IntToIntHashMap;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.value.Value;

import java.util.Arrays;

/**
 * Record context is the structure of the record. It maps field tags and names to field positions
 * in the context and to positions of field values in numeric or string value arrays.
 */
public class RDRecordContext implements IRDRecordContext {

	private static final long serialVersionUID = 1L;

	
	protected transient RDRecordFieldInfo[] fieldsInfo_;
	// computed arrays
	protected transient int[] fieldTags_;
	protected transient String[] fieldNames_;


	protected ObjectToIntHashMap fieldNameToTag_;
	protected int[] fieldIndices_;
	protected int fieldIndexShift_;
	// this int is number of numeric fields
	protected int numericFieldCount_ ;

	/**
	 * Maps field index (position of the field in the context) to the index in either numeric or string values.
	 * A positive element v means the field is numeric and its value is at index v - 1 in the numeric values.
	 * A negative element v means the field is a string field and its value is at index -v - 1 in the string values.
	 */
	protected int [] indexesInValueArrays_;
	/**
	 * Used in methods {@link #getNumericFieldIndexByValueIndex(int)} and {@link #getStringFieldIndexByValueIndex(int)}
	 * for fast retrieval of the field index knowing field value index. Warning: the key is the numeric field's value
	 * index plus 1 for numeric fields and minus the string field's value index minus 1 for string fields.
	 */
	protected IntToIntHashMap fieldIndexToValueIndex_;
	
	protected RDRecordContext()
	{
		// none
	}
	
	public RDRecordContext( RDRecordFieldInfo[] fieldsInfo )
	{
		initialize( fieldsInfo );
	}
	public RDRecordContext( int[] fieldTag, String[] fieldName, int[] fieldType )
	{
		initialize( fieldTag, fieldName, fieldType );
	}
	public RDRecordContext( int[] fieldTag, String[] fieldName, int fieldType )
	{
		initialize( fieldTag, fieldName, fieldType );
	}
	
	/**
	 * Method used to initialize context 
	 * @param fieldsInfo descriptions of the fields of the context
	 */
	protected void initialize( RDRecordFieldInfo[] fieldsInfo )
	{
		int fieldCount = fieldsInfo.length;
		//copy
		fieldsInfo_ = fieldsInfo;
		//create
		fieldTags_ = new int[ fieldCount ];
		fieldNames_ = new String[ fieldCount ];
		indexesInValueArrays_ = new int[ fieldCount ];
		// maps
		IntToIntHashMap fieldTagToIndex = new IntToIntHashMap(fieldCount);
		fieldNameToTag_ = new ObjectToIntHashMap(fieldCount);
		
		// counters
		int numericFieldInfoCount_ = 0;
		int stringFieldInfoCount_ = 0;
		
		// Starting from the first tag (not zero) keeps the minimum correct when every tag is
		// positive; the maximum starts at 0, so all-negative tags give a range reaching up to 0.
		int minFieldTag = fieldCount > 0 ? fieldsInfo[0].tag : 0;
		int maxFieldTag = 0;
		
		for ( int i = 0; i < fieldCount; i++ )
		{
			// copy to arrays
			fieldTags_[ i ] = fieldsInfo_[i].tag;
			fieldNames_[ i ] = fieldsInfo_[i].name;
			
			if ( Value.canHaveNumericRepresentation( fieldsInfo_[ i ].type ))
			{
				// Pre-increment stores 1, 2, 3... for numeric fields so that 0 never occurs and
				// the sign alone tells the kind of field; e.g. types numeric, string, numeric give
				// 1, -1, 2.
				indexesInValueArrays_[ i ] = ++numericFieldInfoCount_; // start with 1
			}
			else
			{
				indexesInValueArrays_[ i ] = -(++stringFieldInfoCount_); // start with -1
			}
			if ( minFieldTag > fieldTags_[ i ] )
				minFieldTag = fieldTags_[ i ];
			if ( maxFieldTag < fieldTags_[ i ] )
				maxFieldTag = fieldTags_[ i ];
			// A duplicate tag overwrites the earlier index here, so the lookup table keeps only
			// the last field with that tag.
			fieldTagToIndex.put(fieldTags_[ i ], i);
			fieldNameToTag_.put( fieldNames_[ i ], fieldTags_[ i ] );
		}
		// build tag to field index lookup table
		buildFieldIndices( fieldTagToIndex, minFieldTag, maxFieldTag );
		numericFieldCount_ =  numericFieldInfoCount_;
	}
	protected void initialize( int[] fieldTags, String[] fieldNames, int[] fieldTypes )
	{
		int fieldCount = fieldTags.length;
		
		if (( fieldTypes.length != fieldCount )||( fieldNames.length != fieldCount ))
		{
			throw new IllegalArgumentException("Names and Types array sizes have to be the same as Tags arrays size");
		}
		//copy
		fieldNames_ = fieldNames;
		fieldTags_ = fieldTags;
		
		//create
		fieldsInfo_ = new RDRecordFieldInfo[  fieldCount ];
		indexesInValueArrays_ = new int[ fieldCount ];
		
		// maps
		IntToIntHashMap fieldTagToIndex = new IntToIntHashMap(fieldCount);
		fieldNameToTag_ = new ObjectToIntHashMap(fieldCount);
		
		// counters
		int numericValueIndex = 0;
		int stringValueIndex = 0;
		
		int minFieldTag = fieldCount > 0 ? fieldTags_[0] : 0;
		int maxFieldTag = 0;
		
		for ( int i = 0; i < fieldCount; i++ )
		{
			fieldsInfo_[i] = new RDRecordFieldInfo( fieldTags_[i], fieldNames_[i], fieldTypes[i]);
						
			if ( Value.canHaveNumericRepresentation( fieldsInfo_[ i ].type ))
			{
				indexesInValueArrays_[ i ] = ++numericValueIndex; // start with 1
			}
			else
			{
				indexesInValueArrays_[ i ] = -(++stringValueIndex); // start with -1
			}
			if ( minFieldTag > fieldTags_[ i ] )
				minFieldTag = fieldTags_[ i ];
			if ( maxFieldTag < fieldTags_[ i ] )
				maxFieldTag = fieldTags_[ i ];
			fieldTagToIndex.put(fieldTags_[ i ], i);
			fieldNameToTag_.put( fieldNames_[ i ], fieldTags_[ i ] );
		}
		
		// build tag to field index lookup table
		buildFieldIndices( fieldTagToIndex, minFieldTag, maxFieldTag );
		numericFieldCount_ =  numericValueIndex;
	}
	
	/**
	 * Builds a dense array indexed by tag minus the smallest tag; e.g. tags 10, 12, 15 give shift
	 * 10 and length 6, with slots 1, 3 and 4 holding Integer.MIN_VALUE for absent tags. Memory
	 * grows with the tag span, not the field count.
	 */
	private void buildFieldIndices( IntToIntHashMap fieldTagToIndex, int minFieldTag, int maxFieldTag )
	{
		fieldIndexShift_ = minFieldTag;
		fieldIndices_ = new int[ maxFieldTag - minFieldTag + 1 ];
		// Integer.MIN_VALUE marks a tag with no field; getFieldIndex returns it unchanged for such
		// tags.
		Arrays.fill( fieldIndices_, Integer.MIN_VALUE );
		for ( IntToIntHashMap.Entry tagEntry: fieldTagToIndex.entrySet()) {
			fieldIndices_[ tagEntry.getKey() - fieldIndexShift_ ] = tagEntry.getValue();
		}
	}
	protected void initialize( int[] fieldTags, String[] fieldNames, int fieldType )
	{
		int[] fieldTypes = new int [fieldTags.length];
		Arrays.fill( fieldTypes, fieldType );
		initialize( fieldTags, fieldNames, fieldTypes );
	}
	
	@Override
	public int getFieldCount() {
		return fieldsInfo_.length;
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
		return numericFieldCount_;
	}

	@Override
	public int getStringFieldCount() {
		return fieldsInfo_.length -numericFieldCount_;
	}

    @Override
	public Object getFieldIdentifierAt( int identifierIndex )
	{
		return fieldsInfo_[ identifierIndex ].name;
	}

    @Override
	public int getFieldType( int fieldTag )
	{
		return getFieldTypeAt( getFieldIndex( fieldTag ));	
	}

    @Override
	public String getFieldName( int fieldTag )
	{
		return fieldsInfo_[getFieldIndex( fieldTag )].name;
	}

    @Override
	public int getFieldTypeAt( int fieldIndex )
	{
		return fieldsInfo_[ fieldIndex ].type;
	}

    @Override
	public int getFieldTag( String fieldName )
	{
		return fieldNameToTag_.get(fieldName); //Get Tag
	}

    @Override
	public int getFieldTagAt( int fieldIndex )
	{
		return fieldsInfo_[ fieldIndex ].tag;
	}

	@Override
	public int getStringFieldValueIndex( int fieldTag )
	{
		int resultIdx = getFieldIndex(fieldTag);
		// Only negative indices are filtered, so an unknown tag yields -1 instead of reaching the
		// array with Integer.MIN_VALUE.
		if( resultIdx< 0)
			return -1;
		return getStringFieldValueIndexAt( resultIdx );
	}

    @Override
	public int getStringFieldValueIndexAt( int fieldIndex )
	{
		int idx =  indexesInValueArrays_[ fieldIndex ];
		if ( idx < 0 )
			return -(idx +1 );
		//if not throw IllegalStateException
		throw new IllegalStateException("Field is numeric: " + fieldsInfo_[fieldIndex]  );
	}
	
    @Override
	public int getNumericFieldValueIndex( int fieldTag )
	{
		int resultIdx = getFieldIndex(fieldTag);
		if( resultIdx< 0)
			return -1;
		return getNumericFieldValueIndexAt( resultIdx );
	 }
   
    @Override
	public int getNumericFieldValueIndexAt( int fieldIndex )
	{
		int idx = indexesInValueArrays_[ fieldIndex ];
		if ( idx > 0 )
			return idx - 1;
		//if not throw IllegalStateException
		throw new IllegalStateException("Field is not numeric: " + fieldsInfo_[fieldIndex]  );
	}
	
	/**
	 * Returns the index of the field in the context by the index of its value
	 * in the array of numeric values.
	 * @param fieldValueIndex is the index of field in array of numeric field values.
	 * @return index of the field in the context.
	 */
	protected int getNumericFieldIndexByValueIndex( int fieldValueIndex )
	{
		// Converts to the stored encoding: numeric value index 0 is looked up as key 1.
		return getFieldIndexByConvertedValueIndex( fieldValueIndex + 1 );
	}
	
	/**
	 * Returns the index of the field in the context by the index of its value
	 * in the array of string values.
	 * @param fieldValueIndex is the index of field in array of string field values.
	 * @return index of the field in the context.
	 */
	protected int getStringFieldIndexByValueIndex( int fieldValueIndex )
	{
		// String value index 0 is looked up as key -1, matching the negative encoding.
		return getFieldIndexByConvertedValueIndex( -fieldValueIndex - 1 );
	}	
	
	/**
	 * The reverse map is built lazily on first use, keyed by the encoded value index; because
	 * numeric keys are positive and string keys negative, both kinds share one map without
	 * collisions.
	 */
	protected int getFieldIndexByConvertedValueIndex( int convertedValueIndex )
	{
		if ( null == fieldIndexToValueIndex_ )
		{
			IntToIntHashMap map = new IntToIntHashMap( indexesInValueArrays_.length );
			synchronized ( map )
			{
				synchronized (indexesInValueArrays_) {
					for ( int i = 0; i < indexesInValueArrays_.length; i++ ) {
						map.put( indexesInValueArrays_[i], i );
					}
				}
				fieldIndexToValueIndex_ = map;
			}
		}
		int result = Integer.MIN_VALUE;
		synchronized (fieldIndexToValueIndex_) {
			result = fieldIndexToValueIndex_.get( convertedValueIndex );
	    }
	    // Integer.MIN_VALUE is treated as the map's not-found result; an unknown value index is
	    // logged and then raised as an out-of-bounds error.
	    if (result == Integer.MIN_VALUE) {
	    	GlobalSystem.getLogFacility().error().write("Incorrect value index " + convertedValueIndex);
	    	throw new IndexOutOfBoundsException("Value index out of ranges.");
	    }
		return result;
	}
    @Override
	public int getNumericFieldTag( int fieldValueIndex )
	{
		return fieldTags_[ getNumericFieldIndexByValueIndex( fieldValueIndex ) ];
	}

    @Override
	public int getStringFieldTag( int fieldValueIndex )
	{
		return fieldTags_[ getStringFieldIndexByValueIndex( fieldValueIndex ) ];
	}

    @Override
	public boolean isFieldNumeric( int fieldTag ) {
		// An unknown tag gives Integer.MIN_VALUE as index, which fails with an array index
		// exception rather than returning false.
		return indexesInValueArrays_[ getFieldIndex(fieldTag) ] > 0;
	}

    @Override
	public boolean isFieldNumericAt( int fieldIndex ) {
		return indexesInValueArrays_[ fieldIndex ] > 0;
	}

    @Override
	public int getFieldIndex(int fieldTag) {
		int resultIdx = fieldTag - fieldIndexShift_;
		// Tags outside the span of the lookup table are reported as absent with Integer.MIN_VALUE,
		// never an exception.
		if( resultIdx< 0 || resultIdx >= fieldIndices_.length )
			return Integer.MIN_VALUE;
		return fieldIndices_[ resultIdx ];
	}
    @Override
    public int getFieldIndex(Object identifier)
    {
    	if( identifier instanceof String)
    		return getFieldIndex( getFieldTag ( (String) identifier ));
    	if( identifier instanceof Integer)
    		return getFieldIndex( ((Integer) identifier ).intValue() );
    	// Identifiers other than String or Integer give -1, unlike the Integer.MIN_VALUE returned
    	// for unknown tags.
    	return -1;
     }
    
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("RDRecordContext: fieldNameToTag_ = ");
		builder.append(fieldNameToTag_)
			.append(", field tag to index = [");
		for(int i = 0; i < fieldIndices_.length; i++) {
			if( fieldIndices_[i] != Integer.MIN_VALUE ) {
				// The separator is keyed on the array position, so a leading ", " appears when the
				// first slot is empty; this only affects the text output.
				if( i > 0)
					builder.append(", ");
				builder.append(i + fieldIndexShift_)
					.append(" -> ").append(fieldIndices_[i]);
			}
		}
		builder.append("]");
		builder.append(", indexesInValueArrays_ = [");
		for(int i = 0; i < indexesInValueArrays_.length; i++) {
			if( i > 0)
				builder.append(", ");
			builder.append(i).append(" = ").append(indexesInValueArrays_[i]);
		}		
		builder.append("]");
		return builder.toString();
	}
	@Override
	public Object clone() {
		// Cloning is refused outright; contexts are shared by reference.
		throw new UnsupportedOperationException( "Should not be used" );
	}
}
