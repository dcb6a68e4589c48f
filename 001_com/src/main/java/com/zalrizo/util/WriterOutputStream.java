/*
 * Adapts a Writer to the OutputStream interface by decoding each written byte array into a String
 * with the given charset name, or with the platform default charset when none is given. Single
 * bytes go through a reusable one-byte buffer.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class WriterOutputStream
	extends OutputStream
{
	protected Writer       writer_;
	protected String       encoding_;
	private byte[] singleByteBuffer = new byte[1];   // reusable single element byte array
	  

	public WriterOutputStream(Writer writer, String encoding)
	{
		super();
		writer_ = writer;
		encoding_ = encoding;
	}
	
	public WriterOutputStream(Writer writer)
	{
		super();
		writer_ = writer;
	}
	
	public void close()
		throws IOException
	{
		writer_.close();
		writer_ = null;
		encoding_ = null;
	}
	
	public void flush()
		throws IOException
	{
		writer_.flush();
	}
	
	public void write(byte[] b)
		throws IOException
	{
		if (encoding_ == null)
			writer_.write(new String(b));
		else
			writer_.write(new String(b, encoding_));
	}

	public void write(byte[] b, int off, int len)
		throws IOException
	{
		if (encoding_ == null)
			writer_.write(new String(b, off, len));
		else
			writer_.write(new String(b, off, len, encoding_));
	}
	  
    public synchronized  void write(int i) throws java.io.IOException
    {
	  	// The buffer is shared by all calls, which is why this method is synchronized; each byte
	  	// is then decoded as a one-byte array.
	  	this.singleByteBuffer[0] = (byte) i;
	  	this.write(this.singleByteBuffer);
    } 
	
}
