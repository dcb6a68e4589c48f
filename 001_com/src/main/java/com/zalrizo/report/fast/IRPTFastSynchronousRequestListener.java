/*
 * Lets a caller wait until a request completes, either with an error message or a FAST message.
 */
package com.zalrizo.report.fast;

import com.zalrizo.protocol.fast.api.IFastMessage;

public interface IRPTFastSynchronousRequestListener {

	public void waitForRequestToComplete();

	public void setRequestCompleted(final String errMsg);

	public void setRequestCompleted(IFastMessage comp);

	public String getErrMsg();
}
