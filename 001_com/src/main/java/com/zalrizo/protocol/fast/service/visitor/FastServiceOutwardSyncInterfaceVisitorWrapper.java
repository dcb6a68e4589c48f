/*
 * For outward synchronous methods, visits the return type as soon as the method is visited. The
 * method info supplies the tags and then the visit is closed.
 */
package com.zalrizo.protocol.fast.service.visitor;

import com.zalrizo.protocol.fast.service.sync.IFastServiceSyncOutwardMethodInfo;

public class FastServiceOutwardSyncInterfaceVisitorWrapper<MI extends IFastServiceSyncOutwardMethodInfo> extends FastServiceInterfaceVisitorWrapper<MI> {

	public FastServiceOutwardSyncInterfaceVisitorWrapper(
			IFastServiceInterfaceVisitor<MI> visitor) {
		super(visitor);
	}

	@Override
	public FastServiceMethodVisitorWrapper visitMethod(MI info, int typeId) {
		FastServiceMethodVisitorWrapper wrapper = super.visitMethod(info, typeId);
		// Unlike the inward wrapper, the type comes from the method info itself, not from the
		// reflected Java method.
		IFastServiceMethodReturnTypeVisitor visitor = wrapper.visitReturnType(info.getReturnType());
		info.accept(visitor);
		visitor.visitEnd();
		return wrapper;
	}

}
