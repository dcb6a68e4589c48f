/*
 * Collects decoded tag-values into a map keyed by tag, boxing numbers and turning date-times and
 * byte ranges into strings so the map holds ready-to-use values.
 */
package com.zalrizo.ipc.tagvalues;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.collections.map.Int2ObjectMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TagValueProcessorFillMapBuilder implements ITagValueProcessor {
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    private Int2ObjectMap<Object> map;
    private StringBuilder stringBuilder;

    public TagValueProcessorFillMapBuilder() {
        // Date-times are epoch milliseconds rendered in GMT, so 0 becomes 1970/01/01 00:00:00.000
        // whatever the host time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Created once, and nothing in this class clears it, so reusing one instance for several
        // messages collects their tags in the same map.
        this.map = new Int2ObjectMap<Object>(100);
    }

    @Override
    public void onBoolean(short tag, boolean b) {
        map.put(tag, new Boolean(b));
    }

    @Override
    public void onChar(short tag, char c) {
        map.put(tag, new Character(c));
    }

    @Override
    public void onByte(short tag, byte b) {
        map.put(tag, new Byte(b));
    }

    @Override
    public void onShort(short tag, short s) {
        map.put(tag, new Short(s));
    }

    @Override
    public void onInt(short tag, int i) {
        map.put(tag, new Integer(i));
    }

    @Override
    public void onLong(short tag, long l) {
        map.put(tag, new Long(l));
    }

    @Override
    public void onFloat(short tag, float f) {
        map.put(tag, new Float(f));
    }

    @Override
    public void onDouble(short tag, double d) {
        map.put(tag, new Double(d));
    }

    @Override
    public void onDate(short tag, int date) {
        // Dates stay as the raw int from the wire; only date-times are formatted.
        map.put(tag, new Integer(date));
    }

    @Override
    public void onDateTime(short tag, long dateTime) {
        map.put(tag, dateFormat.format(new Date(dateTime)));
    }

    @Override
    public void onBytes(short tag, byte[] bytes, int offset, int length) {
        // The range points into the message array, so building a String here keeps the stored
        // value independent of later writes to that buffer.
        map.put(tag, ByteUtils.createString(bytes, offset, length));
    }

    /**
     * Returns the live map, not a copy.
     */
    public Int2ObjectMap<Object> getMap() {
        return map;
    }
}
