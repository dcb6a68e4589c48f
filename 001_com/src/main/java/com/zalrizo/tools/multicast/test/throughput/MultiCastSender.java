/*
 * Measures multicast send throughput. The main thread sends the same payload to the group in an
 * unpaced loop and counts each send, while a second thread prints how many were sent in each
 * interval of about one second. Address, port, TTL, bind address and payload come from system
 * properties with defaults.
 */
package com.zalrizo.tools.multicast.test.throughput;

import com.zalrizo.bytes.ByteUtils;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;

public class MultiCastSender implements Runnable
{
	private static final String mcastAddr=System.getProperty("mcast_addr","224.123.0.10");
	private static final int mcastPort=Integer.getInteger("mcast_port",4447);
	private static final int ttl=Integer.getInteger("ttl",1);
	private static final String bindAddr=System.getProperty("bind_addr","127.0.0.1");
	private static final byte[] data;
	
	/**
	 * The payload property is converted to one byte per character, so the buffer is sized by the
	 * string length. Its backing array becomes the datagram body.
	 */
	static
	{
		String testData=System.getProperty("data","This is a test message to send over the multicast.");
		ByteBuffer bb=ByteBuffer.allocate(testData.length());
		ByteUtils.asciiStringToByteBuffer(testData, bb);
		data=bb.array();
	}

	private static volatile long sentCount=0;
	
	private static void printUsage()
	{
		System.out.println("App sends multicast messages in infinite loop and reports number of messages sent every second.");
		System.out.println();
		System.out.printf("-Dmcast_addr=%s%n",mcastAddr);
		System.out.printf("-Dmcast_port=%d%n",mcastPort);
		System.out.printf("-Dbind_addr=%s%n",bindAddr);
		System.out.printf("-Dttl=%d%n",ttl);
		System.out.printf("-Ddata=%s%n",ByteUtils.createString(data, 0, data.length));		
	}
	
	@Override
	public void run() 
	{
		long lastCount=0;
		long lastTime=System.currentTimeMillis();
		while(!Thread.currentThread().isInterrupted())
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
				return; 
			}
			
			long currentTime=System.currentTimeMillis();
			long timeDiff=currentTime-lastTime;
			long currentCount=sentCount;
			
			System.out.printf("Sent %,d messages in %,dms\n", currentCount-lastCount, timeDiff);
			
			lastTime=currentTime;
			lastCount=currentCount;
		}
    }

	public static void main(String[] args) throws Exception
	{	
		System.setProperty("java.net.preferIPv4Stack", "true");

		printUsage();
		
		// The socket is bound to the first address listed for the interface that owns bind_addr,
		// which selects the sending interface.
		InetAddress bindAddress = NetworkInterface.getByInetAddress(Inet4Address.getByName(bindAddr)).getInterfaceAddresses().get(0).getAddress();
		

    	MulticastSocket socket=new MulticastSocket(new InetSocketAddress(bindAddress, mcastPort));
    	// The TTL defaults to 1, so routers do not forward the packets beyond the local subnet.
    	socket.setTimeToLive(ttl);

        InetAddress address = InetAddress.getByName(mcastAddr);
        // One packet is built once and reused for every send, so the loop does no allocation.
        DatagramPacket msg=new DatagramPacket(data, data.length, address, mcastPort);

        new Thread(new MultiCastSender()).start();

        while(true)
        {
        	// setData resets the offset and length to the whole payload before each send.
        	msg.setData(data);
        	socket.send(msg);
        	sentCount++;
        }
	}    
}
