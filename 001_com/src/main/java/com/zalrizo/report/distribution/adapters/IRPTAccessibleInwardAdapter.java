package com.zalrizo.report.distribution.adapters;

import com.zalrizo.report.distribution.IRPTAccessibleRemotely;
import com.zalrizo.util.IMiddlewareAdapter;

/**
 * Adapter for report element which works within core server and accepts requests from remote adapters.
 */
public interface IRPTAccessibleInwardAdapter extends IRPTAccessibleRemotely, IMiddlewareAdapter {
}
