/*
 * Writes a single ID-keyed field container as four parallel arrays (numeric names and values,
 * string names and values) and rebuilds it on decode by pairing each name with the value at the
 * same index. processTag stores each array as its tag is seen, deserialize builds the container
 * from them, and prepare clears them between messages.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.FieldsContainerById;
import com.zalrizo.util.GlobalSystem;

import javax.annotation.Nonnull;

public class FieldsContainerByIdSerializer implements IFastServiceParameterSerializer<FieldsContainerById> {
    /**
     * Class given to initialize; deserialize instantiates it reflectively through newInstance,
     * which needs an accessible no-argument constructor.
     */
    private Class<FieldsContainerById> containerType;
    private int numericNamesTag;
    private int numericValuesTag;
    private int stringNamesTag;
    private int stringValuesTag;
    private String[] numericNames;
    private double[] numericValues;
    private String[] stringNames;
    private String[] stringValues;

    @Override
    public void initialize(Class<FieldsContainerById> containerType, IFastServiceTagProvider provider) {
        this.containerType = containerType;
        numericNamesTag = provider.getTag("NumericNames", FastFieldType.UNICODE_ARRAY);
        numericValuesTag = provider.getTag("NumericValues", FastFieldType.DOUBLE_ARRAY);
        stringNamesTag = provider.getTag("StringNames", FastFieldType.UNICODE_ARRAY);
        stringValuesTag = provider.getTag("StringValues", FastFieldType.UNICODE_ARRAY);
    }

    @Override
    public void serialize(IFastMessage message, @Nonnull FieldsContainerById fieldsContainer) {
        final IFastMessageExtension ext = (IFastMessageExtension) message;
        // Each names array is paired by index with the values array written after it; deserialize
        // rebuilds field i from element i of both.
        ext.setArrayValueByFieldTag(numericNamesTag, fieldsContainer.getNumericFieldIds().toArray(new String[fieldsContainer.getNumericFieldCount()]));
        ext.setArrayValueByFieldTag(numericValuesTag, fieldsContainer.getNumericFieldValues().toArray());
        ext.setArrayValueByFieldTag(stringNamesTag, fieldsContainer.getStringFieldIds().toArray(new String[fieldsContainer.getStringFieldCount()]));
        ext.setArrayValueByFieldTag(stringValuesTag, fieldsContainer.getStringFieldValues().toArray(new String[fieldsContainer.getStringFieldValues().size()]));
    }

    @Override
    public void prepare() {
        numericNames = null;
        numericValues = null;
        stringNames = null;
        stringValues = null;
    }

    @Override
    public boolean processTag(IFastMessage message, int pos, int tag) {
        if (tag == numericNamesTag) {
            numericNames = ((IFastMessageExtension)message).getStringArrayValueAt(pos);
            return true;
        }
        if (tag == numericValuesTag) {
            numericValues = ((IFastMessageExtension)message).getDoubleArrayValueAt(pos);
            return true;
        }
        if (tag == stringNamesTag) {
            stringNames = ((IFastMessageExtension)message).getStringArrayValueAt(pos);
            return true;
        }
        if (tag == stringValuesTag) {
            stringValues = ((IFastMessageExtension)message).getStringArrayValueAt(pos);
            return true;
        }
        return false;
    }

    @Override
    public FieldsContainerById deserialize() {
        // Presence is judged by the numeric names array alone: if its tag was not seen since
        // prepare, null is returned.
        if (numericNames == null) {
            return null;
        }

        try {
            FieldsContainerById fieldsContainer = containerType.newInstance();
            // Both loops are driven by the names arrays' lengths, so a shorter values array or a
            // missing string array throws inside the try.
            for (int i = 0; i < numericNames.length; ++ i) {
                fieldsContainer.add(numericNames[i], numericValues[i]);
            }
            for (int i = 0; i < stringNames.length; ++ i) {
                fieldsContainer.add(stringNames[i], stringValues[i]);
            }
            // Reset only after a successful build, so this message's arrays are not reused by the
            // next one.
            prepare();
            return fieldsContainer;
        } catch (Exception e) {
            // Instantiation or indexing failures are logged and null is returned instead of a
            // partial container.
            GlobalSystem.getLogFacility().error().write(e);
            return null;
        }
    }
}
