/*
 * Declares how original bytes are patched with patch bytes, and how content is formatted and
 * reverted.
 */
package com.zalrizo.directory.impl.plugin;

import com.zalrizo.util.IErrorHandler;

public interface IFilePatcher {
    public byte[] patch(byte[] original, byte[] patch, IErrorHandler<Exception> errorHandler);
    public byte[] format(byte[] original) throws Exception;
    public byte[] revert(byte[] original) throws Exception;
}
