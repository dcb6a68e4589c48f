/*
 * For inward synchronous methods, visits the return type as soon as the method is visited. The
 * type is taken from the reflected Java method, and the method info feeds its tags into the
 * return-type visitor.
 */
package com.zalrizo.protocol.fast.service.visitor;

import com.zalrizo.protocol.fast.service.sync.IFastServiceSyncInwardMethodInfo;

public class FastServiceInwardSyncInterfaceVisitorWrapper<MI extends IFastServiceSyncInwardMethodInfo> extends FastServiceInterfaceVisitorWrapper<MI> {

	public FastServiceInwardSyncInterfaceVisitorWrapper(
			IFastServiceInterfaceVisitor<MI> visitor) {
		super(visitor);
	}

	@Override
	public FastServiceMethodVisitorWrapper visitMethod(MI info, int typeId) {
		FastServiceMethodVisitorWrapper wrapper = super.visitMethod(info, typeId);
		IFastServiceMethodReturnTypeVisitor visitor = wrapper.visitReturnType(info.getMethod().getReturnType());
		info.accept(visitor);
		// The return-type visit is closed before the caller receives the method visitor.
		visitor.visitEnd();
		return wrapper;
	}

}
