/*
 * Report element that both listens for and emits events, typed by its spec class, exposing
 * statistics and a replaceable spec.
 */
package com.zalrizo.report;

public interface IRPTElement < Spec extends IRPTElementSpec > extends IRPTEventListener, IRPTEventSource {

    public IRPTElementStats getStatistics() throws RPTAccessException;

    public Spec getSpec() throws RPTAccessException;

    public boolean setSpec(Spec spec) throws RPTAccessException, RPTElementStructureException;
}
