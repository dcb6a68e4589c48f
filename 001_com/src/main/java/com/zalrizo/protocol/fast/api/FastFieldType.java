/*
 * Lists the field instructions a template can use, each pairing a value type with an encoding
 * operator and caching a text description built once in the constructor. The unsigned, signed,
 * double, decimal, ascii and unicode families each have copy, when-changed, dictionary and delta
 * variants, plus an array variant that only uses copy. Bit and byte vectors only use copy. The
 * static getType maps a Java class to the constant used for it.
 */
package com.zalrizo.protocol.fast.api;

import com.zalrizo.protocol.fast.operator.Operator;
import com.zalrizo.protocol.fast.type.Type;

import java.io.Serializable;

/**
 * <p>This enum defines a list of field instructions to configure encoding/decoding steps in FAST protocol.
 * A field instruction is a combination of two parts, type and operator.</p>
 *
 * <p>There are various types supported:
 * <ul>
 * <li>signed/unsigned integer</li>
 * <li>double/decimal number</li>
 * <li>ascii/unicode string</li>
 * <li>arrays of the above</li>
 * <li>bit vector</li>
 * <li>byte vector</li></ul>
 * </p>
 */

public enum FastFieldType implements Serializable
{
    UNSIGNED                   (Type.UNSIGNED,               Operator.COPY),
    UNSIGNED_WHEN_CHANGED      (Type.UNSIGNED,               Operator.WHEN_CHANGED),
    UNSIGNED_DICTIONARY        (Type.UNSIGNED,               Operator.DICTIONARY),
    UNSIGNED_DELTA             (Type.UNSIGNED,               Operator.DELTA),
    UNSIGNED_ARRAY             (Type.UNSIGNED_ARRAY,         Operator.COPY),

    SIGNED                     (Type.SIGNED,                 Operator.COPY),
    SIGNED_WHEN_CHANGED        (Type.SIGNED,                 Operator.WHEN_CHANGED),
    SIGNED_DICTIONARY          (Type.SIGNED,                 Operator.DICTIONARY),
    SIGNED_DELTA               (Type.SIGNED,                 Operator.DELTA),
    SIGNED_ARRAY               (Type.SIGNED_ARRAY,           Operator.COPY),

    DOUBLE                     (Type.DOUBLE,                 Operator.COPY),
    DOUBLE_WHEN_CHANGED        (Type.DOUBLE,                 Operator.WHEN_CHANGED),
    DOUBLE_DICTIONARY          (Type.DOUBLE,                 Operator.DICTIONARY),
    DOUBLE_DELTA               (Type.DOUBLE,                 Operator.DELTA),
    DOUBLE_ARRAY               (Type.DOUBLE_ARRAY,           Operator.COPY),

    DECIMAL                    (Type.DECIMAL,                Operator.COPY),
    DECIMAL_WHEN_CHANGED       (Type.DECIMAL,                Operator.WHEN_CHANGED),
    DECIMAL_DICTIONARY         (Type.DECIMAL,                Operator.DICTIONARY),
    DECIMAL_DELTA              (Type.DECIMAL,                Operator.DELTA),
    DECIMAL_ARRAY              (Type.DECIMAL_ARRAY,          Operator.COPY),

    ASCII                      (Type.ASCII,                  Operator.COPY),
    ASCII_WHEN_CHANGED         (Type.ASCII,                  Operator.WHEN_CHANGED),
    ASCII_DICTIONARY           (Type.ASCII,                  Operator.DICTIONARY),
    ASCII_DELTA                (Type.ASCII,                  Operator.DELTA),
    ASCII_ARRAY                (Type.ASCII_ARRAY,            Operator.COPY),

    UNICODE                    (Type.UNICODE,                Operator.COPY),
    UNICODE_WHEN_CHANGED       (Type.UNICODE,                Operator.WHEN_CHANGED),
    UNICODE_DICTIONARY         (Type.UNICODE,                Operator.DICTIONARY),
    UNICODE_DELTA              (Type.UNICODE,                Operator.DELTA),
    UNICODE_ARRAY              (Type.UNICODE_ARRAY,          Operator.COPY),

    BIT_VECTOR                 (Type.BIT_VECTOR,             Operator.COPY),
    BYTE_VECTOR                (Type.BYTE_VECTOR,            Operator.COPY);

    /**
     * Type and operator are set once per constant, and description is derived from them in the
     * constructor, so toString does no work.
     */
    private final Type type;
    private final Operator operator;
    private final String description;

    /**
     * Maps a Java class to an instruction by identity comparison, so boxed classes such as
     * Integer.class fall through to the exception. The int, long, byte and boolean primitives all
     * map to SIGNED, double maps to DECIMAL rather than DOUBLE, and the only array classes handled
     * are long[] and String[]. None of the mappings yields an unsigned, when-changed, dictionary
     * or delta variant.
     */
    public static FastFieldType getType(Class<?> clazz)
    {
        if(clazz == Integer.TYPE)
            return SIGNED;
        if(clazz == Double.TYPE)
            return DECIMAL;
        if(clazz == Long.TYPE)
            return SIGNED;
        if(clazz == long[].class)
            return SIGNED_ARRAY;
        if(clazz == Byte.TYPE)
            return SIGNED;
        if(clazz == Boolean.TYPE)
            return SIGNED;
        if(clazz == String.class)
            return UNICODE;
        if(clazz == String[].class)
            return UNICODE_ARRAY;
        // A null class also reaches this line, but it fails with a NullPointerException from
        // getName rather than the IllegalArgumentException.
        throw new IllegalArgumentException("The type for primitive class " + clazz.getName() + " does not exist. ");
    }

    FastFieldType(Type type, Operator operator)
    {
        this.type = type;
        this.operator = operator;
        // Concatenates the toString of both parts once, so the result reflects their text at enum
        // initialisation.
        this.description = "type=" + type + ", oper=" + operator;
    }

    public final Type getType()
    {
        return type;
    }

    public final Operator getOperator()
    {
        return operator;
    }

    @Override
    public final String toString()
    {
        return description;
    }
}
