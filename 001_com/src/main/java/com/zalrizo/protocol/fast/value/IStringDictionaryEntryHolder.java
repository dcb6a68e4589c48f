/*
 * String value that carries an index alongside its string entry.
 */
package com.zalrizo.protocol.fast.value;

public interface IStringDictionaryEntryHolder extends IStringValue {

    int getIndex();
    String getValue();
    void set(final int index, final String value);

}
