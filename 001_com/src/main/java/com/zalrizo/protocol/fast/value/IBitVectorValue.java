/*
 * Byte vector value that also exposes its content as a BitVector.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.util.BitVector;

public interface IBitVectorValue extends IByteVectorValue {

    BitVector getBitVector();

}
