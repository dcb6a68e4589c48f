/*
 * Marker type for inward adapters that serve initial references; it adds no methods.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.util.IMiddlewareAdapter;

public interface IInitRefProviderInwardAdapter extends IMiddlewareAdapter{
}
