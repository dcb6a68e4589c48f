/*
 * Receives each decoded tag-value pair from TagValues.parseTagValues in wire order, one callback
 * per value type; onBytes gets a range of the source array, not a copy.
 */
package com.zalrizo.ipc.tagvalues;

public interface ITagValueProcessor {
    void onBoolean(short tag, boolean bool);

    void onChar(short tag, char ch);

    void onByte(short tag, byte b);

    void onShort(short tag, short s);

    void onInt(short tag, int i);

    void onLong(short tag, long l);

    void onFloat(short tag, float f);

    void onDouble(short tag, double d);

    void onDate(short tag, int date);

    void onDateTime(short tag, long dateTime);

    void onBytes(short tag, byte[] bytes, int offset, int length);
}
