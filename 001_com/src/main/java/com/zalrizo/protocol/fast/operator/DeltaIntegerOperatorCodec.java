package com.zalrizo.protocol.fast.operator;

import com.zalrizo.protocol.fast.type.Type;

/**
 * Implements the FAST Delta operator for the long integer types.
 * 
 * @see Type#LONG_TYPES
 *
 */
public final class DeltaIntegerOperatorCodec extends DeltaNumericOperatorCodec {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so instances are created only inside the operator package.
     */
    DeltaIntegerOperatorCodec() {
        super(Operator.DELTA, Type.LONG_TYPES);
    }
}
