/*
 * Exposes a Reader as an InputStream by passing each call through. read returns one character code
 * per call, or -1 at end of the reader, with no byte encoding.
 */
package com.zalrizo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Adapts a <tt>Reader</tt> to the <tt>InputStream</tt> interface; each character
 * read from the reader is returned by read().
 */
public class ReaderInputStream extends InputStream
{
	private Reader reader;

	public ReaderInputStream(Reader r)
	{
		reader=r;
	}

	public int read() throws IOException
	{
		return reader.read();
	}

	public boolean markSupported()
	{
		return reader.markSupported();
	}

	public synchronized void mark(int readAheadLimit)
	{
		try
		{
			// InputStream.mark declares no checked exception, so a failing Reader.mark is rethrown
			// unchecked.
			reader.mark(readAheadLimit);
		}catch (IOException e){throw new RuntimeException(e);}
	}

	public long skip(long n) throws IOException
	{
		return reader.skip(n);
	}

	public synchronized void reset() throws IOException
	{
		reader.reset();
	}

	public void close() throws IOException
	{
		reader.close();
	}

	public int available() throws IOException
	{
		throw new IOException("available() is unsupported");
	}
}
