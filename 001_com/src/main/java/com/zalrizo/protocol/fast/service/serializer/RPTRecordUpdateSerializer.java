/*
 * Converts a record update to and from FAST message fields and back again. On the way out,
 * serialize writes the identifier and the record context through nested serializers. It then
 * splits the changed fields into four parallel arrays: numeric values, numeric indices, string
 * values and string indices. On the way in, prepare clears the state, processTag is called once
 * per received field and stores the matching arrays, and deserialize builds an
 * RPTDefaultRecordUpdate from them. Session lifecycle calls are passed on to the record context
 * serializer only.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.IFastSessionHandle;
import com.zalrizo.protocol.fast.IFastSessionHandleAware;
import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.IRPTRecordUpdate;
import com.zalrizo.report.record.RPTDefaultRecordUpdate;

import javax.annotation.Nonnull;

public class RPTRecordUpdateSerializer implements IFastSessionHandleAware, IFastServiceParameterSerializer<IRPTRecordUpdate>,IFastSessionHandleAwareChecker{
    /**
     * Writes and reads the update's identifier, using tags it looks up for itself in initialize.
     */
    private IFastServiceParameterSerializer<Object>identifierSerializer = new IdSerializer();
    /**
     * Writes the record context by an id under the "ContextId" name and resolves it again from the
     * shared RPTRecordContextStorage instance.
     */
    private ObjectByIdSerializer<IRPTRecordContext> recordContextSerializer = new ObjectByIdSerializer<IRPTRecordContext>("ContextId",new RPTRecordContextSerializer<IRPTRecordContext>(),RPTRecordContextStorage.INSTANCE);	
    private int numericValuesTag;
    private int numericIndicesTag;
    private int stringValuesTag;
    private int stringIndicesTag;
    /**
     * Receive-side state filled by processTag between prepare and deserialize; serialize uses its
     * own local arrays and never touches these.
     */
    private double[] numericValues;
    private long[] numericIndices;
    private String[] stringValues;
    private long[] stringIndices;
    
    @Override
	public void initialize(Class<IRPTRecordUpdate> clazz, IFastServiceTagProvider tagProvider) {
		
    	// The nested serializers get their tags from the same provider, so their fields live in
    	// the same message as the four array fields.
    	this.identifierSerializer.initialize(Object.class, tagProvider);
		recordContextSerializer.initialize(IRPTRecordContext.class,tagProvider);
		numericValuesTag = tagProvider.getTag("NumericValues", FastFieldType.DOUBLE_ARRAY);
		numericIndicesTag = tagProvider.getTag("NumericIndices", FastFieldType.UNSIGNED_ARRAY);
		stringValuesTag = tagProvider.getTag("StringValues", FastFieldType.UNICODE_ARRAY);
		stringIndicesTag = tagProvider.getTag("StringIndices", FastFieldType.UNSIGNED_ARRAY);		
	}
	@Override
	public void setFastSessionHandle(IFastSessionHandle handle) {
		recordContextSerializer.setFastSessionHandle(handle);
	}
	
	@Override
	public void onSessionClosed(IFastSessionHandle handle) {		
		recordContextSerializer.onSessionClosed(handle);
	}
	@Override
	public void checksAllSessionsAreRemoved() throws RuntimeException {
		recordContextSerializer.checksAllSessionsAreRemoved();		
	}
	@Override
	public void serialize(IFastMessage message, @Nonnull IRPTRecordUpdate ctx) {        
	
        identifierSerializer.serialize(message, ctx.getIdentifier()); 		
		recordContextSerializer.serialize(message, ctx.getRecordContext());
	
        // Each pair of arrays is sized from the update's counts, so the split loop must find
        // exactly that many numeric and string fields. A mismatch would overflow an array or leave
        // trailing zeros and nulls.
        double[] numericValues = new double[ctx.getUpdatedNumericFieldCount()];  
        long[] numericIndices = new long[ctx.getUpdatedNumericFieldCount()];  
        String[] stringValues = new String[ctx.getUpdatedStringFieldCount()];  
        long[] stringIndices = new long[ctx.getUpdatedStringFieldCount()];  
        int numericFieldCount = 0;  
        int stringFieldCount = 0;  
        int updatedFieldCount = ctx.getUpdatedNumericFieldCount() + ctx.getUpdatedStringFieldCount();  
        // Example: updated fields numeric at record field 4 = 1.5, string at field 7 = "x",
        // numeric at field 9 = 2.0. This gives numericIndices [4,9], numericValues [1.5,2.0],
        // stringIndices [7] and stringValues ["x"]; each counter advances only within its own
        // kind.
        for(int fieldIndex = 0; fieldIndex< updatedFieldCount;fieldIndex++) {  
            int fieldIndexInRecord = ctx.getUpdatedFieldIndexInRecord(fieldIndex );  
            boolean isNumericField = ctx.isUpdatedFieldNumericAt(fieldIndex);
            if(isNumericField) {  
                numericIndices[numericFieldCount] = (long) fieldIndexInRecord;  
               double value = ctx.getUpdatedNumericFieldValueAt(fieldIndex);  
                numericValues[numericFieldCount ++ ] = value;  
            } else {  
                stringIndices[stringFieldCount] = (long) fieldIndexInRecord;  
                String value = ctx.getUpdatedStringFieldValueAt(fieldIndex);  
                stringValues[stringFieldCount++] = value;  
            }  
        }
        
        // The array setters exist only on the extension interface, so the message passed in must
        // implement it or the cast throws ClassCastException.
        IFastMessageExtension messageExt = (IFastMessageExtension)message;
        messageExt.setArrayValueByFieldTag(numericValuesTag, numericValues);  
        messageExt.setArrayValueByFieldTag(numericIndicesTag, numericIndices);
        messageExt.setArrayValueByFieldTag(stringValuesTag, stringValues);
        messageExt.setArrayValueByFieldTag(stringIndicesTag, stringIndices);
	}

	@Override
	public void prepare() {		
		identifierSerializer.prepare();		
		recordContextSerializer.prepare();		
		// Nulls mark the arrays as not yet received; deserialize relies on numericValues being
		// null to detect a message with no update in it.
		numericValues = null;
		numericIndices = null;
		stringValues = null;
		stringIndices = null;
		
	}

	@Override
	public boolean processTag(IFastMessage message, int fieldIndex, int tag) {	
		// The nested serializers get the first chance at each tag; only tags they decline are
		// matched against this class's four array tags.
		if (identifierSerializer.processTag(message, fieldIndex, tag)) {
			return true;
		}
		if (recordContextSerializer.processTag(message, fieldIndex, tag)) {
			return true;
		}
		
		if(tag == this.numericValuesTag) {
			numericValues = ((IFastMessageExtension)message).getDoubleArrayValueAt(fieldIndex);
			return true;
		}
		if(tag == numericIndicesTag){
			numericIndices = ((IFastMessageExtension)message).getLongArrayValueAt(fieldIndex);
			return true;
		}
		if(tag == stringValuesTag) {
			stringValues = ((IFastMessageExtension)message).getStringArrayValueAt(fieldIndex);
			return true;
		}
		if(tag == stringIndicesTag){
			stringIndices = ((IFastMessageExtension)message).getLongArrayValueAt(fieldIndex);
			return true;
		}
		return false;
	}

	@Override
	public IRPTRecordUpdate deserialize() {
		// A missing NumericValues field means no update was sent, so null is returned. The other
		// three arrays are not checked here.
		if(numericValues == null) {
			return null;
		}
		IRPTRecordContext recordCtx = recordContextSerializer.deserialize();
		Object identifier = this.identifierSerializer.deserialize();
		RPTDefaultRecordUpdate item = new RPTDefaultRecordUpdate(identifier,toIntArray(numericIndices),toIntArray(stringIndices),numericValues,stringValues,recordCtx);				
		// Resets this serializer and both nested serializers so the next message starts from empty
		// state.
		prepare();
		return item;
	}
	/**
	 * Narrows each index back to int; indices written by serialize came from int values, so they
	 * pass through unchanged.
	 */
	private static int[] toIntArray(long[] larray) {
		int[] intArray = new int[larray.length];
		for(int idx = 0; idx < larray.length; ++idx) {
			intArray[idx] = (int)larray[idx];	
		}
		return intArray;
	}
}
