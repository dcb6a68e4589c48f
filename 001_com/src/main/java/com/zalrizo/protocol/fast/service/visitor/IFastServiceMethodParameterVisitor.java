/*
 * Receives each field name with its tag, then visitEnd.
 */
package com.zalrizo.protocol.fast.service.visitor;

public interface IFastServiceMethodParameterVisitor {
	void visitTag(String name, int tag);
	void visitEnd();
}
