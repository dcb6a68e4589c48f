package com.zalrizo.eltrader.engine.util;

import com.zalrizo.eltrader.message.ELTFieldGroup;
import com.zalrizo.util.defaulting.IDefaulterHelper;

/**
 * Defaulter helper for the field group field defaulter. A helper can control
 * behaviour of the defaulter by making custom decisions based on data contained
 * in the field group.
 */
public interface IELTFieldGroupDefaulterHelper extends IDefaulterHelper {
    
    /**
     * Obtains currently set field group.
     * 
     * @return the field group
     */
    ELTFieldGroup getFieldGroup();

    /**
     * Indicates whether during processing last field group, processed by the
     * instance of a helper, was modified by processing.
     * @return true if the field group was modified, false otherwise.
     */
    boolean isFieldGroupModifiedByDefaulter();
    
    /**
     * Prepares instance of a helper to produce new default values for some
     * fields in a message to be defaulted.
     */
    void prepareForApplyingDefaulter();

}
