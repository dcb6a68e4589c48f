/*
 * Passes a field-group walk on to a native peer. As the base walker reports a group start, each
 * field and a group end, the matching callback sends the stored handle and the tags to a native
 * method. Each field goes to one of two native overloads, so the native side gets either a double
 * or a string along with the value type.
 */
package com.zalrizo.eltrader.engine.cppgate;

import com.zalrizo.eltrader.message.ELTField;
import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.eltrader.message.ELTFieldGroupWalker;
import com.zalrizo.util.value.Value;

/**
 * The class is a wrapper of the native code where the most intelligence
 * lays in native functions. Do not change!
 */
public class ELTCppFieldGroupWalker
        extends ELTFieldGroupWalker {

    /**
     * The handle is set only by the constructor, and every native call receives it unchanged.
     */
    private long nativeHandle = 0;

    public ELTCppFieldGroupWalker(long handle) {
        nativeHandle = handle;
    }

    protected void fieldGroupStartMet(ELTFieldGroup fieldGroup) {
        int tag = fieldGroup.getGroupTag();
        nativeFieldGroupStartMet(nativeHandle, tag);
    }

    protected void fieldMet(ELTField field, ELTFieldGroup currentGroup) {
        // Fields whose type can be numeric go through the double overload via doubleValue(); all
        // others go as stringValue(). Both calls also pass the value type and the enclosing
        // group's tag.
        if(Value.canHaveNumericRepresentation(field.type()))
            nativeFieldMet(nativeHandle, field.getValue().type(),
                field.tag(), field.doubleValue(), currentGroup.getGroupTag());
        else nativeFieldMet(nativeHandle, field.getValue().type(),
                field.tag(), field.stringValue(), currentGroup.getGroupTag());
    }

    protected void fieldGroupEndMet(ELTFieldGroup fieldGroup) {
        int tag = fieldGroup.getGroupTag();
        nativeFieldGroupEndMet(nativeHandle, tag);
    }


    protected native void nativeFieldGroupStartMet(long handle,
                                                   int groupTag);

    protected native void nativeFieldMet
            (long handle, int valueType,
             int elementTag, double elementValue,
             int groupTag);

    protected native void nativeFieldMet
            (long handle, int valueType,
             int elementTag, String elementValue,
             int groupTag);

    protected native void nativeFieldGroupEndMet(long handle,
                                                 int groupTag);

}
