/*
 * Return types are visited the same way as parameters; this type only marks them apart.
 */
package com.zalrizo.protocol.fast.service.visitor;

public interface IFastServiceMethodReturnTypeVisitor extends IFastServiceMethodParameterVisitor {
}
