/*
 * Parameter visitor that can also be told the parameter's name.
 */
package com.zalrizo.protocol.fast.service.visitor;

public interface IFastServiceMethodParameterWithNameVisitor extends IFastServiceMethodParameterVisitor {
	void setParameterName(String name);
}
