/*
 * A daemon CopyThread moves bytes from an InputStream, System.in by default, into the write end of
 * an NIO pipe, while getStdinChannel hands out the pipe's read end in non-blocking mode for use
 * with a selector. start launches the thread, and when input ends the thread closes the write end
 * so readers of the channel see end of stream.
 */
package com.zalrizo.nio.stdin;

import com.zalrizo.util.GlobalSystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;
import java.nio.channels.WritableByteChannel;

//
// Simple class whose only purpose is to read System.in stream, copy it's content into a piped channel
// created with Pipe.open() and expose it's read side through SelectableChannel interface.
//

public class SystemInPipe
{
  private final Pipe pipe;

  private final CopyThread copyThread;

  public SystemInPipe(InputStream stream) throws IOException {
    this.pipe = Pipe.open();
    this.copyThread = new CopyThread(stream, pipe.sink());
  }

  public SystemInPipe() throws IOException {
    this(System.in);
  }

  public void start() {
    // Only a thread still in state NEW is started, so repeated calls do nothing instead of
    // throwing IllegalThreadStateException.
    if (copyThread.getState() == Thread.State.NEW)
      copyThread.start();
  }

  public SelectableChannel getStdinChannel() throws IOException {
    SelectableChannel result = pipe.source();

    result.configureBlocking(false);

    return result;
  }

  @Override
  protected void finalize() throws Throwable {
    copyThread.shutdown();

    super.finalize();
  }

  private static class CopyThread extends Thread
  {
    /**
     * Tested before each read; shutdown clears it so the loop stops once the current read returns.
     */
    private volatile boolean running = true;

    private final ByteBuffer buffer;
    private final InputStream input;
    private final WritableByteChannel output;

    CopyThread(InputStream istream, WritableByteChannel ochannel) {
      buffer = ByteBuffer.wrap(new byte[1024]);
      input = istream;
      output = ochannel;

      // As a daemon, a thread blocked on input does not keep the JVM from exiting.
      setDaemon(true);
    }

    public void shutdown() {
      running = false;

      interrupt();

      try {
        join();
      } catch (InterruptedException e) {
        GlobalSystem.getLogFacility().error().write(e);
      }
    }

    public void run() {
      try {
        while(running) {
          int count = input.read(buffer.array(), buffer.position(), buffer.remaining());

          // A read of -1 marks end of stream; 0 is returned only when the buffer has no free
          // space.
          if (count <= 0) break;

          buffer.position(buffer.position() + count);
          buffer.flip();

          output.write(buffer);

          // compact moves any bytes the write did not take to the front so they go out in the next
          // round.
          buffer.compact();
        }

        // Closing the write end lets the read end report end of stream.
        output.close();
      } catch (IOException e) {
        GlobalSystem.getLogFacility().error().write(e);
      }

      System.out.println("SystemInPipe Done.");
    }
  }
}
