/*
 * Cancel/replace request subtype that adds no members of its own.
 */
package com.zalrizo.eltrader.message;

public class ELTMultilegOrderCancelReplaceRequest extends ELTOrderCancelReplaceRequest implements
        IELTMultilegOrderCancelReplaceRequest {
}
