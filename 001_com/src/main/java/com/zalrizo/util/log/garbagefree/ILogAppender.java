/*
 * Final sink that receives the bytes of one published entry as a range of an array.
 */
package com.zalrizo.util.log.garbagefree;

public interface ILogAppender
{
    void onLog(byte[] bytes, int offset, int length);
}
