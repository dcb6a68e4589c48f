/*
 * Top visitor level: gets one visitInterface call per service interface, then visitEnd.
 */
package com.zalrizo.protocol.fast.service.visitor;

import com.zalrizo.protocol.fast.service.IFastServiceMethodInfo;

public interface IFastServiceClientVisitor {
	<MI extends IFastServiceMethodInfo> IFastServiceInterfaceVisitor<MI> visitInterface(Class clazz);
	void visitEnd();
}
