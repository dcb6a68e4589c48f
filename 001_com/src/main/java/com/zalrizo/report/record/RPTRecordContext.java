package com.zalrizo.report.record;

import com.zalrizo.report.fields.processor.IRPTFieldProcessorRule;
import com.zalrizo.report.fields.processor.IRPTFieldProcessorRuleContainer;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.map.ObjectToIntHashMap;
import com.zalrizo.util.map.WeakIdentityHashMap;
import com.zalrizo.util.value.Value;

import java.util.Arrays;
import java.util.Map;

/**
 * A class that describes all numeric and string fields an RPTDefaultRecord can contain including their types, their identifying objects 
 * and indexing information describing how the record is internally stored.
 * The protected fields are accessed directly, so please take care not to modify them from subclasses.
 */
public class RPTRecordContext implements IRPTFieldProcessorRuleContainer, IRPTRecordContext {
	
	private static final long serialVersionUID = 5164187606465952773L;
	
	/**
	 * Size of the shared identity mapping; contexts with more fields than this cannot use the
	 * identity shortcut in getSourceFieldMapping safely.
	 */
	private static final int MAX_FIELDS = Integer.getInteger("RecordContext.MAX_FIELDS", 5000);
	
	/**
	 * Shared by every context as the self-mapping, so callers must never modify it.
	 */
	private static final int [] identityFieldMapping = new int[MAX_FIELDS];
	
	static {
		for (int i=0;i<MAX_FIELDS;i++) {
			identityFieldMapping[i] = i;
		}
	}
	
	private int hashCache = 0;

	/**
	 * positive values: numeric value index + 1, negative values: -(string value index + 1)
	 */
	protected int[] indexToArrays_;

	/**
	 * field type: for example string or double
	 */
	protected int[] fieldTypes_;

	/**
	 * field identifier objects
	 */
	protected Object[] fieldIds_;
	
	/**
	 * field identifier to index mapping
	 */
	protected ObjectToIntHashMap fieldIdToIndex_;

	/**
	 * number of numeric fields
	 */
	protected int numericFieldCount_;
	
	private IRPTFieldProcessorRule fieldProcessorRule;
	
	private transient Map<IRPTRecordContext,int[]> sourceMappingCache;
	
	protected RPTRecordContext() {
	}

	/**
	 * Creates a record context object by explicitly defining fields and their types.
	 */
	public RPTRecordContext(Object[] elementIdentifiers, int[] elementTypes) {
		initialize(elementIdentifiers, elementTypes);
	}
	
	/**
	 * Creates a record context object whose fields have all the same type.
	 */
	public RPTRecordContext(Object[] elementIdentifiers, int type) {
		initialize(elementIdentifiers, type);
	}
	
	/**
	 * Creates a new context object with the same field information as the given context object.
	 * @param context an other context object.
	 */
	public RPTRecordContext(IRPTRecordContext context) {
		initialize(context);
	}
	
	/**
	 * Initializes record context object by copying the contents of an existing context object contents
	 * @param context another context object whose fields contents will be copied.
	 */
	protected void initialize(IRPTRecordContext context) {
		int numFields = context.getNumericFieldCount() + context.getStringFieldCount();
		int[] fieldTypes = new int[numFields];
		Object[] fieldIds = new Object[numFields];
		for(int i =0; i < numFields; i++) {
			fieldTypes[i] = context.getFieldTypeAt(i);
			fieldIds[i] = context.getFieldIdentifierAt(i);
		}
		initialize(fieldIds, fieldTypes);
		if (context instanceof IRPTFieldProcessorRuleContainer) {
			setFieldProcessorRule(((IRPTFieldProcessorRuleContainer)context).getFieldProcessorRule());
		}
	}

	/**
	 * Initializes this record context by explicitly defining the fields and field types.
	 * @param elementIdentifiers an array of element identifiers for each field
	 * @param elementTypes an array of element types for each field
	 * @see {@link #initialize(Object[], int)}.
	 */
	protected void initialize(Object[] elementIdentifiers, int[] elementTypes) {
		int size = elementIdentifiers.length;
		
		if (elementTypes.length != size) {
			throw new IllegalArgumentException("Types array size has to be the same as field identifiers count");
		}
		// The given arrays are kept, not copied, so changing them afterwards changes this context.
		this.fieldTypes_ = elementTypes;
		this.fieldIds_ = elementIdentifiers;
		this.indexToArrays_ = new int[size];
		this.fieldIdToIndex_ = new ObjectToIntHashMap(size);

		int numericValueCount = 0;
		int stringValueCount = 0;
		
		for (int i = 0; i < size; i++) {
			boolean numeric = Value.canHaveNumericRepresentation(elementTypes[i]);
			if (numeric) {
				// Numeric and string fields are numbered separately in field order, each starting
				// at 1.
				indexToArrays_[i] = ++numericValueCount;
			} else {
				indexToArrays_[i] = -(++stringValueCount);
			}
			// A duplicate identifier maps to its last index, while both positions still count as
			// fields.
			this.fieldIdToIndex_.put(elementIdentifiers[i], i);
		}
		this.numericFieldCount_ = numericValueCount;
	}
	
	/**
	 * Initialize this context to recognize all fields as having the same type.
	 * @param elementIdentifiers array of identifiers are used to access the record fields
	 * @param type type of all the fields, according to {@link Value#convertTypeToString(int)}
	 */
	protected void initialize(Object[] elementIdentifiers, int type) {
		int size = elementIdentifiers.length;
		
		this.fieldIds_ = elementIdentifiers;
		this.indexToArrays_ = new int[size];
		this.fieldIdToIndex_ = new ObjectToIntHashMap(size);
		this.fieldTypes_ = new int[size];

		int decreasingStringIndexCounter = 0;
		int increasingNumericIndexCounter = 0;
		
		for (int i = 0; i < size; i++) {
			fieldTypes_[i] = type;
			// The type is the same for every field, so all fields land in one storage array.
			boolean numeric = Value.canHaveNumericRepresentation(type);
			if (numeric) {
				indexToArrays_[i] = ++increasingNumericIndexCounter;
			} else {
				indexToArrays_[i] = -(++decreasingStringIndexCounter);
			}
			this.fieldIdToIndex_.put(elementIdentifiers[i], i);
		}
		this.numericFieldCount_ = increasingNumericIndexCounter;
	}
	
	/**
	 * Returns the number of fields in the record context object (numeric and string counts combined).
	 * @see {@link #getNumericFieldCount()}, {@link #getStringFieldCount()}
	 */
	@Override
	public int getFieldCount() {
		return fieldIds_.length;
	}
	
	/**
	 * Gets the number of numeric fields in the record context object.
	 */
	@Override
	public int getNumericFieldCount() {
		return numericFieldCount_;
	}
	
	/**
	 * Gets the number of string fields in the record context object.
	 */
	@Override
	public int getStringFieldCount() {
		return fieldIds_.length - numericFieldCount_;
	}

	/**
	 * Gets one of the possible types listed in {@link Value} class.
	 * @param fieldIndex an index of a field being queried
	 * @return a field type for the specified index
	 */
	@Override
	public int getFieldTypeAt(int fieldIndex) {
		return fieldTypes_[fieldIndex];
	}
	
	/**
	 * Gets a field identifying object for the specified index
	 * @param fieldIndex an index of a field being queried
	 * @return a field identifying object for the specified index
	 */
	@Override
	public Object getFieldIdentifierAt(int fieldIndex) {
		return fieldIds_[fieldIndex];		
	}
	
	/**
	 * Gets identifiers of all fields in the record context object.
	 * @return all field identifiers
	 */
	public Object[] getFieldIds() {
		return fieldIds_;
	}
	
	/**
	 * Gets types of all fields in the record context object.
	 * Check Value's <code>convertTypeToString(int type)</code> method to find possible types and their meaning.
	 * @return all field types
	 */
	public int[] getFieldTypes() {
		return fieldTypes_;
	}

	/**
	 * Returns a string fields index that the given <code>fieldIndex</code> presents.
	 * @param fieldIndex an index number of the requested field
	 * @return a string fields index that the given <code>fieldIndex</code> presents
	 */
	public int getStringFieldValueIndexAt(int fieldIndex) {
		int internalIndex = indexToArrays_[fieldIndex];
		if(internalIndex < 0) {
			// Undoes the encoding: -1 becomes string slot 0, -3 becomes slot 2.
			return -internalIndex - 1;
		}
		else {
			throw new IllegalStateException("Field " + getFieldIdentifierAt(fieldIndex) + " with index " + fieldIndex + " is not string");
		}
	}

	/**
	 * Returns a numeric fields index that the given <code>fieldIndex</code> presents.
	 * @param fieldIndex an index number of the requested field
	 * @return a numeric fields index that the given <code>fieldIndex</code> presents
	 */
	public int getNumericFieldValueIndexAt(int fieldIndex) {
		int internalIndex = indexToArrays_[fieldIndex];
		if(internalIndex > 0) {
			// Undoes the encoding: 1 becomes numeric slot 0, 3 becomes slot 2.
			return internalIndex - 1;
		}
		else {
			throw new IllegalStateException("Field " + getFieldIdentifierAt(fieldIndex) + " with index " + fieldIndex + " is not numeric");
		}
	}
	
	/**
	 * Determines if a field at index is numeric.
	 * @param fieldIndex field index number.
	 * @return <code>true</code> if the field is numeric and <code>false</code> otherwise.
	 */
	@Override
	public boolean isFieldNumericAt(int fieldIndex) {
		return indexToArrays_[fieldIndex] > 0;
	}
	
	/**
	 * Gets field index number for the specified field identifier.
	 * @param identifier the field's identifier object
	 * @return the index of a field for the specified identifier
	 */
	@Override
	public int getFieldIndex(Object identifier) {
		return fieldIdToIndex_.get(identifier);
	}
	
	/**
	 * Returns an array that contains mapping between field indices in
	 * the given <code>sourceContext</code> and this context.
	 * <code>sourceFields[i]==j</code> means that field at the <code>sourceContext</code>
	 * with index <code>i</code> maps to the field at this class with the index <code>j</code>.
	 * If <code>sourceFields[k]==Integer.MIN_VALUE</code> then the source has a field not contained in this class.
	 * The resulting array is immutable, because it is cached.
	 * @param sourceContext the source context.
	 * @return an array that contains mapping between field indices in <code>sourceContext</code> and this context.
	 */
	public synchronized int[] getSourceFieldMapping(IRPTRecordContext sourceContext) {
		// Self-mapping skips caching and returns the shared identity array, which is longer than
		// the field count.
		if(sourceContext==this) {
			return identityFieldMapping;
		}
		int [] result = null;
		if(sourceMappingCache==null) {
			// Keys are compared by identity and held weakly, so an equal but distinct source gets
			// its own entry and discarded sources do not stay cached.
			sourceMappingCache = new WeakIdentityHashMap<IRPTRecordContext,int[]>();
		}
		else {
			result = sourceMappingCache.get(sourceContext);
		}
		if(result==null) {
			result = buildSourceFieldMapping(sourceContext);
			sourceMappingCache.put(sourceContext, result);
		}
		return result;
	}
	
	private int[] buildSourceFieldMapping(IRPTRecordContext sourceContext) {
		int sourceFieldCount = sourceContext.getFieldCount();
		int[] result = new int[sourceFieldCount];
		Arrays.fill(result, Integer.MIN_VALUE);
		
		// do computation for the context with smaller number of fields
		IRPTRecordContext shorter = sourceFieldCount<getFieldCount() ? sourceContext : this;
		
		int fieldCount = shorter.getFieldCount();
		for(int i=0; i<fieldCount; i++) {
			int thisFieldIndex = shorter==this ? i : getFieldIndex(sourceContext.getFieldIdentifierAt(i));
			// A negative index means the identifier is absent from the other context, leaving
			// Integer.MIN_VALUE in place.
			if(thisFieldIndex>=0) {
				int sourceFieldIndex = shorter==sourceContext ? i : sourceContext.getFieldIndex(getFieldIdentifierAt(i));
				if(sourceFieldIndex>=0) {
					result[sourceFieldIndex] = thisFieldIndex;
				}
			}
		}
		return result;		
	}
	
	@Override
	public String toString() {
		return super.toString() + " [" + paramString() + "]";
	}
	
	protected String paramString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Fields: ");
		for(int i=0; i<fieldIds_.length; i++){
			boolean isNumeric = isFieldNumericAt(i);
			int fieldIndex = isNumeric ? getNumericFieldValueIndexAt(i) : getStringFieldValueIndexAt(i);
	 
			if(i > 0) {
				builder.append(", ");
			}
			builder.append(i).append(":").append(fieldIds_[i]).append("(").append(Value.convertTypeToString(fieldTypes_[i])).append(",").append(isNumeric ? "num " : "str ").append(fieldIndex).append(")");
		}
		return builder.toString();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		if(other instanceof RPTRecordContext == false) {
			return false;
		}
		else {
			return Arrays.equals(fieldIds_, ((RPTRecordContext)other).fieldIds_) && 
				Arrays.equals(fieldTypes_, ((RPTRecordContext)other).fieldTypes_) &&
				UtilityFunctions.propertiesEqual(fieldProcessorRule, ((RPTRecordContext)other).fieldProcessorRule); 
		}
	}
	
	@Override
	public int hashCode() {
		// Zero marks "not computed"; a hash that really equals zero is recomputed on every call.
		if(hashCache == 0) {
			int result = 1 + 13 * (fieldProcessorRule==null ? 1 : fieldProcessorRule.hashCode());
			for(int i=0;i<fieldIds_.length;i++) {
				// Every field identifier must be non-null here, or hashing throws.
				result = 31*result + (fieldIds_[i].hashCode() ^ fieldTypes_[i]);
			}			
			hashCache = result;
		}
		return hashCache;
	}
	
	@Override
	public void setFieldProcessorRule(IRPTFieldProcessorRule analyticFieldProcessorRule) {
		this.fieldProcessorRule = analyticFieldProcessorRule;
		if (fieldProcessorRule!=null) {
			// The rule is adapted to this context's fields as soon as it is set.
			fieldProcessorRule.updateForContext(this);
		}
		// The rule takes part in equals and hashCode, so the cached hash must be reset whenever it
		// changes.
		hashCache = 0;
	}

	@Override
	public IRPTFieldProcessorRule getFieldProcessorRule() {
		return fieldProcessorRule;
	}
}
