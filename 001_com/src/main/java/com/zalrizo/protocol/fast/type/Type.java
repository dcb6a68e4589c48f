package com.zalrizo.protocol.fast.type;

import com.zalrizo.protocol.fast.codec.TypeCodec;
import com.zalrizo.protocol.fast.operator.Operator;
import com.zalrizo.protocol.fast.value.IPrimitiveValue;
import com.zalrizo.protocol.fast.value.NumericArrayValue;
import com.zalrizo.protocol.fast.value.NumericValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A FAST field type: it names the type, chooses the codec for an operator and creates the value
 * holders for the dictionary, the message and the delta.
 */
public abstract class Type implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Types by name; declared above the constants so that it exists when they register.
   */
  private static final Map<String, Type> typesByName = new HashMap<String, Type>();

  /**
   * The value range is 0 to Long.MAX_VALUE. Each create method returns a new holder on every call,
   * so the dictionary, the message and the delta never share one.
   */
  public static final Type UNSIGNED = new IntegerType("UNSIGNED", 0, Long.MAX_VALUE, TypeCodec.UINT)
  {
    private static final long serialVersionUID = 1L;

    public IPrimitiveValue createDictionaryValue()
    {
      return new NumericValue();
    }

    public IPrimitiveValue createMessageValue()
    {
      return new NumericValue();
    }

    public IPrimitiveValue createDeltaValue()
    {
      return new NumericValue();
    }
  };
  public static final Type SIGNED = new SignedIntegerType();
  public static final Type DOUBLE = new DoubleType();
  public static final Type DECIMAL = new DecimalType();
  public static final Type ASCII = new StringType("ASCII", TypeCodec.ASCII);
  public static final Type UNICODE = new StringType("UNICODE", TypeCodec.UNICODE);
  public static final Type ASCII_DICTIONARY = new StringDictionaryType();
  /**
   * Both isLong and isDouble are false, so isNumericType rejects this array type.
   */
  public static final Type UNSIGNED_ARRAY = new SimpleType("UNSIGNED_ARRAY", TypeCodec.UINT_ARRAY)
  {
    private static final long serialVersionUID = 1L;

    public IPrimitiveValue createDictionaryValue()
    {
      return new NumericArrayValue();
    }

    public IPrimitiveValue createMessageValue()
    {
      return new NumericArrayValue();
    }

    public IPrimitiveValue createDeltaValue()
    {
      return new NumericArrayValue();
    }

    public boolean isLong()
    {
      return false;
    }

    public boolean isDouble()
    {
      return false;
    }
  };
  public static final Type SIGNED_ARRAY = new SignedIntegerArrayType();
  public static final Type DOUBLE_ARRAY = new DoubleArrayType();
  public static final Type DECIMAL_ARRAY = new DecimalArrayType();
  public static final Type ASCII_ARRAY = new StringArrayType("ASCII_ARRAY", TypeCodec.ASCII_ARRAY);
  public static final Type UNICODE_ARRAY = new StringArrayType("UNICODE_ARRAY", TypeCodec.UNICODE_ARRAY);
  public static final Type BIT_VECTOR = new BitVectorType();
  public static final Type BYTE_VECTOR = new ByteVectorType();

  /** The integer types, which the integer delta operator accepts. */
  public static final Type[] LONG_TYPES = { UNSIGNED, SIGNED };

  /** The types that the when-changed and dictionary operators accept. */
  public static final Type[] WHEN_CHANGED_TYPES = { UNSIGNED, SIGNED, DOUBLE, DECIMAL, ASCII, UNICODE, ASCII_DICTIONARY };

  /**
   * These arrays must come after the constants: static fields initialize in declaration order, and
   * an array declared earlier would hold nulls.
   */
  public static final Type[] ALL_TYPES = {
    UNSIGNED, SIGNED, DOUBLE, DECIMAL, ASCII, UNICODE, ASCII_DICTIONARY,
    UNSIGNED_ARRAY, SIGNED_ARRAY, DOUBLE_ARRAY, DECIMAL_ARRAY, ASCII_ARRAY, UNICODE_ARRAY,
    BIT_VECTOR, BYTE_VECTOR };

  private final String name;

  protected Type(String name)
  {
    this.name = name;
    // Registering in the constructor means every constant of this class is in the map once the
    // class is initialized; a later type with the same name replaces the earlier one.
    typesByName.put(name, this);
  }

  /**
   * Looks a type up by its name; an unknown name throws IllegalArgumentException.
   */
  public static Type getType(String name)
  {
    final Type type = typesByName.get(name);
    if (null == type)
    {
      throw new IllegalArgumentException("The type \"" + name + "\" does not exist.");
    }
    return type;
  }

  /** Scalar numbers, held in a message as longs or doubles. */
  public static boolean isNumericType(Type type)
  {
    // A null type throws NullPointerException here, while the equals-based checks below just
    // return false for null.
    return type.isLong() || type.isDouble();
  }

  /** Types whose values a message holds as strings, the bit vector included. */
  public static boolean isStringType(Type type)
  {
    // Since equals compares names, a deserialized copy of one of these types also matches.
    return ASCII.equals(type) || UNICODE.equals(type) || ASCII_DICTIONARY.equals(type) || BIT_VECTOR.equals(type);
  }

  public static boolean isLongArrayType(Type type)
  {
    return SIGNED_ARRAY.equals(type) || UNSIGNED_ARRAY.equals(type);
  }

  public static boolean isDoubleArrayType(Type type)
  {
    return DOUBLE_ARRAY.equals(type) || DECIMAL_ARRAY.equals(type);
  }

  public static boolean isStringArrayType(Type type)
  {
    return ASCII_ARRAY.equals(type) || UNICODE_ARRAY.equals(type);
  }

  public static boolean isByteArrayType(Type type)
  {
    return BYTE_VECTOR.equals(type);
  }

  public final String getName()
  {
    return name;
  }

  public abstract TypeCodec getCodec(Operator operator);

  public abstract IPrimitiveValue createDictionaryValue();

  public abstract IPrimitiveValue createMessageValue();

  public abstract IPrimitiveValue createDeltaValue();

  public abstract boolean isLong();

  public abstract boolean isDouble();

  public String toString()
  {
    return name;
  }

  /**
   * Types compare by name, so a deserialized type equals the constant of the same name.
   */
  public boolean equals(Object obj)
  {
    return this == obj || (obj instanceof Type && name.equals(((Type) obj).name));
  }

  public int hashCode()
  {
    // Hashing by name keeps hashCode consistent with equals.
    return name.hashCode();
  }
}
