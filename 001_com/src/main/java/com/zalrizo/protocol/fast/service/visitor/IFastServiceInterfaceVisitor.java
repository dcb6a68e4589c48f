/*
 * Interface level: receives each method with its type id and the message templates, then visitEnd.
 */
package com.zalrizo.protocol.fast.service.visitor;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.service.IFastServiceMethodInfo;

public interface IFastServiceInterfaceVisitor<MI extends IFastServiceMethodInfo> {
	IFastServiceMethodVisitor visitMethod(MI info, int typeId);
	void visitTemplate(FastMessageTemplate template);
	void visitEnd();
}
