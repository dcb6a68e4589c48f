/*
 * State query that wraps another query and exposes it as its source.
 */
package com.zalrizo.report;

public interface IRPTStateQueryWrapper extends IRPTStateQuery {

    public IRPTStateQuery getSourceQuery();
}
