/*
 * Joins backend directory operations with the middleware adapter's connection lifecycle.
 */
package com.zalrizo.directory.impl;

import com.zalrizo.util.IMiddlewareAdapter;

public interface IDirectoryAdapter extends IDirectoryBackend, IMiddlewareAdapter {
}
