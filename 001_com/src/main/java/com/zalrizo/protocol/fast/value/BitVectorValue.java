/*
 * Wraps a BitVector as a FAST primitive value and forwards every storage operation (reset, write,
 * capacity, buffer access) to that one object. Message exchange goes through strings:
 * copyValueFrom(message, tag) reads the tag's string and set(String) turns it into bytes, while
 * putValueToMessage writes toString(), which renders the first length() bytes of the buffer. The
 * value never reports null; the null, clear and reset calls all empty the vector instead.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.util.BitVector;
import com.zalrizo.util.UtilityFunctions;

import java.io.IOException;

public final class BitVectorValue implements IBitVectorValue
{

        private BitVector bitVector;

    
    /**
     * Keeps the caller's BitVector itself, so writes through either reference are seen by both.
     */
    public BitVectorValue (BitVector bitVector)
    {
        this.bitVector = bitVector;
    }
    
    
    @Override
    public BitVector getBitVector()
    {
        return this.bitVector;
    }
    
    
    @Override
    public final boolean isNull ()
    {
        return false;
    }

    
    @Override
    public final void setToNull ()
    {
        this.bitVector.reset();
    }


    @Override
    public final void reset ()
    {
        this.bitVector.reset();
    }


    @Override
    public final void clear ()
    {
        this.bitVector.reset();
    }


    @Override
    public final void copyValueFrom (IPrimitiveValue source)
    {
        // Only the source's first getBytesLength() buffer bytes are written. Any other kind of
        // value throws IllegalArgumentException, and a null source gets a NullPointerException
        // from source.getClass() while the message is built.
        if (source instanceof IBitVectorValue)
        {
            IBitVectorValue typedSource = (IBitVectorValue) source;
            
            this.bitVector.write(typedSource.getBytes(), 0, typedSource.getBytesLength());
        }
        else
        {
            throw new IllegalArgumentException(getClass() + " cannot copy value from " + source.getClass());
        }
    }


    @Override
    public final void copyValueFrom (IFastMessage message, int tag)
    {
        this.set(message.getStringValueAt(tag));
    }


    @Override
    public final void putValueToMessage (PrimitiveFieldInstruction instruction, IFastMessage message)
    {
        message.setStringValueByFieldTag(instruction.getTag(), this.toString());
    }


    /**
     * Returns the buffer as BitVector.getBuffer() gives it; read it only up to getBytesLength(),
     * as toString() does.
     */
    @Override
    public final byte[] getBytes ()
    {
        return this.bitVector.getBuffer();
    }


    @Override
    public final int getBytesLength ()
    {
        return this.bitVector.length();
    }


    @Override
    public final int getCapacity ()
    {
        return this.bitVector.getCapacity();
    }


    @Override
    public final boolean setCapacity (int capacity)
    {
        return this.bitVector.setCapacity(capacity);
    }


    @Override
    public final String toString()
    {
        return UtilityFunctions.bytesToString(this.bitVector.getBuffer(), 0, this.bitVector.length());
    }


    @Override
    public final void set (String source)
    {
        this.set(UtilityFunctions.stringToBytes(source));
    }


    @Override
    public final void set (byte[] source)
    {
        this.set(source, source.length);
    }


    @Override
    public final void set (byte[] source, int size)
    {
        // Reset first so nothing of the previous content remains ahead of the new bytes.
        this.bitVector.reset();
        this.bitVector.write(source, 0, size);        
    }


    @Override
    public final void write (int data) throws IOException
    {
        this.bitVector.write(data);
    }


    @Override
    public final void write (byte data[]) throws IOException
    {
        this.bitVector.write(data);
    }


    @Override
    public final void write (byte data[], int offset, int length) throws IOException
    {
        this.bitVector.write(data, offset, length);
    }


    @Override
    public final boolean equals (IFastMessage message, int tag)
    {
        // Comparing against a message field is not offered for this type: every call throws,
        // naming the message class when one is given.
        throw new UnsupportedOperationException(getClass().getName() + (null != message ? " is not supported by " + message.getClass().getName() : " is not supported"));
    }
}
