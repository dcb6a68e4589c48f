/*
 * Wraps an interface visitor and forwards each call to it unchanged. Every method visitor it gets
 * back is put inside a FastServiceMethodVisitorWrapper, which lets subclasses add steps in
 * visitMethod.
 */
package com.zalrizo.protocol.fast.service.visitor;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.service.IFastServiceMethodInfo;

public class FastServiceInterfaceVisitorWrapper<MI extends IFastServiceMethodInfo> implements
		IFastServiceInterfaceVisitor<MI> {
	
	private IFastServiceInterfaceVisitor<MI> interfaceVisitor;
	
	public FastServiceInterfaceVisitorWrapper(
			IFastServiceInterfaceVisitor<MI> interfaceVisitor) {
		this.interfaceVisitor = interfaceVisitor;
	}

	@Override
	public FastServiceMethodVisitorWrapper visitMethod(MI info, int typeId) {
		// Subclasses use this returned wrapper to run the return-type visit themselves before
		// handing the wrapper on to the caller.
		return new FastServiceMethodVisitorWrapper(interfaceVisitor.visitMethod(info, typeId));
	}

	@Override
	public void visitTemplate(FastMessageTemplate template) {
		interfaceVisitor.visitTemplate(template);
	}
	
	@Override
	public void visitEnd() {
		interfaceVisitor.visitEnd();
	}

}
