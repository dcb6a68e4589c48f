package com.zalrizo.jms.eventsrvc.message;

import com.zalrizo.eventsrvc.event.ESEventBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
  * Implements the corresponding JMS Bytes Message interface.
  * @see javax.jms.BytesMessage
  */
public class ESBytesMessage extends ESEventBase implements BytesMessage
{
    protected transient ByteArrayInputStream byteInStream_ ;
    protected transient ObjectInputStream    objInStream_  ;
    protected transient ByteArrayOutputStream  byteOutStream_ ;
    protected transient ObjectOutputStream     objOutStream_  ;
    protected transient byte[] byteData_ ;

    /**
     * Creates the output streams at once because an ObjectOutputStream writes its stream header as
     * soon as it is built; the checked IOException is rethrown unchecked so the constructor
     * declares none.
     */
    public ESBytesMessage()
    {
        super() ;
        try
        {
            initializeOutputStreams() ;
        }
        catch  (IOException ioe)
        {
            throw new IllegalStateException("Unable to create bytes message",ioe);
        }
    }

    /**
     * Returns the next value from the message as a boolean
     */

    public boolean readBoolean() throws JMSException
    {
        // An ObjectInputStream reports the end of the body as an EOFException, which arrives here
        // as a JMSException like any other read failure.
        checkBodyReadPermission();
        try
        {
            return objInStream_.readBoolean() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read boolean.").initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as a byte
     */

    public byte readByte() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return objInStream_.readByte() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read byte.").initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as an unsigned byte in an int.
     */

    public int readUnsignedByte() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return objInStream_.readUnsignedByte() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read unsigned byte.").initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as a short
     */

    public short readShort() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return objInStream_.readShort() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read short.").initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as an unsigned short in an int.
     */

    public int readUnsignedShort() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return objInStream_.readUnsignedShort() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read unsgined short."
                                                  ).initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as a char
     */

    public char readChar() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return objInStream_.readChar() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read char.").initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as an int
     */

    public int readInt() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return objInStream_.readInt() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read int.").initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as a long
     */

    public long readLong() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return objInStream_.readLong() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read long.").initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as a float
     */

    public float readFloat() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return objInStream_.readFloat() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read float.").initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as a double
     */

    public double readDouble() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            return objInStream_.readDouble() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read double."
                                                  ).initCause(ioe);
        }
    }

    /**
     * Returns the next value from the message as a string
     */

    public String readUTF() throws JMSException
    {
        checkBodyReadPermission();
        try
        {
            // Reads the two-byte length prefix and modified UTF-8 that writeUTF produces; any
            // other byte layout at this position fails.
            return objInStream_.readUTF() ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to read UTF.").initCause(ioe);
        }
    }

    /**
     * Reads up to b.length bytes into the given array.
     */

    public int readBytes(byte[] b) throws JMSException
    {
        // A null array fails here with a NullPointerException before any permission check.
        return readBytes(b,b.length) ;
    }

    /**
     * Returns the number of bytes read.
     */

    public int readBytes(byte[] b, int length) throws JMSException
    {
        checkBodyReadPermission();

        // Does not check against max byte array size.

        int bytesRead = 0 ;

        // Only an upper bound is checked. A negative length is passed on to the stream read.
        if (length > b.length)
        {
            throw new JMSException("length=" + length + " is invalid, (0 < length <= " + b.length + ")");
        }

        try
        {
            int count ;
            // A single read may return fewer bytes than asked, so this loops until length bytes
            // are read or the stream returns -1. For example, with 10 bytes left and length 16 it
            // returns 10, and the next call returns -1.
            while ((bytesRead != length) && (-1 != (count = objInStream_.read(b,bytesRead,length-bytesRead))))
            {
                bytesRead += count ;
            }
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to readbytes.").initCause(ioe);
        }

        // Zero bytes read is reported as -1, so a call with length 0 also returns -1.
        return (0 == bytesRead) ? -1 : bytesRead ;

    }

    /**
     * Writes Boolean primitive data type to the Bytes Message stream.
     */

    public void writeBoolean( boolean value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            objOutStream_.writeBoolean(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write boolean.").initCause(ioe);
        }
    }

    /**
     * Writes a Byte primitive data type to the Bytes Message stream.
     */

    public void writeByte( byte value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            objOutStream_.writeByte(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write byte.").initCause(ioe);
        }
    }

    /**
     * Writes a short primitive data type to the Bytes Message stream.
     */

    public void writeShort( short value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            objOutStream_.writeShort(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write short.").initCause(ioe);
        }
    }

    /**
     * Writes a char primitive data type to the Bytes Message stream.
     */

    public void writeChar( char value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            objOutStream_.writeChar(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write char.").initCause(ioe);
        }
    }

    /**
     * Writes a int primitive data type to the Bytes Message stream.
     */

    public void writeInt( int value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            objOutStream_.writeInt(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write int.").initCause(ioe);
        }
    }

    /**
     * Writes a long primitive data type to the Bytes Message stream.
     */

    public void writeLong( long value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            objOutStream_.writeLong(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write long.").initCause(ioe);
        }
    }

    /**
     * Writes a float primitive data type to the Bytes Message stream.
     */

    public void writeFloat( float value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            objOutStream_.writeFloat(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write float.").initCause(ioe);
        }
    }

    /**
     * Writes a double primitive data type to the Bytes Message stream.
     */

    public void writeDouble( double value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            objOutStream_.writeDouble(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write double.").initCause(ioe);
        }
    }

    /**
     * Writes a String to the Bytes Message stream.
     */

    public void writeUTF( String value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            // Strings whose encoded form exceeds 65535 bytes fail with UTFDataFormatException,
            // reported as a JMSException.
            objOutStream_.writeUTF(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write UTF.").initCause(ioe);
        }
    }

    /**
     * Writes a byte array to the Bytes Message stream.
     */

    public void writeBytes( byte[] value ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            // Writes the raw bytes with no length prefix, so the reader must already know how many
            // to read.
            objOutStream_.write(value) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write byte[]."
                                                 ).initCause(ioe);
        }
    }

    /**
     * Writes a portion of a byte array to the Bytes Message stream.
     */

    public void writeBytes( byte[] value,
                            int offset,
                            int length ) throws JMSException
    {
        checkBodyWritePermission();
        try
        {
            objOutStream_.write(value,offset,length) ;
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write byte[]."
                                                 ).initCause(ioe);
        }
    }

    /**
     * Writes a Java object to the Bytes Message stream.  This should only ever be called with
     * one of the primitive object wrapper types, String (or longer), or a byte[].  Any other
     * calls result in a MessageFormatException being thrown.
     */

    public void writeObject( Object value ) throws JMSException
    {
        checkBodyWritePermission();
        // Runs before any write, so a null or rejected value leaves the stream unchanged. Null
        // gives a NullPointerException, not a JMSException.
        ESDataTypeConverter.checkObjectType(value) ;
        try
        {
            // The byte[] branch must stay ahead of the fallback, because arrays are Serializable
            // too. Like writeBytes, it writes no length prefix.
            if (value instanceof byte[])
            {
                objOutStream_.write((byte[]) value) ;
            }
            else if (value instanceof Boolean)
            {
                // Wrappers are unboxed and written in primitive form, so the reader must call the
                // matching readXxx method in the same order.
                objOutStream_.writeBoolean((Boolean) value) ;
            }
            else if (value instanceof Byte)
            {
                objOutStream_.writeByte((Byte) value) ;
            }
            else if (value instanceof Short)
            {
                objOutStream_.writeShort((Short) value) ;
            }
            else if (value instanceof Character)
            {
                objOutStream_.writeChar((Character) value) ;
            }
            else if (value instanceof Integer)
            {
                objOutStream_.writeInt((Integer) value) ;
            }
            else if (value instanceof Long)
            {
                objOutStream_.writeLong((Long) value) ;
            }
            else if (value instanceof Float)
            {
                objOutStream_.writeFloat((Float) value) ;
            }
            else if (value instanceof Double)
            {
                objOutStream_.writeDouble((Double) value) ;
            }
            else if (value instanceof String)
            {
                objOutStream_.writeUTF((String) value) ;
            }
            else
            {
                // Other accepted values are embedded as serialized objects, and none of the read
                // methods in this class reads them back.
                objOutStream_.writeObject(value) ;
            }
        }
        catch  (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to write object."
                                                 ).initCause(ioe);
        }
    }

    /**
     * Resets the stream back to the beginning preparatory to reading the message body.
     */

    public void reset() throws JMSException
    {
        try
        {
            // Both streams are flushed so toByteArray sees the values still buffered inside the
            // ObjectOutputStream.
            objOutStream_.flush() ;
            byteOutStream_.flush() ;

            byte[] tempArray = byteOutStream_.toByteArray() ;

            // The body is captured only while writeable. On a read-only message the existing
            // byteData_ is kept, and rebuilding the input streams rewinds reading to the start.
            if (isBodyWriteable_)
            {
                // The captured array includes the stream header and block framing, so
                // getBodyLength is larger than the sum of the values written, even after an empty
                // write phase.
                byteData_ = tempArray ;

                resetOutputStreams() ;
            }

            initializeInputStreams() ;

        }
        catch (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to reset message."
                                                  ).initCause(ioe);
        }
    }

    /**
     * Resets the body of the message and places the stream in a write-only mode.
     */

    @Override
    public void clearBody() throws JMSException
    {
        try
        {
            // byteData_ must be null before initializeInputStreams runs, because that null is what
            // switches the message back to write-only mode.
            byteData_ = null ;
            // Drops everything written so far and starts a fresh stream header.
            resetOutputStreams() ;
            initializeInputStreams() ;

        }
        catch (IOException ioe)
        {
            throw (JMSException) new JMSException("Unable to clear message."
                                                  ).initCause(ioe);
        }
    }

    /**
     * Returns the length of the message body in bytes.
     */
    public long getBodyLength() throws JMSException
    {
        // Counts the bytes captured by reset or writeExternal. Values written since then are not
        // included.
        return (null != byteData_) ? byteData_.length : 0L ;
    }

    /**
     * Creates a new ESBytesMessage with the same field values
     */

    @Override
    public Object clone()
    {
        // The super.clone field copy leaves the clone pointing at this message's streams, so fresh
        // streams are created below.
        ESBytesMessage cloneObject = (ESBytesMessage) super.clone();

        // Clone byte[] data and initialize IO streams

        if (null != byteData_)
        {
            // The copy keeps the two bodies independent. Output written but not yet captured into
            // byteData_ is not carried over, so a clone of a writeable message starts with an
            // empty body.
            cloneObject.byteData_ = Arrays.copyOf(byteData_,byteData_.length) ;
        }

        try
        {
            cloneObject.initializeOutputStreams() ;
            cloneObject.initializeInputStreams() ;
        }
        catch (IOException ioe)
        {
            throw new IllegalStateException("Unable to clone message",ioe);
        }

        return cloneObject ;
    }

    /**
     * Overridden in order to ensure the message body is properly written when sending to a remote
     * consumer.
     *
     */

    @Override
    public void writeExternal( ObjectOutput out ) throws IOException
    {
        // The base fields come first, then the body. readExternal must read in the same order.
        super.writeExternal(out) ;

        // capturing the body is necessary only when it is still marked writeable

        if (isBodyWriteable_)
        {
            objOutStream_.flush() ;
            byteOutStream_.flush() ;

            // Capturing the body here has a side effect: once initializeInputStreams runs below,
            // this message is read-only.
            byteData_ = byteOutStream_.toByteArray() ;

            initializeInputStreams() ;
        }

        out.writeObject(byteData_) ;
    }

    /**
     * Overridden in order to ensure the message body is properly read when receiving from a remote
     * producer.
     *
     */

    @Override
    public void readExternal( ObjectInput in, StringBuilder buf )
                                             throws IOException, ClassNotFoundException
    {
        super.readExternal(in,buf) ;

        // Throws ClassCastException if the next object is not a byte[]. A null body leaves the
        // message in write mode.
        byteData_ = (byte[]) in.readObject() ;

        // The streams are transient, so they are rebuilt here from the received bytes.
        initializeInputStreams() ;
    }

    /*----------------------------------------*
     |             Support Methods
     *----------------------------------------*/

    /**
     * Creates the IO streams used during message body reading
     * @exception occurs when unable to create message data stream
     */
    protected void initializeInputStreams() throws IOException
    {
        if (null != byteData_)
        {
            // Whether byteData_ is null decides the mode: a present body is read-only, and an
            // absent one is write-only.
            isBodyWriteable_ = false ;
            isBodyReadable_  = true ;

            // The byte and object input streams are always created and cleared together, so
            // testing one of them is enough.
            if (null != byteInStream_)
            {
                objInStream_.close() ;
                byteInStream_.close() ;
            }

            byteInStream_ = new ByteArrayInputStream(byteData_) ;
            // The ObjectInputStream constructor reads the header at once, so a byteData_ that does
            // not begin with a stream header fails here. An empty array gives EOFException.
            objInStream_  = new ObjectInputStream(byteInStream_) ;
        }
        else
        {
            isBodyWriteable_ = true ;
            isBodyReadable_  = false ;

            if (null != byteInStream_)
            {
                objInStream_.close() ;
                byteInStream_.close() ;
                objInStream_  = null ;
                byteInStream_ = null ;
            }
        }
    }

    /**
     * Creates the IO streams used during message body writing
     * @exception occurs when unable to create message data stream
     */
    protected void initializeOutputStreams() throws IOException
    {
        byteOutStream_ = new ByteArrayOutputStream() ;
        // Writes the stream header into byteOutStream_ immediately, so even an empty body is never
        // zero bytes long.
        objOutStream_  = new ObjectOutputStream(byteOutStream_) ;
    }

    /**
     * Recreates the IO streams used during message body writing
     * @exception occurs when unable to create message data stream
     */
    protected void resetOutputStreams() throws IOException
    {
        objOutStream_.flush() ;
        byteOutStream_.flush() ;

        // new streams so that the next body starts with a stream header
        initializeOutputStreams() ;
    }

}  //***** End of ESBytesMessage *****
