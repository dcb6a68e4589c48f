/*
 * Builds objects named in XML configuration sections by reflection. The name comes from an
 * attribute or a default, and may carry a '#' and a static factory method name; a value starting
 * with '#' gets a prefix class name in front. newConstructor resolves the text to a constructor or
 * factory method wrapped as a QuasiConstructor. newInstance calls it with the section as its only
 * argument, so the target must accept an XMLData.
 */
package com.zalrizo.util.reflect;

import com.zalrizo.util.BadConfigFileException;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLNoSuchAttributeException;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ConstructionUtilities {
	public static final String CFG_CLASS_ATTR = "class";
	public static final char    SEP_CLASS_METHOD = '#';
	public static final String  SEP_CLASS_METHOD_STR = "#";

	public static<T> T newInstance(Class<T> target, XMLData section) throws BadConfigFileException {
		return newInstance(target, section, "class");
	}

	public static<T> T newInstance(Class<T> target, XMLData section, String attrName) throws BadConfigFileException {
		return newInstance(target, section, attrName, (String)null);
	}

	public static<T> T newInstance(Class<T> target, XMLData section, Class<? extends T> defaultType) throws BadConfigFileException {
		return newInstance(target, section, "class", nameOf(defaultType));
	}

	public static<T> T newInstance(Class<T> target, XMLData section, String attrName, Class<? extends T> defaultType) throws BadConfigFileException {
		return newInstance(target, section, attrName, nameOf(defaultType));
	}

	public static<T> T newInstance(Class<T> target, XMLData section, String attrName, Class<? extends T> defaultType, Class<?> prefixType) throws BadConfigFileException {
		return newInstance(target, section, attrName, nameOf(defaultType), nameOf(prefixType));
	}

	public static<T> T newInstance(Class<T> target, XMLData section, String attrName, String defaultType) throws BadConfigFileException {
		return newInstance(target, section, attrName, defaultType, null);
	}

	public static<T> T newInstanceS(Class<T> target, XMLData section, String attrName, String defaultType, Class<?> prefixType) throws BadConfigFileException {
		return newInstance(target, section, attrName, defaultType, nameOf(prefixType));
	}

	public static<T> T newInstance(Class<T> target, XMLData section, String attrName, String defaultType, String prefix) throws BadConfigFileException {
		try {
			return newConstructor(target, getClassName(section, attrName, defaultType, prefix), XMLData.class).newInstance(section);
		} catch(InvocationTargetException exc) {
			Throwable cause = exc.getCause();

			if(cause instanceof Error) {
				throw (Error)cause;
			} else if(cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			} else if(cause instanceof BadConfigFileException) {
				throw (BadConfigFileException)cause;
			} else {
				throw new BadConfigFileException(cause);
			}
		} catch(Exception e) {
			throw new BadConfigFileException(e);
		}
	}

	public static String combine(Class<?> className, String methodName) {
		return combine(nameOf(className), methodName);
	}

	public static String combine(String className, String methodName) {
		if(className == null) {
			throw new NullPointerException("className");
		}

		// For example Foo and create give "Foo#create"; a null method name yields just the class
		// name.
		return methodName == null ? className : className + SEP_CLASS_METHOD + methodName;
	}

	static String nameOf(Class<?> clazz) {
		return clazz == null ? null : clazz.getName();
	}

	public static String getClassName(XMLData section, String attrName, String defaultType, String prefix) {
		String className = section.getAttributeStringValue(attrName, defaultType);

		// If the lookup yields null, the attribute is reported missing.
		if(className == null) {
			throw new XMLNoSuchAttributeException(attrName);
		}

		// Only a value beginning with '#' takes the prefix: with prefix "a.B", "#make" becomes
		// "a.B#make", while "c.D" is left alone.
		if(prefix != null && startsWith(className, SEP_CLASS_METHOD)) {
			className = prefix + className;
		}

		return className;
	}

	static boolean startsWith(String s, char ch) {
		// An empty name never matches, so it gets no prefix.
		return s.length() > 0 && s.charAt(0) == ch;
	}

	/**
	 * Checks that found is expected or a subtype; member only names the culprit in the exception
	 * message.
	 */
	private static <U> Class<? extends U> checkAssignable(Class<?> found, Class<U> expected, Object member) {
		if(expected.isAssignableFrom(found)) {
			@SuppressWarnings("unchecked")
			Class<? extends U> result = (Class<? extends U>)found;
			return result;
		} else {
			throw new ClassCastException("cannot cast " + found + " to " + expected + ", " + member);
		}
	}
	
	public static interface QuasiConstructor<T> {
		public T newInstance(Object... args) throws IllegalArgumentException, InvocationTargetException;
	}

	public static<T> QuasiConstructor<T> newConstructor(Class<T> targetType, String className, Class<?>... argTypes) throws ClassNotFoundException, NoSuchMethodException {
		String clsName = className;
		String methodName = null;
		// Only the first '#' splits: "a.B#make" gives class a.B and method make.
		int pos = className.indexOf(SEP_CLASS_METHOD);

		if(pos != -1) {
			clsName = className.substring(0, pos);
			methodName = className.substring(pos + 1);
		}

		Class<?> clazz = Class.forName(clsName);

		if(methodName == null) {
			// The class must be a subtype of the target type, and its declared constructor, of any
			// access, must take exactly argTypes.
			Constructor<? extends T> ctor = checkAssignable(clazz, targetType, clazz).getDeclaredConstructor(argTypes);
			return new ConstructorQC<T>(ctor);
		} else {
			// search the class and its superclasses for the factory method
			while(true) {
				try {
					Method method = clazz.getDeclaredMethod(methodName, argTypes);
					return new StaticMethodQC<T>(targetType, method);
				} catch(NoSuchMethodException e) {
					if((clazz = clazz.getSuperclass()) == null) {
						throw e;
					}
				}
			}
		}
	}

	/**
	 * Wraps a constructor, rejecting abstract classes up front and opening access when permitted.
	 */
	public static class ConstructorQC<T> implements QuasiConstructor<T> {
		private final Constructor<? extends T> constructor;

		public ConstructorQC(Constructor<? extends T> constructor) {
			this.constructor = constructor;

			Class<?> declaringClass = constructor.getDeclaringClass();

			if(Modifier.isAbstract(declaringClass.getModifiers())) {
				throw new InstantiationError(declaringClass.toString());
			}

			makeAccessible(constructor);
		}

		public T newInstance(Object... args) throws IllegalArgumentException, InvocationTargetException {
			try {
				return this.constructor.newInstance(args);
			} catch(InstantiationException badVersion) {
				// Reflection's checked instantiation and access failures become the matching
				// linkage errors, keeping the original as cause.
				throw (Error)new InstantiationError(badVersion.getMessage()).initCause(badVersion);
			} catch(IllegalAccessException badGuy) {
				throw (Error)new IllegalAccessError(badGuy.getMessage()).initCause(badGuy);
			}
		}
	}

	/**
	 * Wraps a factory method whose declared return type must fit the target type; it is invoked
	 * with no receiver, and the result is cast again at run time.
	 */
	public static class StaticMethodQC<T> implements QuasiConstructor<T> {
		private final Class<T> type;
		private final Method factoryMethod;

		public StaticMethodQC(Class<T> type, Method method) {
			this.type = type;
			this.factoryMethod = method;

			checkAssignable(method.getReturnType(), type, method);
			makeAccessible(method);
		}

		public T newInstance(Object... args) throws IllegalArgumentException, InvocationTargetException {
			try {
				return this.type.cast(this.factoryMethod.invoke(null, args));
			} catch(IllegalAccessException badGuy) {
				throw (Error)new IllegalAccessError(badGuy.getMessage()).initCause(badGuy);
			}
		}
	}

	/**
	 * Access is widened as far as allowed; a SecurityException leaves the member as it was, and
	 * the later call may then fail with IllegalAccessError.
	 */
	static<A extends AccessibleObject & Member> void makeAccessible(A ao) {
		try {
			ao.setAccessible(true);
		} catch(SecurityException ignore) {}
	}
}
