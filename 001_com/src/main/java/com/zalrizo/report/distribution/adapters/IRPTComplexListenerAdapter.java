/*
 * Combines report event listening, remote accessibility and middleware adapter roles into one
 * listener adapter type, adding no members of its own.
 */
package com.zalrizo.report.distribution.adapters;

import com.zalrizo.report.IRPTEventListener;
import com.zalrizo.report.distribution.IRPTAccessibleRemotely;
import com.zalrizo.util.IMiddlewareAdapter;

public interface IRPTComplexListenerAdapter extends IRPTEventListener,
		IRPTAccessibleRemotely, IMiddlewareAdapter {
}
