/*
 * Method level: hands out visitors for the return type and for each parameter, then ends.
 */
package com.zalrizo.protocol.fast.service.visitor;

public interface IFastServiceMethodVisitor {
	IFastServiceMethodReturnTypeVisitor visitReturnType(Class clazz);
	IFastServiceMethodParameterVisitor visitParameter(Class<?> clazz);
	void visitEnd();
}
