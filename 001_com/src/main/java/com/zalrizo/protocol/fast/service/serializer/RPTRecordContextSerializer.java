/*
 * Writes a record context as two parallel arrays, field identifiers as strings and field types as
 * unsigned numbers, and rebuilds an RPTRecordContext from them. Decoding buffers are filled by
 * processTag, consumed by deserialize and cleared by prepare.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.report.record.IRPTRecordContext;
import com.zalrizo.report.record.RPTRecordContext;

import javax.annotation.Nonnull;

public class RPTRecordContextSerializer<V extends IRPTRecordContext> implements IFastServiceParameterSerializer<V> 
{
    private int fieldIdsTag;
    private int typesTag;
    
    /**
     * Protected buffers filled by processTag; deserialize reads them and then clears them through
     * prepare.
     */
    protected String[] fieldIds_;
    protected long[] types_;
    
    @Override
    public void initialize(Class<V> type, IFastServiceTagProvider tagProvider) {
        fieldIdsTag = tagProvider.getTag("FieldIds", FastFieldType.UNICODE_ARRAY);
        typesTag = tagProvider.getTag("Types", FastFieldType.UNSIGNED_ARRAY);
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull V context) 
    {
        int fieldCount = context.getFieldCount();
        String[] fieldIds = new String[fieldCount];
        long[] types = new long[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            // The identifier is an Object, so the Object overload is chosen and a null identifier
            // becomes the string "null" rather than throwing.
            fieldIds[i] = String.valueOf(context.getFieldIdentifierAt(i));
            types[i] = context.getFieldTypeAt(i);
        }
        ((IFastMessageExtension)message).setArrayValueByFieldTag(fieldIdsTag, fieldIds);
        ((IFastMessageExtension)message).setArrayValueByFieldTag(typesTag, types);
    }

    @Override
    public void prepare() {
        fieldIds_ = null;
        types_ = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int fieldPosition, int tag)
    {
        if (tag == fieldIdsTag) {
            fieldIds_ = ((IFastMessageExtension)message).getStringArrayValueAt(fieldPosition);
            return true;
        }
        if (tag == typesTag) {
            types_ = ((IFastMessageExtension)message).getLongArrayValueAt(fieldPosition);
            return true;
        }
        return false;
    }

    @Override
    public V deserialize() {
        // Missing identifiers mean the message holds no context, so null is returned; identifiers
        // without a types array of the same length are rejected.
        if (fieldIds_ == null) return null;
        if (types_ == null || types_.length != fieldIds_.length) {
            throw new IllegalArgumentException("Field types do not match the field identifiers");
        }
        @SuppressWarnings("unchecked")
        V context = (V)new RPTRecordContext(fieldIds_, toIntArray(types_));
        prepare();
        return context;
    }
    
    /**
     * Each type is narrowed to int, keeping the low 32 bits; a sent type of 3 comes back as 3.
     */
    protected static int[] toIntArray(long[] array) {
        int[] result = new int[array.length];
        for(int i = 0; i < array.length; i++) {
            result[i] = (int)array[i];
        }
        return result;
    }

}
