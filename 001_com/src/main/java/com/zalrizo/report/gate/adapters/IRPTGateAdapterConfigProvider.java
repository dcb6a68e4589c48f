/*
 * Supplies an adapter's name and kind for adapter initialization.
 */
package com.zalrizo.report.gate.adapters;

public interface IRPTGateAdapterConfigProvider {

    public String getAdapterName();

    public String getAdapterKind();

}
