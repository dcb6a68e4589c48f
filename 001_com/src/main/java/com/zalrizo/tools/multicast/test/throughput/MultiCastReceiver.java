/*
 * Measures multicast receive throughput. The main thread joins the group and counts datagrams in a
 * tight loop, while a second thread wakes about once a second and prints how many arrived since
 * its last report. The two threads share only the volatile counter, and only the main thread
 * writes it.
 */
package com.zalrizo.tools.multicast.test.throughput;

import com.zalrizo.util.UtilityFunctions;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

public class MultiCastReceiver implements Runnable
{
	private static final int maxPacketSize=0xffff;
	private static final String mcastAddr=System.getProperty("mcast_addr","224.123.0.10");
	private static final int mcastPort=Integer.getInteger("mcast_port",4447);
	private static final String bindAddr=System.getProperty("bind_addr","127.0.0.1");
	private static final boolean debug=Boolean.getBoolean("debug");

	/**
	 * Volatile so the reporting thread sees fresh values; only the main thread increments it.
	 */
	private static volatile long receivedCount=0;
	
	private static void printUsage()
	{
		System.out.println("App receives multicast messages in infinite loop and reports number of messages received every second.");
		System.out.println();
		System.out.printf("-Dmcast_addr=%s%n",mcastAddr);
		System.out.printf("-Dmcast_port=%d%n",mcastPort);
		System.out.printf("-Dbind_addr=%s%n",bindAddr);
		System.out.printf("-Ddebug=%s%n",debug?"true":"false");
	}

	@Override
	public void run() 
	{
		long lastCount=0;
		long lastTime=System.currentTimeMillis();
		while(true)
		{
			try
			{
				// An interrupt ends the reporter, but nothing here interrupts it, so it lasts as
				// long as the process.
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
				return;
			}
			
			long currentTime=System.currentTimeMillis();
			// The interval is measured rather than assumed, since sleep can overrun. For example,
			// counts of 10,000 and then 12,500 over 1,003 ms print "Received 2,500 messages in
			// 1,003ms".
			long timeDiff=currentTime-lastTime;
			long currentCount=receivedCount;
			
			System.out.format("Received %,d messages in %,dms\n", currentCount-lastCount, timeDiff);
			
			lastTime=currentTime;
			lastCount=currentCount;
		}
    }
	
	public static void main(String[] args) throws Exception
	{	
		System.setProperty("java.net.preferIPv4Stack", "true");

		printUsage();
		
		NetworkInterface nfc = NetworkInterface.getByInetAddress(Inet4Address.getByName(bindAddr));

    	MulticastSocket socket=new MulticastSocket(mcastPort);
    	socket.joinGroup(new InetSocketAddress(mcastAddr, mcastPort), nfc);
        
        final byte[] receiveData=new byte[maxPacketSize];
        final DatagramPacket pkt=new DatagramPacket(receiveData, maxPacketSize);
        
        new Thread(new MultiCastReceiver()).start();
        
        while(true)
        {
        	// Reset to the full buffer, because receive shrinks the length to the previous
        	// datagram's size.
        	pkt.setLength(maxPacketSize);
        	socket.receive(pkt);
        	receivedCount++;
        	
        	// Debug output dumps only the received bytes of each datagram.
        	if (debug)
        		System.out.printf("Got: %n%s>%n", UtilityFunctions.hexDump(receiveData, 0, pkt.getLength()));
        }
	}    
}
