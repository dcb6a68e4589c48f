/*
 * Joins a multicast group on the interface that owns the bind address and prints each datagram it
 * receives as a hex dump, tagged with the local time and the sender's address and port. It runs
 * until the process is killed.
 */
package com.zalrizo.tools.multicast;

import com.zalrizo.util.UtilityFunctions;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class DumpMultiCast 
{
	/**
	 * One buffer of 65535 bytes, the largest length a UDP header can state, so no datagram is cut
	 * short.
	 */
	private static final int maxPacketSize=0xffff;
	private static final String mcastAddr=System.getProperty("mcast_addr","224.123.0.10");
	private static final int mcastPort=Integer.getInteger("mcast_port",4447);
	private static final String bindAddr=System.getProperty("bind_addr","127.0.0.1");
	
	private static void printUsage()
	{
		System.out.println("Dumps multicast feed on channel.");
		System.out.println();
		System.out.printf("-Dmcast_addr=%s%n",mcastAddr);
		System.out.printf("-Dmcast_port=%d%n",mcastPort);
		System.out.printf("-Dbind_addr=%s%n",bindAddr);
	}
	
	public static void main(String[] args) throws Exception
	{	
		// Forces IPv4 sockets; it is set here, before the first socket is created.
		System.setProperty("java.net.preferIPv4Stack", "true");

		printUsage();
		
		NetworkInterface nfc = NetworkInterface.getByInetAddress(Inet4Address.getByName(bindAddr));

    	MulticastSocket socket=new MulticastSocket(mcastPort);
    	socket.joinGroup(new InetSocketAddress(mcastAddr, mcastPort), nfc);
        
        final byte[] receiveData=new byte[maxPacketSize];
        final DatagramPacket pkt=new DatagramPacket(receiveData, maxPacketSize);
        
        SimpleDateFormat sdf=new SimpleDateFormat("HH:mm:ss.SSS");
        while(true)
        {
        	// receive shrinks the packet length to the last datagram's size, so it is reset to the
        	// full buffer before each call.
        	pkt.setLength(maxPacketSize);
        	socket.receive(pkt);
            // Only the first getLength bytes are copied, because the rest of the buffer still
            // holds data from earlier datagrams.
            System.out.printf("[%s] %s:%d: %n%s>%n", sdf.format(new Date()), pkt.getAddress(), pkt.getPort(), UtilityFunctions.hexDump(Arrays.copyOfRange(receiveData, 0, pkt.getLength())));
        }
	}    
}
