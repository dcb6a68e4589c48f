/*
 * Report field metadata with a frontend flag and a structure check that can fail with a metadata
 * exception.
 */
package com.zalrizo.report.fields;

import com.zalrizo.report.RPTMetaDataException;
import com.zalrizo.util.IFieldMetaData;

public interface IRPTFieldMetaData extends IFieldMetaData {
    boolean isFrontendField();

    void checkStructure() throws RPTMetaDataException;
}
