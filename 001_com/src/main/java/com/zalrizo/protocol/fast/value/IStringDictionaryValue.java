/*
 * String value with lookups from index to string and back, a size and a current index.
 */
package com.zalrizo.protocol.fast.value;

public interface IStringDictionaryValue extends IStringValue {

    public String get(int index);
    public int get(final String value);
    public int size();
    public int index();
    public void set(final int index);

}
