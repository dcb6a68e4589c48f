package com.zalrizo.eventsrvc.event;

import com.zalrizo.eventsrvc.ESTopic;
import com.zalrizo.util.AccessibleByteArrayOutputStream;
import com.zalrizo.util.CopyBufferedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Gives the event brokers, their proxies and the JMS provider access to the event data that
 * ESEventBase keeps to itself (owner, serialized forms, routing flags).
 */
public final class ESEventUtilities
{
	private ESEventUtilities()
	{
	}

	public static Object getOwner(ESEventBase event)
	{
		return event.getOwner();
	}

	/**
	 * Sets who handed the event to the event broker and the id of the event broker where it was
	 * first published.
	 */
	public static void setEventOwnership(ESEventBase event, Object owner, int originatingEventBrokerId)
	{
		event.setOwner(owner);
		event.setOriginatingEventBrokerId(originatingEventBrokerId);
	}

	public static void setTopic(ESEventBase event, ESTopic topic)
	{
		event.setTopic(topic);
	}

	public static boolean isAdminEvent(ESEventBase event)
	{
		return event.isAdminEvent();
	}

	public static boolean isNotToBeForwardedExternally(ESEventBase event)
	{
		return event.isNotToBeForwardedExternally();
	}

	public static void setIsNotToBeForwardedExternally(ESEventBase event, boolean isNotToBeForwardedExternally)
	{
		event.setIsNotToBeForwardedExternally(isNotToBeForwardedExternally);
	}

	public static void setIsOkToDeserializeMessageBody(ESEventBase event, boolean isOk)
	{
		event.setIsOkToDeserializeMessageBody(isOk);
	}

	public static boolean wasMessageBodyDeserialized(ESEventBase event)
	{
		return event.wasMessageBodyDeserialized();
	}

	public static void deserializeBody(ESEventBase event, StringBuilder sb) throws IOException, ClassNotFoundException
	{
		event.deserializeBody(sb);
	}

	public static void clearBodySerializedData(ESEventBase event)
	{
		event.clearBodySerializedData();
	}

	public static void setSerializedHeader(ESEventBase event, byte[] data, int dataLen)
	{
		event.setSerializedHeader(data, dataLen);
	}

	public static void setSerializedBody(ESEventBase event, byte[] data, int dataLen, boolean isCompressed)
	{
		event.setSerializedBody(data, dataLen, isCompressed);
	}

	public static void writeHeaderExternal(ESEventBase event, IESEventWriteExternalContext ctxt) throws IOException
	{
		event.writeHeaderExternal(ctxt);
	}

	public static void writeBodyExternal(ESEventBase event, IESEventWriteExternalContext ctxt) throws IOException
	{
		event.writeBodyExternal(ctxt);
	}

	public static void readHeaderExternal(ESEventBase event, IESEventReadExternalContext ctxt)
		throws IOException, ClassNotFoundException
	{
		event.readHeaderExternal(ctxt);
	}

	/**
	 * Reads a body of bodyLen bytes that follows a one byte marker ('{' when compressed, else 0).
	 * The bytes are held by the event; they are deserialized now if the event may be, and dropped
	 * afterwards unless the raw bytes are to be kept for forwarding.
	 */
	public static void readBodyExternal(ESEventBase event, IESEventReadExternalContext ctxt, boolean keepRawBytes,
		int bodyLen) throws IOException, ClassNotFoundException
	{
		final CopyBufferedInputStream in = ctxt.getBufferInStream();

		// A negative result means the stream ended before the one byte marker that precedes every
		// body.
		final int marker = in.read();
		if (marker < 0)
			throw new EOFException();

		// bodyLen must not be negative, or the array cannot be made; with 0 the loop is skipped
		// and an empty body is set.
		final byte[] body = new byte[bodyLen];
		int read = 0;
		// A single read may return fewer bytes than asked for, so keep reading until bodyLen bytes
		// are in; an end of stream before that is an EOFException.
		while (read < bodyLen)
		{
			final int n = in.read(body, read, bodyLen - read);
			if (n < 0)
				throw new EOFException();
			read += n;
		}

		// Only the marker '{' flags a compressed body; any other marker value is taken as
		// uncompressed.
		event.setSerializedBody(body, bodyLen, '{' == marker);

		if (event.isOkToDeserializeMessageBody())
		{
			final StringBuilder sb = ctxt.getReusableBuffer();
			try
			{
				event.deserializeBody(sb);
			}
			finally
			{
				// Emptied even when deserialization throws, so the context's shared buffer starts
				// empty for the next body.
				sb.setLength(0);
			}

			// The raw bytes are always kept when the event may not be deserialized here, since
			// they are then the only form of the body.
			if (!keepRawBytes)
				event.clearBodySerializedData();
		}
	}

	/**
	 * @return The compressed body when the event asks for compression at this size, else null.
	 */
	public static byte[] compressBodyIfNeeded(ESEventBase event, byte[] data, int offset, int length) throws IOException
	{
		final int threshold = event.getCompressionThreshold();
		// A negative threshold turns compression off, and an already compressed body is never
		// compressed again; e.g. threshold 1024 and length 500 gives null.
		if (threshold < 0 || length < threshold || event.isCompressed())
			return null;

		// Initial capacity only; e.g. length 2000 starts at 1016 bytes, and the stream grows if
		// the output is larger.
		final ByteArrayOutputStream zBytes = new ByteArrayOutputStream(length / 2 + 16);
		final DeflaterOutputStream zOut = new DeflaterOutputStream(zBytes);
		zOut.write(data, offset, length);
		// finish() writes out the remaining deflate data, so zBytes holds the whole stream before
		// it is copied out.
		zOut.finish();
		zOut.close();

		return zBytes.toByteArray();
	}

	/**
	 * Serializes the header and, unless it is already held serialized, the body of the event into
	 * the context's buffers, and keeps a copy of both in the event so that it is written once for
	 * all the event brokers it is sent to.
	 */
	public static void writeExternal(ESEventBase event, IESEventWriteExternalContext ctxt) throws IOException
	{
		final AccessibleByteArrayOutputStream headerBytes = ctxt.getHeaderByteOutStream();
		final ObjectOutputStream headerOut = ctxt.getHeaderObjectOutStream();
		final AccessibleByteArrayOutputStream bodyBytes = ctxt.getBodyByteOutStream();
		final ObjectOutputStream bodyOut = ctxt.getBodyObjectOutStream();

		try
		{
			event.writeHeaderExternal(ctxt);
			// Flushed first so that everything the ObjectOutputStream has buffered has reached
			// headerBytes before they are taken.
			headerOut.flush();
			event.setSerializedHeader(headerBytes.toByteArray(), headerBytes.size());

			// The header is written on every call, but a body already held serialized is reused as
			// it is.
			if (null == event.getSerializedBody())
			{
				event.writeBodyExternal(ctxt);
				bodyOut.flush();

				final int bLen = bodyBytes.size();
				// An empty body leaves the serialized body unset.
				if (0 < bLen)
				{
					// Only the first bLen bytes of the buffer belong to this body.
					final byte[] zData = compressBodyIfNeeded(event, bodyBytes.getBuffer(), 0, bLen);
					// Read before setSerializedBody so the flag can be restored after it.
					final boolean wasBodyDeserialized = event.wasMessageBodyDeserialized();

					if (null != zData)
						event.setSerializedBody(zData, zData.length, true);
					else
						event.setSerializedBody(bodyBytes.toByteArray(), bLen, false);

					// The fields still hold the body.
					if (wasBodyDeserialized)
						event.markBodyDeserialized();
				}
			}
		}
		finally
		{
			// Runs even on failure. reset() makes later events not refer back to objects written
			// here; flushing the reset marker into the byte stream before that stream is emptied
			// keeps the marker out of the next event's bytes.
			headerOut.reset();
			headerOut.flush();
			headerBytes.reset();

			bodyOut.reset();
			bodyOut.flush();
			bodyBytes.reset();
		}
	}
}
