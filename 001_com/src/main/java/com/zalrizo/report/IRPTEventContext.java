/*
 * Serializable event context that creates an externalization helper relative to an original
 * context.
 */
package com.zalrizo.report;

import java.io.Serializable;

public interface IRPTEventContext extends Serializable {

    public RPTEventExternalizationHelper createEventExternalizationHelper(IRPTEventContext originalContext);
}
