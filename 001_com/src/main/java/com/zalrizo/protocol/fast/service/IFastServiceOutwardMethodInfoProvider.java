/*
 * Supplies outward method descriptors together with their request message template, and lets
 * interface visitors traverse them.
 */
package com.zalrizo.protocol.fast.service;

import com.zalrizo.protocol.fast.FastMessageTemplate;
import com.zalrizo.protocol.fast.service.visitor.IFastServiceInterfaceVisitor;
import com.zalrizo.util.reflect.proxy2.IMethodInfoProvider;

public interface IFastServiceOutwardMethodInfoProvider<MI extends IFastServiceOutwardMethodInfo> extends IMethodInfoProvider<MI> {

    FastMessageTemplate getRequestMessageTemplate();

    public void accept(IFastServiceInterfaceVisitor visitor);
}
