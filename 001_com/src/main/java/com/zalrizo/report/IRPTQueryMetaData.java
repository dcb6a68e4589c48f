/*
 * Describes one state query class: its type string, the source classes it accepts, the event
 * classes it emits for a spec, and a default query for a spec.
 */
package com.zalrizo.report;

public interface IRPTQueryMetaData {

    public Class getQueryClass();

    public String getQueryTypeString();

    public boolean isSourceClassAcceptable(Class sourceClass);

    public Class[] getOutgoingEventClasses(IRPTElementSpec spec);

    public IRPTStateQuery createDefaultQuery(IRPTElementSpec spec);
}
