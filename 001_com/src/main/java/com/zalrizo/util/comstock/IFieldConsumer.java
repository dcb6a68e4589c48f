/*
 * Handed a field provider to read fields from; it is passed to the generic data queries.
 */
package com.zalrizo.util.comstock;

public interface IFieldConsumer
{
    void process(IFieldProvider fieldProvider);
}
