/*
 * Holds a growable byte sequence by extending AccessibleByteArrayOutputStream, using the inherited
 * buf array and count as the value's content and length. Setting replaces the content by resetting
 * and then writing, and copying from another byte-vector value writes that value's first
 * getBytesLength() bytes. Message exchange uses raw bytes when the message implements
 * IFastMessageExtension and falls back to strings through UtilityFunctions otherwise. The value is
 * never null: clearing or nulling only empties it.
 */
package com.zalrizo.protocol.fast.value;

import com.zalrizo.protocol.fast.PrimitiveFieldInstruction;
import com.zalrizo.protocol.fast.api.IFastMessage;
import com.zalrizo.protocol.fast.api.IFastMessageExtension;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.UtilityFunctions;

public final class ByteVectorValue extends AccessibleByteArrayOutputStream implements IByteVectorValue
{
    public ByteVectorValue()
    {
        super();
    }
    
    
    public ByteVectorValue(int size)
    {
        super(size);
    }

    
    @Override
    public final byte[] getBytes ()
    {
        // Exposes the stream's buffer, which can be longer than the content; only the first
        // getBytesLength() bytes are the value.
        return this.getBuffer();
    }


    @Override
    public final int getBytesLength ()
    {
        return this.count;
    }


    @Override
    public final boolean isNull ()
    {
        return false;
    }

    
    @Override
    public final void setToNull ()
    {
        this.reset();
    }


    @Override
    public final void clear ()
    {
        this.reset();
    }


    @Override
    public final void copyValueFrom (IPrimitiveValue source)
    {
        if (source instanceof IByteVectorValue)
        {
            IByteVectorValue typedSource = (IByteVectorValue) source;
            
            this.write(typedSource.getBytes(), 0, typedSource.getBytesLength());
        }
        else
        {
            throw new IllegalArgumentException(getClass() + " cannot copy value from " + source.getClass());
        }
    }


    @Override
    public final void copyValueFrom (IFastMessage message, int tag)
    {
        // A missing field, whether null bytes or a null string, empties the value instead of
        // keeping the previous content.
        if (message instanceof IFastMessageExtension)
        {
            byte [] value = ((IFastMessageExtension) message).getByteArray(tag);
            if (null == value)
            {
                this.clear();
            }
            else
            {
                this.set(value);
            }
        }
        else
        {
            String value = message.getStringValueAt(tag);
            if (null == value)
            {
                this.clear();
            }
            else
            {
                this.set(value);
            }
        }
    }


    @Override
    public final void putValueToMessage (PrimitiveFieldInstruction instruction, IFastMessage message)
    {
        // Extension messages get a byte array; plain messages get the bytes rendered as a string.
        if (message instanceof IFastMessageExtension)
        {
            ((IFastMessageExtension) message).setArrayValueByFieldTag(instruction.getTag(), this.toByteArray());
        }
        else
        {
            message.setStringValueByFieldTag(instruction.getTag(), this.toString());
        }
    }


    @Override
    public final String toString()
    {
        return UtilityFunctions.bytesToString(this.getBuffer(), 0, this.getBytesLength());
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
        // Reset first so the old bytes are dropped before the new ones are written; a null source
        // array fails earlier in set(byte[]) on source.length.
        this.reset();
        this.write(source, 0, size);
    }


    @Override
    public final boolean equals (Object obj)
    {
        // Only another ByteVectorValue can be equal; other IByteVectorValue types return false
        // here.
        if (null == obj || !(obj instanceof ByteVectorValue))
        {
            return false;
        }
        return this.equals((ByteVectorValue) obj);
    }
    
    
    /**
     * Compares count first and then only the first count bytes, so spare buffer capacity is
     * ignored: the bytes "ab" written into a 32-byte buffer equal "ab" held in a 2-byte one.
     */
    public final boolean equals (ByteVectorValue other)
    {
        if (this.count != other.count)
        {
            return false;
        }

        for (int nX = 0; nX < this.count; nX++)
        {
            if (this.buf[nX] != other.buf[nX])
            {
                return false;
            }
        }

        return true;
    }


    @Override
    public final boolean equals (IFastMessage message, int tag)
    {
        // Field comparison is not supported here, so every call throws.
        throw new UnsupportedOperationException(getClass().getName() + (null != message ? " is not supported by " + message.getClass().getName() : " is not supported"));
    }
}
