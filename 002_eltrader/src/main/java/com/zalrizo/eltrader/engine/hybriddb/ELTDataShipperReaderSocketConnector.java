/*
 * Sends the reader's message batches to a remote writer over TCP. connect goes through the
 * host/port pairs in order and retries the whole list until one of them accepts. The peer's first
 * reply is a list of start ids, which getStartIds hands back. sendData writes each batch in a
 * fixed binary layout; on an IO error it closes the socket and returns false. shouldReconnect
 * always returns true, so the reader reconnects after every watcher run.
 */
package com.zalrizo.eltrader.engine.hybriddb;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.sockets.SocketFactoryManager;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class ELTDataShipperReaderSocketConnector implements IELTDataShipperReaderConnector
{
  /**
   * hosts and ports are parallel arrays: ports[i] belongs to hosts[i].
   */
  final private String[] hosts;
  final private int[] ports;
  private Socket socket;
  private DataOutputStream output;
  private int[] startIds;

  public ELTDataShipperReaderSocketConnector(String[] hosts, int[] ports)
  {
    this.hosts = hosts;
    this.ports = ports;
  }

  public void connect()
  {
    // Retries without limit, pausing 2.5 s after each failed host, so with two unreachable hosts
    // each round takes about 5 s. With an empty host list the outer loop never ends.
    for (boolean retry = true; retry;)
    {
      for (int i=0; i < hosts.length; i++)
      {
            try
      {
        // Binds locally to GlobalSystem.getLocalHost with port 0, which lets the system pick the
        // local port.
        socket = SocketFactoryManager.createClientSocket(
            InetAddress.getByName(hosts[i]), ports[i],
            GlobalSystem.getLocalHost(), 0);
        // Output is buffered, so sendData has to flush for a batch to leave.
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream input = new DataInputStream(socket.getInputStream());
        // A failure while reading the start ids counts as a failed host, and connect moves on to
        // the next pair.
        startIds = readStartIds(input);
        ELTDataShipperSystem.getLogFacility().debug().write(0,
            "ELTDataShipperReaderSocketConnector connected to " + hosts[i] + ":" + ports[i]);
        retry = false;
        break;
      } catch (IOException e)
      {
        ELTDataShipperSystem.getLogFacility().debug().write(2, e.getMessage() + "  " + hosts[i] + ":" + ports[i]);
        try { Thread.sleep(2500); } catch (InterruptedException ex) {}
      }

      }
    }
  }

  public int[] getStartIds() throws ELTDataShipperException
  {
    return this.startIds;
  }

  /**
   * Wire format: a big-endian int count followed by that many ints. The array starts at min(count,
   * 16) and doubles up to count, so an inflated count cannot reserve a huge array before the data
   * arrives. For count 40 the size goes from 16 to 32 to 40.
   */
  private static int[] readStartIds(final DataInputStream input) throws IOException
  {
    final int count = input.readInt();
    if (count < 0)
      throw new IOException("Invalid start id count: " + count);
    int[] ids = new int[Math.min(count, 16)];
    for (int k = 0; k < count; k++)
    {
      if (k == ids.length)
        ids = Arrays.copyOf(ids, (int) Math.min((long) count, 2L * k));
      ids[k] = input.readInt();
    }
    return ids;
  }

  private void closeSocket()
  {
    try { socket.close(); } catch (Exception ignore) {}
    socket = null;
    output = null;
  }

  /**
   * Batch layout: the count, then all ids as longs, then each xml array and then each blob, each
   * array preceded by its length. For one message with a 3-byte xml and an empty blob, that is 4 +
   * 8 + 4 + 3 + 4 = 23 bytes.
   */
  public boolean sendData(int count, long[] ids, byte[][] xmlData, byte[][] blobs)
  {
    boolean forwarded = false;
    try
    {
      output.writeInt(count);
      for (int i = 0; i < count; i++)
      {
        output.writeLong(ids[i]);
      }
      for (int i = 0; i < count; i++)
      {
        writeByteArray(output, xmlData[i]);
      }
      for (int i = 0; i < count; i++)
      {
        writeByteArray(output, blobs[i]);
      }
      output.flush();
      forwarded = true;
    } catch (IOException e)
    {
      ELTDataShipperSystem.getLogFacility().error().write(0, e);
      // After closing, the reader's watcher receives 1 for this batch, and the next connect opens
      // a fresh socket.
      closeSocket();
    }
    return forwarded;
  }

  private static final void writeByteArray(final DataOutput to, final byte[] arr) throws IOException
  {
    to.writeInt(arr.length);
    to.write(arr);
  }

  /**
   * Always true: after each watcher run the reader calls connect again.
   */
  public boolean shouldReconnect()
  {
    return true;
  }

}
