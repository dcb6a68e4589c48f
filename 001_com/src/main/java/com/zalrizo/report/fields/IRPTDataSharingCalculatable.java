/*
 * Makes clone public for calculatable objects, so callers can copy them through this type.
 */
package com.zalrizo.report.fields;

public interface IRPTDataSharingCalculatable extends Cloneable {
    public Object clone();
}
