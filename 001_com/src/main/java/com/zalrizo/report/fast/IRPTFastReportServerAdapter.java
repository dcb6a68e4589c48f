/*
 * Extends the FAST listener contract with a name for the adapter.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.api.IFastListener;

public interface IRPTFastReportServerAdapter extends IFastListener {

	public String getName();

}
