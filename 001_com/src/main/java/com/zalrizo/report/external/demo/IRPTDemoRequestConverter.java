/*
 * Declares turning an external adapter spec into request text.
 */
package com.zalrizo.report.external.demo;

import com.zalrizo.report.external.RPTExternalAdapterSpec;

public interface IRPTDemoRequestConverter
{
    public String convertSpecToRequest(RPTExternalAdapterSpec spec);
}
