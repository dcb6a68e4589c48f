/*
 * Specification contract that gives a trigger its identifier and a short description.
 */
package com.zalrizo.report.trigger;

import com.zalrizo.report.IRPTElementSpec;

public interface IRPTTriggerElementSpec
    extends IRPTElementSpec
{
    void setTriggerId( Object _v );

    Object getTriggerId();

    String getShortDescription();
}
