/*
 * Renders each decoded tag-value as text of the form tag/type=value followed by '|', appending to
 * a caller-supplied StringBuilder; setStringBuilder must come before parsing, because every
 * callback appends to that builder.
 */
package com.zalrizo.ipc.tagvalues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TagValueProcessorFillStringBuilder implements ITagValueProcessor {
    private final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    public TagValueProcessorFillStringBuilder() {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * The builder is kept until replaced, so one instance targets one output at a time; callers
     * sharing an instance must hold it while parsing, as TagValuesMessage.toString does.
     */
    public void setStringBuilder(StringBuilder builder) {
        this.builder = builder;
    }

    private StringBuilder builder;

    @Override
    public void onBoolean(short tag, boolean b) {
        // Tag 12 with true gives 12/bool=true|.
        builder.append(tag);
        builder.append("/bool=");
        builder.append(b);
        builder.append('|');
    }

    @Override
    public void onChar(short tag, char c) {
        builder.append(tag);
        builder.append("/char=");
        builder.append(c);
        builder.append('|');
    }

    @Override
    public void onByte(short tag, byte b) {
        builder.append(tag);
        builder.append("/byte=");
        builder.append(b);
        builder.append('|');
    }

    @Override
    public void onShort(short tag, short s) {
        builder.append(tag);
        builder.append("/short=");
        builder.append(s);
        builder.append('|');
    }

    @Override
    public void onInt(short tag, int i) {
        builder.append(tag);
        builder.append("/int=");
        builder.append(i);
        builder.append('|');
    }

    @Override
    public void onLong(short tag, long l) {
        builder.append(tag);
        builder.append("/long=");
        builder.append(l);
        builder.append('|');
    }

    @Override
    public void onFloat(short tag, float f) {
        builder.append(tag);
        builder.append("/float=");
        builder.append(f);
        builder.append('|');
    }

    @Override
    public void onDouble(short tag, double d) {
        builder.append(tag);
        builder.append("/double=");
        builder.append(d);
        builder.append('|');
    }

    @Override
    public void onDate(short tag, int date) {
        // The date is printed as its raw int, unformatted.
        builder.append(tag);
        builder.append("/date=");
        builder.append(date);
        builder.append('|');
    }

    @Override
    public void onDateTime(short tag, long dateTime) {
        // Epoch milliseconds formatted in GMT, so 0 gives 1970/01/01 00:00:00.000.
        builder.append(tag);
        builder.append("/datetime=");
        builder.append(dateFormat.format(new Date(dateTime)));
        builder.append('|');
    }

    @Override
    public void onBytes(short tag, byte[] bytes, int offset, int length) {
        builder.append(tag);
        builder.append("/bytes=");
        // Each byte is printed as a signed decimal with ';' only between values, so bytes 0x01 and
        // 0xFE under tag 9 give 9/bytes=1;-2| and an empty range gives 9/bytes=|.
        for (int x=0; x<length; x++) {
            builder.append(bytes[offset + x]);
            if (x + 1 < length) {
                builder.append(';');
            }
        }
        builder.append('|');
    }
}
