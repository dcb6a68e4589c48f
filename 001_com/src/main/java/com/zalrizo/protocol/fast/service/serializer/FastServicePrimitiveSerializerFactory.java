/*
 * Builds the serializer for a single scalar or array parameter from its Java class, and each
 * serializer writes one message field under the given name. Every variant shares the base class's
 * tag lookup, with the field type derived from the Java type, and keeps one decoded value between
 * prepare and deserialize; processTag claims only its own tag. Boxed and primitive forms map to
 * the same serializer, and an unlisted type such as float throws UnsupportedOperationException.
 */
package com.zalrizo.protocol.fast.service.serializer;

import com.zalrizo.protocol.fast.api.FastFieldType;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;

import javax.annotation.Nonnull;

public class FastServicePrimitiveSerializerFactory {

	@SuppressWarnings("unchecked")
	public static <T> IFastServiceParameterSerializer<T> createSerializer(Class<T> type, String name) {
		// Types are compared by identity, so only these exact classes match; Integer[], for
		// example, falls through to the exception.
		if (type == String.class)
			return (IFastServiceParameterSerializer<T>) new PrimitiveStringSerializer(name);
		else if (type == String[].class)
			return (IFastServiceParameterSerializer<T>) new PrimitiveStringArraySerializer(name);
		else if (type == Double.class || type == double.class)
			return (IFastServiceParameterSerializer<T>) new PrimitiveDoubleSerializer(name);
		else if (type == Integer.class || type == int.class)
			return (IFastServiceParameterSerializer<T>) new PrimitiveIntegerSerializer(name);
		else if (type == Long.class || type == long.class)
			return (IFastServiceParameterSerializer<T>) new PrimitiveLongSerializer(name);
		else if (type == long[].class)
			return (IFastServiceParameterSerializer<T>) new PrimitiveLongArraySerializer(name);
		else if (type == Boolean.class || type == boolean.class)
			return (IFastServiceParameterSerializer<T>) new PrimitiveBooleanSerializer(name);
		else
			throw new UnsupportedOperationException("Serializer for type " + type + " is not registered");
	}

	/**
	 * Resolves the message tag once, in initialize, from the field name and the FAST field type;
	 * subclasses use tag_ both to write their field and to recognise it on read.
	 */
	private static abstract class AbstractPrimitiveSerializer<V> implements IFastServiceParameterSerializer<V> {
		private final String name;
		private final FastFieldType type;
		protected int tag_;

		protected AbstractPrimitiveSerializer(String name, Class<?> type) {
			this.name = name;
			// The field type is fixed at construction from the Java class the subclass passes, for
			// example double.class for the double variant.
			this.type = FastFieldType.getType(type);
		}

		public void initialize(Class<V> parameterType, IFastServiceTagProvider tagProvider) {
			this.tag_ = tagProvider.getTag(name, type);
		}

	}

	private static class PrimitiveDoubleSerializer extends AbstractPrimitiveSerializer<Double> {
		private double value;

		public PrimitiveDoubleSerializer(String name) {
			super(name, double.class);
		}

		/**
		 * Written through the double overload, whereas the Integer, Long and Boolean variants
		 * write through the long overload.
		 */
		public void serialize(IFastMessage message, @Nonnull Double object) {
			message.setNumericValueByFieldTag(tag_, object.doubleValue());
		}

		public void prepare() {
			// NaN marks a value that never arrived, so a message without this field deserializes
			// to NaN rather than 0.
			this.value = Double.NaN;
		}

		public boolean processTag(IFastMessage message, int index, int tag) {
			if (tag == tag_) {
				value = message.getNumericValueAt(index);
				return true;
			} else
				return false;
		}

		/**
		 * Autoboxes the stored double; none of these variants clears its value after reading, so
		 * the value stays until the next prepare.
		 */
		public Double deserialize() {
			return value;
		}

	}

	private static class PrimitiveIntegerSerializer extends AbstractPrimitiveSerializer<Integer> {
		private Integer value;

		public PrimitiveIntegerSerializer(String name) {
			super(name, int.class);
		}

		public void serialize(IFastMessage message, @Nonnull Integer object) {
			message.setNumericValueByFieldTag(tag_, object.longValue());
		}

		public void prepare() {
			// null, not 0, stands for an absent field.
			this.value = null;
		}

		public boolean processTag(IFastMessage message, int index, int tag) {
			if (tag == tag_) {
				// The long field is cast down to int, keeping only its low 32 bits, so 4294967297
				// reads back as 1.
				value = (int) message.getNumericLongValueAt(index);
				return true;
			} else
				return false;
		}

		public Integer deserialize() {
			return value;
		}
	}

	public static class PrimitiveStringSerializer extends AbstractPrimitiveSerializer<String> {
		private String value;

		public PrimitiveStringSerializer(String name) {
			super(name, String.class);
		}

		public void serialize(IFastMessage message, @Nonnull String object) {
			message.setStringValueByFieldTag(tag_, object);
		}

		public void prepare() {
			this.value = null;
		}

		public boolean processTag(IFastMessage message, int index, int tag) {
			if (tag == tag_) {
				value = message.getStringValueAt(index);
				return true;
			} else
				return false;
		}

		public String deserialize() {
			return value;
		}

	}

	public static class PrimitiveLongSerializer extends AbstractPrimitiveSerializer<Long> {
		private long value;

		public PrimitiveLongSerializer() {
			this("Long");
		}

		public PrimitiveLongSerializer(String name) {
			super(name, long.class);
		}

		public void serialize(IFastMessage message, @Nonnull Long object) {
			message.setNumericValueByFieldTag(tag_, object.longValue());
		}

		public void prepare() {
			// An absent field reads back as 0, which cannot be told apart from a zero that was
			// sent.
			this.value = 0;
		}

		public boolean processTag(IFastMessage message, int index, int tag) {
			if (tag == tag_) {
				value = message.getNumericLongValueAt(index);
				return true;
			} else
				return false;
		}

		public Long deserialize() {
			return value;
		}

	}

	private static class PrimitiveLongArraySerializer extends AbstractPrimitiveSerializer<long[]> {
		private long[] values;

		public PrimitiveLongArraySerializer(String name) {
			super(name, long[].class);
		}

		public void serialize(IFastMessage message, @Nonnull long[] object) {
			((IFastMessageExtension) message).setArrayValueByFieldTag(tag_, object);
		}

		/**
		 * An absent field yields null rather than an empty array.
		 */
		public void prepare() {
			this.values = null;
		}

		public boolean processTag(IFastMessage message, int index, int tag) {
			if (tag == tag_) {
				values = ((IFastMessageExtension) message).getLongArrayValueAt(index);
				return true;
			} else
				return false;
		}

		public long[] deserialize() {
			return values;
		}

	}

	private static class PrimitiveStringArraySerializer extends AbstractPrimitiveSerializer<String[]> {
		private String[] values;

		public PrimitiveStringArraySerializer(String name) {
			super(name, String[].class);
		}

		public void serialize(IFastMessage message, @Nonnull String[] object) {
			((IFastMessageExtension) message).setArrayValueByFieldTag(tag_, object);
		}

		public void prepare() {
			this.values = null;
		}

		public boolean processTag(IFastMessage message, int index, int tag) {
			if (tag == tag_) {
				values = ((IFastMessageExtension) message).getStringArrayValueAt(index);
				return true;
			} else
				return false;
		}

		public String[] deserialize() {
			return values;
		}

	}

	private static class PrimitiveBooleanSerializer extends AbstractPrimitiveSerializer<Boolean> {
		private boolean value;

		public PrimitiveBooleanSerializer(String name) {
			super(name, boolean.class);
		}

		public void serialize(IFastMessage message, @Nonnull Boolean object) {
			// Booleans travel as a number: 1 for true and 0 for false.
			message.setNumericValueByFieldTag(tag_, object ? 1L : 0L);
		}

		public void prepare() {
			// An absent field reads back as false, the same as a 0 that was sent.
			this.value = false;
		}

		public boolean processTag(IFastMessage message, int index, int tag) {
			if (tag == tag_) {
				// Any positive number reads as true, while zero and negative numbers read as
				// false; for example, 2 gives true and -1 gives false.
				value = message.getNumericLongValueAt(index) > 0;
				return true;
			} else
				return false;
		}

		public Boolean deserialize() {
			return value;
		}

	}

}
