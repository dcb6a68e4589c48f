/*
 * Encodes typed tag-values into a byte array and decodes them back, feeding each decoded value to
 * an ITagValueProcessor. Every entry is a two-byte tag, a one-byte type code and the value;
 * fixed-size types take 1, 2, 4 or 8 value bytes, and byte strings carry a 1, 2 or 4 byte length
 * before their data. Each put method writes one entry at a given offset and returns the offset
 * just past it, so calls chain to build a sequence that parseTagValues walks to the end of the
 * given range.
 */
package com.zalrizo.ipc.tagvalues;

import com.zalrizo.bytes.ByteUtils;
import com.zalrizo.util.GlobalSystem;

public class TagValues {
    /**
     * Type codes are written at entry offset + 2 and the parser switches on these exact values, so
     * changing one stops older data from being read.
     */
    private static final byte TYPE_BOOLEAN='o';
    private static final byte TYPE_BYTE='b';
    private static final byte TYPE_SHORT='s';
    private static final byte TYPE_INT='i';
    private static final byte TYPE_LONG='l';
    private static final byte TYPE_FLOAT='f';
    private static final byte TYPE_DOUBLE='d';
    private static final byte TYPE_CHAR='c';
    private static final byte TYPE_DATETIME='A';
    private static final byte TYPE_RESERVED_B='B';
    private static final byte TYPE_RESERVED_C='C';
    private static final byte TYPE_DATE='D';
    private static final byte TYPE_BYTES_1BYTE_LEN='1';
    private static final byte TYPE_BYTES_2BYTE_LEN='2';
    private static final byte TYPE_BYTES_4BYTE_LEN='4';

    /**
     * The array needs room for the whole entry: 4 bytes here, 5 for short, 7 for int, float and
     * date, 11 for long, double and date-time; for example an int written at offset 10 fills 10 to
     * 16 and returns 17.
     */
    public static int putBoolValue(short tag, boolean value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_BOOLEAN;
        bytes[offset+3]=value?(byte)1:(byte)0;
        return offset+4;
    }

    public static int putByteValue(short tag, byte value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_BYTE;
        bytes[offset+3]=value;
        return offset+4;
    }

    public static int putShortValue(short tag, short value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_SHORT;
        ByteUtils.shortToBytes(value, bytes, offset+3);
        return offset+5;
    }

    public static int putIntValue(short tag, int value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_INT;
        ByteUtils.intToBytes(value, bytes, offset+3);
        return offset+7;
    }

    public static int putLongValue(short tag, long value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_LONG;
        ByteUtils.longToBytes(value, bytes, offset+3);
        return offset+11;
    }

    public static int putFloatValue(short tag, float value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_FLOAT;
        // Floats travel as their bit pattern, so parsing restores the exact value, including -0.0.
        ByteUtils.intToBytes(Float.floatToIntBits(value), bytes, offset+3);
        return offset+7;
    }

    public static int putDoubleValue(short tag, double value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_DOUBLE;
        ByteUtils.longToBytes(Double.doubleToLongBits(value), bytes, offset+3);
        return offset+11;
    }

    public static int putDateValue(short tag, int value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_DATE;
        ByteUtils.intToBytes(value, bytes, offset+3);
        return offset+7;
    }

    public static int putDateTimeValue(short tag, long value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_DATETIME;
        ByteUtils.longToBytes(value, bytes, offset+3);
        return offset+11;
    }

    public static int put1ByteLenBytesValue(short tag, byte[] srcBytes, int srcOffset,
                                            int length, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_BYTES_1BYTE_LEN;
        // Only the low 8 bits of length are kept, so a length of 300 writes 44 and copies just the
        // first 44 source bytes, making the entry 4 + 44 bytes.
        int len = length & 0xff;
        bytes[offset+3]=(byte)len;
        System.arraycopy(srcBytes, srcOffset, bytes, offset+4, len);
        return offset+4+len;
    }

    public static int put2ByteLenBytesValue(short tag, byte[] srcBytes, int srcOffset,
                                            int length, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_BYTES_2BYTE_LEN;
        // Masking keeps lengths up to 65535; a length of 70000 keeps 4464 and copies that many
        // bytes.
        int len = length & 0xffff;
        ByteUtils.shortToBytes((short)len, bytes, offset+3);
        System.arraycopy(srcBytes, srcOffset, bytes, offset+5, len);
        return offset+5+len;
    }

    public static int put4ByteLenBytesValue(short tag, byte[] srcBytes, int srcOffset,
                                            int length, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_BYTES_4BYTE_LEN;
        // The length is written unmasked, so the caller must pass a non-negative length that fits
        // both arrays, or System.arraycopy throws.
        ByteUtils.intToBytes(length, bytes, offset+3);
        System.arraycopy(srcBytes, srcOffset, bytes, offset+7, length);
        return offset+7+length;
    }

    public static int put1ByteLenStringValue(short tag, String value, byte[] bytes, int offset) {
        ByteUtils.shortToBytes(tag, bytes, offset);
        bytes[offset+2]=TYPE_BYTES_1BYTE_LEN;
        // A null string writes an empty entry; each char keeps only its low byte, and the length
        // is taken mod 256, so a 260-char string writes just its first 4 chars.
        int len = value==null?0:value.length() & 0xff;
        bytes[offset+3]=(byte)len;
        for (int x=0; x< len; x++) {
            bytes[offset+4+x]=(byte)value.charAt(x);
        }
        return offset+4+len;
    }

    public static int parseTagValues(byte[] bytes, int offset, int length,
                              ITagValueProcessor fillHandler) {
        // lastOffset is exclusive; the loop stops once offset reaches or passes it, and the
        // returned offset tells the caller where decoding ended.
        int lastOffset = offset + length;
        while (offset < lastOffset) {
            short tag = ByteUtils.bytesToShort(bytes, offset);
            byte type = bytes[offset+2];
            // Skips the tag and type bytes so offset points at the value in every case below.
            offset+=3;
            switch (type) {
                case TYPE_BOOLEAN:
                    fillHandler.onBoolean(tag, bytes[offset++]!=0);
                    break;
                case TYPE_BYTE:
                    fillHandler.onByte(tag, bytes[offset++]);
                    break;
                case TYPE_SHORT:
                    fillHandler.onShort(tag, ByteUtils.bytesToShort(bytes, offset));
                    offset+=2;
                    break;
                case TYPE_INT:
                    fillHandler.onInt(tag, ByteUtils.bytesToInt(bytes, offset));
                    offset+=4;
                    break;
                case TYPE_LONG:
                    fillHandler.onLong(tag, ByteUtils.bytesToLong(bytes, offset));
                    offset+=8;
                    break;
                case TYPE_FLOAT:
                    fillHandler.onFloat(tag,
                                Float.intBitsToFloat(ByteUtils.bytesToInt(bytes, offset)));
                    offset+=4;
                    break;
                case TYPE_DOUBLE:
                    fillHandler.onDouble(tag,
                                Double.longBitsToDouble(ByteUtils.bytesToLong(bytes, offset)));
                    offset+=8;
                    break;
                case TYPE_CHAR:
                    fillHandler.onChar(tag, (char)bytes[offset++]);
                    break;
                case TYPE_DATETIME:
                    fillHandler.onDateTime(tag, ByteUtils.bytesToLong(bytes, offset));
                    offset+=8;
                    break;
                case TYPE_DATE:
                    fillHandler.onDate(tag, ByteUtils.bytesToInt(bytes, offset));
                    offset+=4;
                    break;
                case TYPE_BYTES_1BYTE_LEN:
                    // Byte-string lengths are checked against the bytes left in the range before
                    // the handler sees them; a 1-byte length of 10 with 6 bytes left stops parsing
                    // and returns the offset just past the length byte.
                    int len1 = bytes[offset++]&0xff;
                    if (len1 > lastOffset - offset) {
                        return invalidLength(type, len1, offset);
                    }
                    fillHandler.onBytes(tag, bytes, offset, len1);
                    offset+=len1;
                    break;
                case TYPE_BYTES_2BYTE_LEN:
                    // The mask reads the length as unsigned, so stored bytes FF FF mean 65535, not
                    // -1.
                    int len2 = ByteUtils.bytesToShort(bytes, offset) & 0xffff;
                    offset+=2;
                    if (len2 > lastOffset - offset) {
                        return invalidLength(type, len2, offset);
                    }
                    fillHandler.onBytes(tag, bytes, offset, len2);
                    offset+=len2;
                    break;
                case TYPE_BYTES_4BYTE_LEN:
                    int len4 = ByteUtils.bytesToInt(bytes, offset);
                    offset+=4;
                    // A four-byte length is signed, so a negative one is rejected along with one
                    // that overruns the range.
                    if (len4 < 0 || len4 > lastOffset - offset) {
                        return invalidLength(type, len4, offset);
                    }
                    fillHandler.onBytes(tag, bytes, offset, len4);
                    offset+=len4;
                    break;
                default:
                    GlobalSystem.getLogFacility().error().write(
                            "Unknown tag type: "+type);
                    new Exception().printStackTrace();
            }
        }
        return offset;
    }

    /**
     * Logs the bad length and returns the current offset, which parseTagValues passes straight
     * back, leaving the rest of the range undecoded.
     */
    private static int invalidLength(byte type, int length, int offset) {
        GlobalSystem.getLogFacility().error().write(
                "Invalid length "+length+" for tag type: "+type);
        return offset;
    }
}
