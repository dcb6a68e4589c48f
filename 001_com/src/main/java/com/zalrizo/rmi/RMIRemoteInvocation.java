/*
 * Serializable carrier for one remote call: a numeric method id, its argument array and a map of
 * extra attributes.
 */
package com.zalrizo.rmi;

import java.io.Serializable;
import java.util.Map;

public class RMIRemoteInvocation implements Serializable {
	private static final long serialVersionUID = -3542023040445742911L;
	
	private int methodId;
	private Object[] arguments;
	private Map<String, Object> attributes;

	public RMIRemoteInvocation(int methodId, Object[] arguments,
			Map<String, Object> attributes) {
		super();
		// The array and map are kept as passed and the getters return those same objects, not
		// copies.
		this.methodId = methodId;
		this.arguments = arguments;
		this.attributes = attributes;
	}
	
	public int getMethodId() {
		return methodId;
	}
	
	public Object[] getArguments() {
		return arguments;
	}
	
	public Map<String, Object> getAttributes() {
		return attributes;
	}
	
}
