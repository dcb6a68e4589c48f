/*
 * Multileg variant of the cancel/replace contract, adding no members.
 */
package com.zalrizo.eltrader.message;

public interface IELTMultilegOrderCancelReplaceRequest extends IELTOrderCancelReplaceRequest {
}
