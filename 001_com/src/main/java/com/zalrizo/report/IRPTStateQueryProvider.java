/*
 * Anything that can supply a state query.
 */
package com.zalrizo.report;

public interface IRPTStateQueryProvider {

    public IRPTStateQuery getStateQuery();
}
