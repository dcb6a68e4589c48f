/*
 * Method visitor that forwards return-type, parameter and end calls unchanged to the visitor it
 * holds. It gives the interface wrappers a concrete type to return from visitMethod.
 */
package com.zalrizo.protocol.fast.service.visitor;

public class FastServiceMethodVisitorWrapper implements IFastServiceMethodVisitor {
	
	private IFastServiceMethodVisitor methodVisitor;
	
	public FastServiceMethodVisitorWrapper(
			IFastServiceMethodVisitor methodVisitor) {
		this.methodVisitor = methodVisitor;
	}

	@Override
	public IFastServiceMethodReturnTypeVisitor visitReturnType(Class clazz) {
		return methodVisitor.visitReturnType(clazz);
	}
	
	@Override
	public IFastServiceMethodParameterVisitor visitParameter(Class<?> clazz) {
		return methodVisitor.visitParameter(clazz);
	}

	@Override
	public void visitEnd() {
		methodVisitor.visitEnd();
	}

}
