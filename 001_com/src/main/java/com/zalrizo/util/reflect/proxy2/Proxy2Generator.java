/*
 * Emits, with ASM, the bytecode of a proxy class that extends Object and implements the requested
 * interfaces plus IProxy2. The class holds the handler in a final field and, for each non-special
 * method, a final Object field that the constructor fills with the provider's info for the
 * reflected Method. Methods are first sorted so that field names and order are deterministic. Then
 * each gets a public final body: default bodies box the arguments and call invoke, delegate bodies
 * call the same method on an object the handler supplies, and special bodies call a matching
 * method on the concrete handler class. The helper methods map primitive types to opcodes, slot
 * sizes and wrappers.
 */
package com.zalrizo.util.reflect.proxy2;

import com.zalrizo.util.DualHashMap;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.reflect.proxy2.Proxy2.MethodInformation;
import com.zalrizo.util.reflect.proxy2.Proxy2.MethodType;
import com.zalrizo.util.reflect.proxy2.delegate.IDelegateInvocationHandler;

import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class Proxy2Generator {

	/**
	 * Values below this limit are pushed with ICONST_n, larger ones with BIPUSH
	 */
	private final static int shortFormLimit = 6;

	/**
	 * Returns the class file bytes. A special method whose handler counterpart is missing or
	 * mismatched makes it throw before any bytes are produced.
	 */
	static public byte[] generateProxyClass(String proxyName, Class[] interfacesToImplement,
			Collection<MethodInformation> methods, Class handlerClass) throws NoSuchMethodException {
		// COMPUTE_MAXS and COMPUTE_FRAMES make ASM work out stack sizes, local counts and stack
		// map frames, so the arguments passed to visitMaxs below are not used.
		ClassWriter codeGenerator = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);

		// IProxy2 is appended so that the generated getInvocationHandler implements it and
		// Proxy2.isProxyClass recognizes the class.
		Class[] interfacesToImplement1 = UtilityFunctions.uniteArrays(interfacesToImplement, new Class[] { IProxy2.class });

		String[] interfaceNames = new String[interfacesToImplement1.length];
		for (int i = 0; i<interfacesToImplement1.length; i++) {
			interfaceNames[i] = Type.getInternalName(interfacesToImplement1[i]);
		}

		// Version 1.8 class files need stack map frames, which COMPUTE_FRAMES supplies.
		codeGenerator.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, 
				proxyName,
				null, 
				Type.getInternalName(Object.class), 
				interfaceNames
				);

		// Declaring field for invocation handler
		{
			// Set once in the constructor from its second argument; every default, delegate and
			// special body reads it.
			FieldVisitor fv = codeGenerator.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, "invocationHandler_",
					Type.getDescriptor(IInvocationHandler.class), null, null);
			fv.visitEnd();
		}

		// Making ordered method with constant for method info
		List<MethodInformation> orderedMethods = new ArrayList<MethodInformation>(methods);
		// Sorting fixes which overload gets the plain field name, whatever the order of the
		// incoming collection.
		Collections.sort(orderedMethods, new MethodComparator());

		DualHashMap<MethodInformation, String> methodInfoNames = new DualHashMap<MethodInformation, String>();
		for (MethodInformation mi : orderedMethods) {
			// Special methods get no name and therefore no info field; the later steps read a null
			// name as this marker.
			if (mi.getType() == MethodType.Special)
				continue;
			// The first free name wins. E.g. get() sorts before get(int), so they become
			// get_METHOD_INFO and get$1_METHOD_INFO.
			for (int i = 0;; i++) {
				String proxyFieldName = mi.getMethod().getName() + ((i == 0) ? "" : "$" + i) + "_METHOD_INFO";

				if (!methodInfoNames.containsValue(proxyFieldName)) {
					methodInfoNames.put(mi, proxyFieldName);
					break;
				}
			}
		}

		// Declaring fields for method info of the non-special methods
		for (MethodInformation mi : orderedMethods) {
			// Fields are declared in sorted order; special methods are skipped through their
			// missing name.
			String proxyFieldName = methodInfoNames.getValue(mi);
			if (proxyFieldName == null)
				continue;

			FieldVisitor fv = codeGenerator.visitField(Opcodes.ACC_PRIVATE | Opcodes.ACC_FINAL, proxyFieldName,
					Type.getDescriptor(Object.class), null, null);
			fv.visitEnd();
		}

		// Generating proxy class's constructors
		{
			Type[] argumentTypes = { Type.getType(IMethodInfoProvider.class), Type.getType(IInvocationHandler.class) };

			// The constructor takes (IMethodInfoProvider, IInvocationHandler) and declares
			// NoSuchMethodException because it looks up each method through Class.getMethod.
			MethodVisitor constructorGenerator = codeGenerator.visitMethod(Opcodes.ACC_PUBLIC, "<init>", Type
					.getMethodDescriptor(Type.getType(void.class), argumentTypes), null, new String[] { Type
					.getInternalName(NoSuchMethodException.class) });

			constructorGenerator.visitCode();

			// super();
			constructorGenerator.visitVarInsn(Opcodes.ALOAD, 0);
			constructorGenerator.visitMethodInsn(Opcodes.INVOKESPECIAL, Type.getInternalName(Object.class), "<init>", "()V");

			// invocationHandler_ = invocation handler;
			constructorGenerator.visitVarInsn(Opcodes.ALOAD, 0);
			// Slot 2 is the handler; slot 1, the provider, is used only while filling the info
			// fields below.
			constructorGenerator.visitVarInsn(Opcodes.ALOAD, 2);
			constructorGenerator.visitFieldInsn(Opcodes.PUTFIELD, proxyName, "invocationHandler_", Type
					.getDescriptor(IInvocationHandler.class));

			for (MethodInformation mi : orderedMethods) {
				String fieldName = methodInfoNames.getValue(mi);
				if (fieldName == null)
					continue;
				Method method = mi.getMethod();
				Class[] parameterTypes = method.getParameterTypes();
				int nParameters = parameterTypes.length;

				// this.methodInformation = methodInfoProvider.getMethodInfo(
				//        DeclaringClass.class.getMethod(methodName, new Class[n]{parameter types...}));
				{
					constructorGenerator.visitVarInsn(Opcodes.ALOAD, 0);
					constructorGenerator.visitVarInsn(Opcodes.ALOAD, 1);
					// The stack is built up to this, provider, declaring class, method name and
					// Class array, which is what getMethod and then the PUTFIELD consume.
					constructorGenerator.visitLdcInsn(Type.getType(method.getDeclaringClass()));
					constructorGenerator.visitLdcInsn(method.getName());
					// Array length, e.g. 2 parameters give ICONST_2 and 7 give BIPUSH 7.
					if (nParameters >= shortFormLimit) {
						constructorGenerator.visitIntInsn(Opcodes.BIPUSH, nParameters);
					} else { // nParameters < shortFormLimit
						constructorGenerator.visitInsn(Opcodes.ICONST_0 + nParameters);
					}
					constructorGenerator.visitTypeInsn(Opcodes.ANEWARRAY, Type.getInternalName(Class.class));
					for (int i = 0; i < parameterTypes.length; i++) {
						Class param = parameterTypes[i];
						constructorGenerator.visitInsn(Opcodes.DUP);
						if (i < shortFormLimit) {
							constructorGenerator.visitInsn(Opcodes.ICONST_0 + i);
						} else {
							constructorGenerator.visitIntInsn(Opcodes.BIPUSH, i);
						}
						// A class constant cannot name a primitive type, so int.class and the like
						// are read from the wrapper's static TYPE field.
						if (param.isPrimitive()) {
							constructorGenerator.visitFieldInsn(Opcodes.GETSTATIC, wrapperType(param).getInternalName(), "TYPE", Type
									.getDescriptor(Class.class));
						} else {
							constructorGenerator.visitLdcInsn(Type.getType(param));
						}
						constructorGenerator.visitInsn(Opcodes.AASTORE);
					}
					constructorGenerator.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
							Type.getInternalName(Class.class), "getMethod", Type.getMethodDescriptor(Type
									.getType(Method.class), new Type[] { Type.getType(String.class), Type
									.getType(Class[].class) }));
				}
				// Whatever the provider returns is stored as Object; the default and delegate
				// bodies hand this stored value back to the handler.
				constructorGenerator.visitMethodInsn(Opcodes.INVOKEINTERFACE,
						Type.getInternalName(IMethodInfoProvider.class), "getMethodInfo", Type
								.getMethodDescriptor(Type.getType(Object.class),
										new Type[] { Type.getType(Method.class) }));
				constructorGenerator.visitFieldInsn(Opcodes.PUTFIELD, proxyName, fieldName, Type
						.getDescriptor(Object.class));
			}

			constructorGenerator.visitInsn(Opcodes.RETURN);
			constructorGenerator.visitMaxs(8, 3);
			constructorGenerator.visitEnd();
		}

		// Generating method for getting invocation handler
		{
			// Implements IProxy2.getInvocationHandler by returning the handler field.
			MethodVisitor methodGenerator = codeGenerator.visitMethod(Opcodes.ACC_PUBLIC, "getInvocationHandler",
					Type.getMethodDescriptor(Type.getType(IInvocationHandler.class), new Type[0]), null, null);
			methodGenerator.visitCode();
			methodGenerator.visitVarInsn(Opcodes.ALOAD, 0);
			methodGenerator.visitFieldInsn(Opcodes.GETFIELD, proxyName, "invocationHandler_", Type
					.getDescriptor(IInvocationHandler.class));
			methodGenerator.visitInsn(Opcodes.ARETURN);
			methodGenerator.visitMaxs(1, 1);
			methodGenerator.visitEnd();
		}

		// Generating proxied methods and special implementations
		for (MethodInformation mi : orderedMethods) {
			// Special methods pass a null field name, which emitSpecialBody does not use.
			generateMethod(proxyName, codeGenerator, methodInfoNames.getValue(mi), mi.getMethod(), mi.getType(), handlerClass);
		}

		codeGenerator.visitEnd();
		return codeGenerator.toByteArray();
	}

	/**
	 * Emits a public final method with the interface method's name, descriptor and declared
	 * exceptions; exceptions stays null when none are declared.
	 */
	private static void generateMethod(String proxyName, ClassWriter codeGenerator, String nameOfStaticVariableWithMethodProperties, Method method, MethodType type, Class handlerClass)
			throws NoSuchMethodException {

		String[] exceptions = null;
		Class[] methodExceptions = method.getExceptionTypes();
		if (methodExceptions.length > 0) {
			exceptions = new String[methodExceptions.length];
		}
		for (int i = 0; i < methodExceptions.length; i++) {
			exceptions[i] = Type.getInternalName(methodExceptions[i]);
		}

		MethodVisitor methodGenerator = codeGenerator.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_FINAL,
				method.getName(), Type.getMethodDescriptor(method), null, exceptions);
		methodGenerator.visitCode();

		if (type == MethodType.Default) {
			emitDefaultBody(proxyName, nameOfStaticVariableWithMethodProperties, methodGenerator, method);
		} else if (type == MethodType.Delegate) {
			emitDelegateBody(proxyName, nameOfStaticVariableWithMethodProperties, methodGenerator, method);
		} else if (type == MethodType.Special) {
			emitSpecialBody(proxyName, methodGenerator, method, handlerClass);
		} else {
			// Reached only when type is null.
			throw new IllegalArgumentException(String.valueOf(type));
		}

		// Placeholders; ASM computes the real values.
		methodGenerator.visitMaxs(-1, -1);
		methodGenerator.visitEnd();
	}

	/**
	 * Boxes the arguments into an Object array, calls the handler's invoke with the proxy and the
	 * info field, then unboxes or casts the result to the return type.
	 */
	private static void emitDefaultBody(String proxyName, String nameOfMethodInformationField, MethodVisitor methodGenerator, Method method) {

		Class[] params = method.getParameterTypes();
		int nParams = params.length;
		Class<?> returnType = method.getReturnType();
		boolean isVoid = returnType == void.class;

		Label tryStart = new Label();
		Label tryEnd = new Label();
		Label catchStart = new Label();
		Label catchAll = new Label();
		// Only void methods need a label after the handlers; other methods return before reaching
		// them.
		Label methodEnd = (isVoid ? new Label() : null);

		// Catching declared in interface checked exceptons
		for (Class<?> e : method.getExceptionTypes()) {
			// Handler entries are matched in the order they are added, so declared checked
			// exceptions and RuntimeException, which are rethrown unchanged, must come before the
			// Throwable entry, which wraps anything else in UndeclaredThrowableException.
			if (!RuntimeException.class.isAssignableFrom(e)) {
				methodGenerator.visitTryCatchBlock(tryStart, tryEnd, catchStart, Type.getInternalName(e));
			}
		}
		// Catching unchecked exceptions
		methodGenerator.visitTryCatchBlock(tryStart, tryEnd, catchStart, Type.getInternalName(RuntimeException.class));
		// Catching all thrown checked exceptions and place them inside UndeclaredThrowableExcetpion
		methodGenerator.visitTryCatchBlock(tryStart, tryEnd, catchAll, Type.getInternalName(Throwable.class));

		methodGenerator.visitLabel(tryStart);

		// local variable slot after the parameters
		int nextFreeLocalVariable = 1;

		// result = invocationHandler_.invoke(this, methodInformationField, arguments)
		methodGenerator.visitVarInsn(Opcodes.ALOAD, 0);
		methodGenerator.visitFieldInsn(Opcodes.GETFIELD, proxyName, "invocationHandler_", Type
				.getDescriptor(IInvocationHandler.class));
		// The stack for invoke is handler, proxy (this), the info field's value and the arguments.
		methodGenerator.visitVarInsn(Opcodes.ALOAD, 0);
		methodGenerator.visitVarInsn(Opcodes.ALOAD, 0);
		methodGenerator.visitFieldInsn(Opcodes.GETFIELD, proxyName, nameOfMethodInformationField, Type
				.getDescriptor(Object.class));
		// A method without parameters passes null instead of an empty array.
		if (nParams == 0) {
			methodGenerator.visitInsn(Opcodes.ACONST_NULL);
		} else if (nParams < shortFormLimit) {
			methodGenerator.visitInsn(Opcodes.ICONST_0 + nParams);
		} else {
			methodGenerator.visitIntInsn(Opcodes.BIPUSH, nParams);
		}
		if (nParams > 0) {
			// если метод с параметрами - формируем массив объектов
			methodGenerator.visitTypeInsn(Opcodes.ANEWARRAY, Type.getInternalName(Object.class));
			for (int i = 0; i < nParams; i++) {
				Class param = params[i];
				methodGenerator.visitInsn(Opcodes.DUP);
				if (i < shortFormLimit) {
					methodGenerator.visitInsn(Opcodes.ICONST_0 + i);
				} else {
					methodGenerator.visitIntInsn(Opcodes.BIPUSH, i);
				}
				// Example: for (long a, int b), a is loaded with LLOAD from slot 1 and b with
				// ILOAD from slot 3, since a long takes two slots.
				methodGenerator.visitVarInsn(loadOpcode(param), nextFreeLocalVariable);
				nextFreeLocalVariable += slotSize(param);
				// если параметр - простой тип - обрачиваем его
				if (param.isPrimitive()) {
					Type wrapper = wrapperType(param);
					// Boxed with the wrapper's valueOf, e.g. Integer.valueOf(int).
					methodGenerator.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper.getInternalName(), "valueOf",
							Type.getMethodDescriptor(wrapper, new Type[] { Type.getType(param) }));
				}
				methodGenerator.visitInsn(Opcodes.AASTORE);
			}
		}
		methodGenerator.visitMethodInsn(Opcodes.INVOKEINTERFACE, Type.getInternalName(IInvocationHandler.class),
				"invoke", Type.getMethodDescriptor(Type.getType(Object.class), new Type[] { Type.getType(Object.class),
						Type.getType(Object.class), Type.getType(Object[].class) }));

		// Тип возвраща в стеке
		// Не нужно, если void - просто убираем со стека
		if (isVoid) {
			// The handler's result is discarded for void methods.
			methodGenerator.visitInsn(Opcodes.POP);
		}
		// Если возвращаемое значение - простое
		else if (returnType.isPrimitive()) {
			// The result is cast to the wrapper and unboxed, e.g. Integer then intValue(); a null
			// result throws NullPointerException here, inside the try range, so it is rethrown
			// unchanged.
			methodGenerator.visitTypeInsn(Opcodes.CHECKCAST, wrapperType(returnType).getInternalName());
			methodGenerator.visitMethodInsn(Opcodes.INVOKEVIRTUAL, wrapperType(returnType).getInternalName(),
					valueMethodName(returnType), Type.getMethodDescriptor(Type.getType(returnType), new Type[] {}));
		}
		else if (returnType != Object.class) {
			// Object needs no cast; for any other reference type a mismatch throws
			// ClassCastException, which the RuntimeException entry rethrows.
			methodGenerator.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(returnType));
		}
		// The try range ends before the return, so the return instruction is not covered; void
		// methods jump past the handlers to the RETURN at the end.
		methodGenerator.visitLabel(tryEnd);
		if (isVoid)
			methodGenerator.visitJumpInsn(Opcodes.GOTO, methodEnd);
		else {
			int convertedReturnValueType = returnOpcode(returnType);
			methodGenerator.visitInsn(convertedReturnValueType);
		}

		// respond to catch runtime exception
		methodGenerator.visitLabel(catchStart);
		// The caught exception is kept in the first local slot after the parameters and then
		// rethrown as it is.
		methodGenerator.visitVarInsn(Opcodes.ASTORE, nextFreeLocalVariable);
		methodGenerator.visitVarInsn(Opcodes.ALOAD, nextFreeLocalVariable);
		methodGenerator.visitInsn(Opcodes.ATHROW);

		// respond to catch all checked exception
		methodGenerator.visitLabel(catchAll);
		methodGenerator.visitVarInsn(Opcodes.ASTORE, nextFreeLocalVariable);
		// The caught throwable becomes the cause of the new exception.
		methodGenerator.visitTypeInsn(Opcodes.NEW, Type.getInternalName(UndeclaredThrowableException.class));
		methodGenerator.visitInsn(Opcodes.DUP);
		methodGenerator.visitVarInsn(Opcodes.ALOAD, nextFreeLocalVariable);
		methodGenerator.visitMethodInsn(Opcodes.INVOKESPECIAL, Type.getInternalName(UndeclaredThrowableException.class),
				"<init>", Type.getMethodDescriptor(Type.getType(void.class),
						new Type[] { Type.getType(Throwable.class) }));
		methodGenerator.visitInsn(Opcodes.ATHROW);

		if (isVoid) {
			methodGenerator.visitLabel(methodEnd);
			methodGenerator.visitInsn(Opcodes.RETURN);
		}
	}

	/**
	 * No try range is emitted here, so exceptions from getDelegate or from the delegate propagate
	 * directly.
	 */
	private static void emitDelegateBody(String proxyName, String proxyFieldName,
			MethodVisitor methodGenerator, Method method) {
		// Object's methods are called with INVOKEVIRTUAL and need no cast; interface methods need
		// the cast to their declaring interface for INVOKEINTERFACE.
		boolean isObject = method.getDeclaringClass() == Object.class;

		// ((DeclaringClass) ((IDelegateInvocationHandler) invocationHandler_).getDelegate(methodInformation))
		methodGenerator.visitVarInsn(Opcodes.ALOAD, 0);
		methodGenerator.visitFieldInsn(Opcodes.GETFIELD, proxyName, "invocationHandler_", Type
				.getDescriptor(IInvocationHandler.class));
		methodGenerator.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(IDelegateInvocationHandler.class));
		methodGenerator.visitVarInsn(Opcodes.ALOAD, 0);
		// The info field's value is the argument handed to getDelegate.
		methodGenerator.visitFieldInsn(Opcodes.GETFIELD, proxyName, proxyFieldName, Type
				.getDescriptor(Object.class));
		methodGenerator.visitMethodInsn(Opcodes.INVOKEINTERFACE,
				Type.getInternalName(IDelegateInvocationHandler.class), "getDelegate",
				Type.getMethodDescriptor(Type.getType(Object.class), new Type[] { Type.getType(Object.class) }));
		if (!isObject) {
			methodGenerator.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(method.getDeclaringClass()));
		}

		// return method(params);
		{
			Class[] params = method.getParameterTypes();
			int nextFreeLocalVariable = 1;
			for (Class param : params) {
				methodGenerator.visitVarInsn(loadOpcode(param), nextFreeLocalVariable);
				nextFreeLocalVariable += slotSize(param);
			}
			methodGenerator.visitMethodInsn(isObject ? Opcodes.INVOKEVIRTUAL : Opcodes.INVOKEINTERFACE,
					Type.getInternalName(method.getDeclaringClass()), method.getName(), Type.getMethodDescriptor(method));
			// The delegate's result is returned as it is; void methods use RETURN.
			methodGenerator.visitInsn(returnOpcode(method.getReturnType()));
		}

	}

	/**
	 * Looks up the handler method at generation time, so a missing one throws
	 * NoSuchMethodException out of generateProxyClass.
	 */
	private static void emitSpecialBody(String proxyName, MethodVisitor methodGenerator,
			Method method, Class<?> handlerClass) throws NoSuchMethodException {
		// ((HandlerClass) invocationHandler_).method(this, params...);
		methodGenerator.visitVarInsn(Opcodes.ALOAD, 0);
		methodGenerator.visitFieldInsn(Opcodes.GETFIELD, proxyName, "invocationHandler_", Type
				.getDescriptor(IInvocationHandler.class));
		methodGenerator.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(handlerClass));
		// method to be called. Additional param for current class
		methodGenerator.visitVarInsn(Opcodes.ALOAD, 0);

		// The handler method takes the proxy first: for a special String name(int) the handler
		// class needs a public name(Object, int).
		Class[] searchParams = UtilityFunctions.uniteArrays(new Class[] { Object.class }, method.getParameterTypes());

		Method handlerMethod = handlerClass.getMethod(method.getName(), searchParams);
		// Return types must be identical and the declared exceptions equal element by element in
		// the same order; otherwise generation fails with IllegalArgumentException.
		if (handlerMethod.getReturnType() != method.getReturnType())
			throw new IllegalArgumentException("For method " + method + " return type " + handlerMethod.getReturnType()
					+ " != " + method.getReturnType());
		if (!Arrays.equals(handlerMethod.getExceptionTypes(), method.getExceptionTypes()))
			throw new IllegalArgumentException("For method " + method + " list of thrown exceptions "
					+ Arrays.toString(handlerMethod.getExceptionTypes()) + " != "
					+ Arrays.toString(method.getExceptionTypes()));

		int nextFreeLocalVariable = 1;
		Class[] params = method.getParameterTypes();
		for (Class param : params) {
			methodGenerator.visitVarInsn(loadOpcode(param), nextFreeLocalVariable);
			nextFreeLocalVariable += slotSize(param);
		}

		// INVOKEVIRTUAL needs handlerClass to be a class, not an interface; the cast above uses
		// the same class.
		methodGenerator.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(handlerClass),
				handlerMethod.getName(), Type.getMethodDescriptor(handlerMethod));
		methodGenerator.visitInsn(returnOpcode(method.getReturnType()));
	}

	/**
	 * Number of local variable slots taken by a value of the given type
	 */
	private static int slotSize(Class<?> paramType) {
		// long and double take two local variable slots; every other type, references included,
		// takes one.
		if ((paramType == double.class) || (paramType == long.class)) {
			return 2;
		} else {
			return 1;
		}
	}

	/**
	 * Return instruction for the given return type
	 */
	private static int returnOpcode(Class<?> returnType) {
		// boolean, byte, char, short and int all use IRETURN, since the JVM handles them as int
		// values; void maps to RETURN and references to ARETURN.
		if (returnType.isPrimitive()) {
			if (returnType == int.class) {
				return Opcodes.IRETURN;
			} else if (returnType == boolean.class) {
				return Opcodes.IRETURN;
			} else if (returnType == double.class) {
				return Opcodes.DRETURN;
			} else if (returnType == float.class) {
				return Opcodes.FRETURN;
			} else if (returnType == long.class) {
				return Opcodes.LRETURN;
			} else if (returnType == short.class) {
				return Opcodes.IRETURN;
			} else if (returnType == byte.class) {
				return Opcodes.IRETURN;
			} else if (returnType == char.class) {
				return Opcodes.IRETURN;
			} else if (returnType == void.class) {
				return Opcodes.RETURN;
			}
			throw new UnsupportedOperationException(returnType.getName());
		}
		return Opcodes.ARETURN;

	}

	/**
	 * Load instruction for a local variable of the given type
	 */
	private static int loadOpcode(Class<?> paramType) {
		// Like returnOpcode, the int-like primitives share ILOAD, while long, float and double
		// have their own loads.
		if (paramType.isPrimitive()) {
			if (paramType == int.class)
				return Opcodes.ILOAD;
			else if (paramType == boolean.class)
				return Opcodes.ILOAD;
			else if (paramType == double.class)
				return Opcodes.DLOAD;
			else if (paramType == float.class)
				return Opcodes.FLOAD;
			else if (paramType == long.class)
				return Opcodes.LLOAD;
			else if (paramType == short.class)
				return Opcodes.ILOAD;
			else if (paramType == byte.class)
				return Opcodes.ILOAD;
			else if (paramType == char.class)
				return Opcodes.ILOAD;
			else
				throw new UnsupportedOperationException(paramType.getName());
		} else
			return Opcodes.ALOAD;
	}

	/**
	 * Возвращает класс-обертку для простого типа
	 */
	private static Type wrapperType(Class<?> c) {
		// Covers int, boolean, double, float, long, short, char and byte; other primitive types throw
		// UnsupportedOperationException.
		if (c == int.class)
			return Type.getType(Integer.class);
		else if (c == boolean.class)
			return Type.getType(Boolean.class);
		else if (c == double.class)
			return Type.getType(Double.class);
		else if (c == float.class)
			return Type.getType(Float.class);
		else if (c == long.class)
			return Type.getType(Long.class);
		else if (c == short.class)
			return Type.getType(Short.class);
		else if (c == byte.class)
			return Type.getType(Byte.class);
		else if (c == char.class)
			return Type.getType(Character.class);
		else
			throw new UnsupportedOperationException(c.getName());
	}

	/**
	 * Name of the unboxing method of the wrapper, e.g. intValue
	 */
	private static String valueMethodName(Class<?> wrapper) {
		// Called with the primitive class, whose name gives the method: double leads to
		// doubleValue.
		return wrapper.getName() + "Value";
	}

	/**
	 * Orders by name, then parameter count, then parameter type names pairwise; e.g. foo(int)
	 * precedes foo(java.lang.String) because "int" sorts before "java.lang.String". Equal
	 * signatures compare as 0, matching MethodInformation equality.
	 */
	private static class MethodComparator implements Comparator<MethodInformation> {
		@Override
		public int compare(MethodInformation mi1, MethodInformation mi2) {
			Method method1 = mi1.getMethod();
			Method method2 = mi2.getMethod();

			int sign = method1.getName().compareTo(method2.getName());
			if (sign != 0)
				return sign;

			Class[] params1 = method1.getParameterTypes();
			Class[] params2 = method2.getParameterTypes();
			if ((sign = params1.length - params2.length) != 0)
				return sign;

			for (int i = 0; i<params1.length; i++) {
				if ((sign = params1[i].getName().compareTo(params2[i].getName())) != 0)
					return sign;
			}
			return 0;
		}
	}
}
