/*
 * Gives each public method of a class an integer ID so that both ends of an RMI connection can
 * name methods by number. The constructor registers every method from getMethods, storing its name
 * and parameter types per ID and grouping IDs by name. The object is serializable, so one side
 * builds it and the other can receive it and call checkMethods against its own interface.
 * getMethodId resolves a Method by name and then by exact parameter types, and getMethodById turns
 * an ID back into a Method of a given class.
 */
package com.zalrizo.rmi;

import com.zalrizo.util.IIntIterator;
import com.zalrizo.util.map.IntHashSet;
import com.zalrizo.util.map.IntToObjectHashMap;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RMIHandshake implements IRMIMethodsInformation, Serializable {

	private static final long serialVersionUID = 8139757682269417736L;

	private IntToObjectHashMap<String> methodNames;
	private IntToObjectHashMap<Class<?>[]> methodParameterTypes;
	private Map<String, IntHashSet> methodIdsByName;

	public RMIHandshake(Class<?> clazz) {
		Method[] methods = clazz.getMethods();
		int methodsCount = methods.length;
		methodNames = new IntToObjectHashMap<String>(methodsCount);
		methodParameterTypes = new IntToObjectHashMap<Class<?>[]>(methodsCount);
		methodIdsByName = new HashMap<String, IntHashSet>(methodsCount);
		for (Method method : methods) {
			registerMethod(method);
		}
	}

	private void registerMethod(Method method) {
		// The ID combines Method.hashCode, which covers the declaring class and the name, with the
		// hash of the parameter types, so overloads get different IDs. A colliding ID is rejected
		// rather than overwritten.
		int id = method.hashCode() ^ Arrays.hashCode(method.getParameterTypes());
		if (methodNames.containsKey(id)) {
			throw new IllegalArgumentException("Methods information already contains information about method with ID " + id);
		}
		String methodName = method.getName();
		methodNames.put(id, methodName);
		methodParameterTypes.put(id, method.getParameterTypes());
		IntHashSet methodsWithSameName = methodIdsByName.get(methodName);
		if (methodsWithSameName == null) {
			methodsWithSameName = new IntHashSet(1);
			methodIdsByName.put(methodName, methodsWithSameName);
		}
		methodsWithSameName.add(id);
	}

	@Override
	public int getMethodId(Method method) {
		String methodName = method.getName();
		Class<?>[] parameterTypes = method.getParameterTypes();
		IntHashSet methodsWithSameName = methodIdsByName.get(methodName);
		// Only IDs registered under the same name are scanned, and they are compared on parameter
		// types alone. A Method from another class with the same signature therefore gets the same
		// ID.
		for (final IIntIterator i = methodsWithSameName.iterator(); i.hasNext();) {
			final int nextMethodId = i.next();
			if (Arrays.equals(parameterTypes, methodParameterTypes.get(nextMethodId))) {
				return nextMethodId;
			}
		}
		throw new IllegalArgumentException();
	}

	public Method getMethodById(Class<?> clazz, int id) throws NoSuchMethodException {
		String methodName = methodNames.get(id);
		Class<?>[] methodParameterTypes = this.methodParameterTypes.get(id);
		return clazz.getMethod(methodName, methodParameterTypes);
	}

	/**
	 * Throws NoSuchMethodException at the first registered method that the given class lacks,
	 * which lets a caller reject a handshake built from a different interface.
	 */
	public void checkMethods(Class<?> clazz) throws NoSuchMethodException {
		for (IntToObjectHashMap.Entry entry: methodNames.entrySet()) {
			int id = entry.getKey();
			String methodName = (String) entry.getValue();
			Class<?>[] methodParameterTypes = this.methodParameterTypes.get(id);
			clazz.getMethod(methodName, methodParameterTypes);
		}
	}

}
