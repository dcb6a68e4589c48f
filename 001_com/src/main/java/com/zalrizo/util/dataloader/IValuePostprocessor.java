package com.zalrizo.util.dataloader;

import com.zalrizo.util.value.Value;

/**
 * A postprocessor may change the value in place or return another one; callers use the return
 * value.
 */
public interface IValuePostprocessor {
    /**
     * @param fieldIdentifier
     *            field identifier of source
     * @param fieldName
     *            name of field to retrieve
     * @param value
     *            field value
     * @return postprocessed value
     */
    Value postprocess(String fieldIdentifier, String fieldName, Value value);
}
