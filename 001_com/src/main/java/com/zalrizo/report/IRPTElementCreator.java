/*
 * Factory for one kind of report element, identified by its spec class, that also decides which
 * state query classes it accepts for a spec.
 */
package com.zalrizo.report;

public interface IRPTElementCreator < Element extends IRPTElement < Spec >, Spec extends IRPTElementSpec > {

    public Class < Spec > getElementSpecClass();

    public Element createReportElement(Spec spec) throws RPTReportCreationException;

    public boolean isQueryClassAcceptable(Class < ? extends IRPTStateQuery > queryClass, Spec spec);
}
