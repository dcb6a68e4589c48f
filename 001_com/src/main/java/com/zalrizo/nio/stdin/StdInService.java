/*
 * Reads standard input without blocking. A SystemInPipe copies System.in into a pipe whose read
 * end is registered with the Multiplexor for read events, and each event appends bytes to a buffer
 * that persists across events and passes them to a listener. The listener is either built from the
 * "listener." sub-properties or is this object, which splits the bytes into lines for onInputLine,
 * a hook subclasses override.
 */
package com.zalrizo.nio.stdin;

import com.zalrizo.app.service.IService;
import com.zalrizo.ipc.channels.ChannelsFactory;
import com.zalrizo.ipc.channels.IPCChannel;
import com.zalrizo.ipc.channels.IPCChannelListener;
import com.zalrizo.nio.multiplexor.DefaultIOHandler;
import com.zalrizo.nio.multiplexor.Multiplexor;
import com.zalrizo.properties.Properties;
import com.zalrizo.properties.SubProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public class StdInService implements IService, IPCChannelListener
{
  private final IPCChannelListener listener;

  private final SystemInPipe stdinPipe;

  public StdInService(final Properties attrs) throws Exception
  {
    stdinPipe = new SystemInPipe();

    // getStdinChannel switches the pipe's read end to non-blocking mode, which Java selectors
    // require of registered channels.
    final SelectableChannel channel = stdinPipe.getStdinChannel(); 

    if (attrs.isSet("listener.implClass"))
      listener = ChannelsFactory.createChannelListener(SubProperties.create(attrs, "listener."));
    else
      listener = this;

    final Multiplexor multiplexor = Multiplexor.instance();

    multiplexor.register(SelectionKey.OP_READ, channel, new DefaultIOHandler() {

      private ByteBuffer readBuffer = ByteBuffer.allocate(10000);

      public void onRead(SelectionKey key) {
        final ReadableByteChannel channel = (ReadableByteChannel) key.channel();

        ByteBuffer buffer1 = readBuffer;

        try {
          // End of stream, seen once the copy thread closes the pipe's write end, cancels the key,
          // but bytes already buffered are still delivered below.
          if (channel.read(buffer1) < 0) {
            key.cancel();
          }
        } catch (IOException e) {
          key.cancel();
          return;
        }

        buffer1.flip();

        listener.onData(null, buffer1);

        // compact keeps what the listener left unconsumed, such as a partial line, at the front
        // for the next read.
        buffer1.compact();

        // A full buffer means an unfinished line fills it; grow it so the line can be completed.
        if (!buffer1.hasRemaining()) {
          // Doubling, e.g. 10000 to 20000, carries all pending bytes over and leaves the new
          // buffer positioned after them.
          final ByteBuffer bigger = ByteBuffer.allocate(buffer1.capacity() * 2);
          buffer1.flip();
          bigger.put(buffer1);
          readBuffer = bigger;
        }
      }});

    stdinPipe.start();
  }

  public void onConnected(IPCChannel channel) { /* EMPTY */ }

  public void onData(IPCChannel channel, ByteBuffer buf) {
    // Each newline moves position past it, so bytes after the last one stay for the next event.
    // For "ab\r\ncd" the newline at index 3 gives count 3, trimmed to 2 for the carriage return,
    // yielding "ab" with position 4.
    for (int I = buf.position(); I < buf.limit(); ++I) {
      if (buf.get(I) == '\n') {

        int count = I - buf.position();

        if (count > 0 && buf.get(I-1) == '\r') --count;

        String text = new String (buf.array(), buf.position(), count);

        // An exception from one line is printed and the scan goes on with the rest.
        try {
          onInputLine(text);
        } catch (Throwable e) {
          System.out.println(e);
        }

        buf.position(I+1);
      }
    }
  }

  protected void onInputLine(String line) throws Throwable { /* EMPTY */ }

  public void onClosed(IPCChannel channel) { /* EMPTY */ }
}
