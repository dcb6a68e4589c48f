/*
 * Encodes BBO and MBL subscription requests as a one-byte type, an 8-byte stream id and a
 * modified-UTF URI, and parseOne decodes that same layout into calls on another IMDItchServer, so
 * the writing and reading sides must agree on the type codes. setOutputStream must be called
 * before either onSubscribe method, or the write runs on a null stream.
 */
package com.zalrizo.marketdata.itch.stream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MDItchStreamServer implements IMDItchServer
{
	
	static final int TYPE_BBO = 0;
	/**
	 * writeByte keeps the low 8 bits and read returns 0 to 255, so 128 comes back as 128, not as a
	 * negative byte.
	 */
	static final int TYPE_MBL = 128;
	
	
	/**
	 * @see com.zalrizo.marketdata.itch.stream.IMDItchServer#onSubscribeBBO(long, java.lang.String)
	 */
	public void onSubscribeBBO(long streamId, String itchURI)
		throws IOException
	{
		outputStream.writeByte(TYPE_BBO);
		outputStream.writeLong(streamId);
		outputStream.writeUTF(itchURI);
		// Flushing after each message lets the peer parse it at once instead of waiting for the
		// buffer to fill.
		outputStream.flush();
	}


	/**
	 * @see com.zalrizo.marketdata.itch.stream.IMDItchServer#onSubscribeMBL(long, java.lang.String)
	 */
	public void onSubscribeMBL(long streamId, String itchURI)
		throws IOException          
	{
		outputStream.writeByte(TYPE_MBL);
		outputStream.writeLong(streamId);
		outputStream.writeUTF(itchURI);
		outputStream.flush();
	}
	
	
	/**
	 * Reads one subscription message and dispatches it to the given server.
	 * Returns false at end of stream.
	 */
	public boolean parseOne(DataInputStream ins, IMDItchServer server)
		throws IOException, MDItchStreamProtocolException
	{
		// read returns -1 at end of stream instead of throwing, but a stream cut after the type
		// byte still fails inside readLong or readUTF.
		int type = ins.read();
		
		if(type<0)
			return false;
		
		switch(type)
		{
			case TYPE_BBO:
			{
				long streamId = ins.readLong();
				String uri = ins.readUTF();
				server.onSubscribeBBO(streamId, uri);
				break;
			}
			case TYPE_MBL:
			{
				long streamId = ins.readLong();
				String uri = ins.readUTF();
				server.onSubscribeMBL(streamId, uri);
				break;
			}
			default:
				throw new MDItchStreamProtocolException("got " + type + ", expected either " + TYPE_BBO + " or " + TYPE_MBL);
		}
			
		return true;
	}


	public void setOutputStream(DataOutputStream outs)
	{
		outputStream = outs;
	}

	private DataOutputStream outputStream;


}
