package com.zalrizo.util.xml;

import com.zalrizo.util.TimeUnitUtil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Maps xml element attributes to the public non-static fields of a POJO; each field is read from the attribute
 * with the same name.
 */
public class XMLAttributesMapper {
	/**
	 * The string to separate array elements if the field value is treated like array of values.
	 */
	public static final String ARRAY_SEPARATOR = ",";

	/**
	 * The annotation marking a long field as a time interval; the attribute value is converted by
	 * {@link TimeUnitUtil#valueWithDefaultUnit} using the given time unit and default time unit.
	 */
	@Target({
	        ElementType.FIELD
	})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface TimeAttribute {
		public TimeUnit getTimeUnit() default TimeUnit.MILLISECONDS;

		public TimeUnit getDefaultTimeUnit() default TimeUnit.MILLISECONDS;
	}

	/**
	 * The annotation used to mark the fields with that they must be populated from the file.
	 */
	@Target({
	        ElementType.FIELD
	})
	@Retention(RetentionPolicy.RUNTIME)
	public static @interface Required {
	}

	/**
	 * Initializes parameter recognizing public and unstatic attributes as members to be filled with element
	 * attributes.
	 *
	 * @param xml
	 *            the xml attribute reader to be used to get attribute values
	 * @param bo
	 *            the object to initialize
	 */
	public static <T> T copyPublicAttributes(final XMLData xml, final T bo) {
		// getFields returns public fields only, inherited ones included, so the public check below
		// never skips anything.
		final Class<T> cls = (Class<T>) bo.getClass();
		for (final Field f : cls.getFields()) {
			if (0 == (f.getModifiers() & Modifier.PUBLIC)) { // not public field
				continue;
			}

			// Static fields are shared by every instance and are never filled from an element.
			if (0 != (f.getModifiers() & Modifier.STATIC)) { // ignore static fields
				continue;
			}

			final String strAttrName = f.getName();
			// A missing attribute leaves the field at its current value unless the field is marked
			// Required.
			final String strAttrVal = xml.getAttributeStringValue(strAttrName, null);
			if (null != strAttrVal) {
				setFieldValue(bo, f, strAttrVal);
			} else if (null != f.getAnnotation(Required.class)) {
				// Fields before this one may already have been set when the exception is thrown.
				throw xml.createXMLNoSuchAttributeException(strAttrName);
			}
		}

		return bo;
	}

	/**
	 * Sets the field value by the string representation given. If the annotation for time interval is present,
	 * the interval is converted with the annotation's units and stored in the field as a long.
	 */
	public static <T> void setFieldValue(final T bo, final Field f, final @Nonnull String strAttrVal) {
		try {
			final TimeAttribute ta;
			// Fields carrying TimeAttribute are written with setLong, so they must be declared
			// long or another type setLong can widen to.
			if (null == (ta = f.getAnnotation(TimeAttribute.class))) {

				f.set(bo, toObject(f.getType(), strAttrVal));
			} else {
				f.setLong(
				        bo,
				        TimeUnitUtil.valueWithDefaultUnit(
				                strAttrVal,
				                ta.getTimeUnit(),
				                ta.getDefaultTimeUnit()));
			}
		} catch (final IllegalAccessException iae) {
			// Wrapped unchecked so callers do not have to declare a reflection exception.
			throw new RuntimeException(iae);
		}
	}

	/**
	 * Creates object from the class and string representation.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("URV_UNRELATED_RETURN_VALUES")
	public static Object toObject(final Class<?> cls, final String val) {
		if (String.class == cls) {
			return val;
		} else if (boolean.class == cls || Boolean.class == cls) {
			// "Y" in any case is true as well as "true"; everything else, including "yes", is
			// false.
			return val.equalsIgnoreCase("Y") || Boolean.parseBoolean(val);
		} else if (byte.class == cls || Byte.class == cls) {
			return Byte.parseByte(val);
		} else if (short.class == cls || Short.class == cls) {
			return Short.parseShort(val);
		} else if (int.class == cls || Integer.class == cls) {
			return Integer.parseInt(val);
		} else if (long.class == cls || Long.class == cls) {
			return Long.parseLong(val);
		} else if (float.class == cls || Float.class == cls) {
			return Float.parseFloat(val);
		} else if (double.class == cls || Double.class == cls) {
			return Double.parseDouble(val);
		} else if (cls.isArray()) {
			// Items are split on commas without trimming, so "1, 2" fails for numeric arrays;
			// split drops trailing empty items, so "1,2," gives two.
			final String[] items = val.split(ARRAY_SEPARATOR);
			final Class<?> itemsCls = cls.getComponentType();
			final Object array = Array.newInstance(itemsCls, items.length);

			for (int i = 0; i < items.length; ++i) {
				// Nested array types are handled by recursion, each level splitting on the same
				// separator.
				Array.set(array, i, toObject(itemsCls, items[i]));
			}

			return array;
		} else {
			throw new RuntimeException("Class " + cls.getName() + " of value " + val + " is not supported");
		}
	}
}
