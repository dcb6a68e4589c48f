/*
 * Decouples message senders from the socket: write copies each two-part message into a fixed-size
 * circular byte buffer, and a single dispatcher thread started by open drains that buffer into the
 * connection's output stream and flushes it. Writers and the dispatcher thread share the buffer
 * and the bytesWaiting count under this object's monitor, and use wait and notifyAll in both
 * directions. A writer wakes the drainer when it fills an empty buffer, and the drainer wakes
 * writers that are blocked waiting for room. When the buffer is full, a writer either blocks until
 * space frees up or, if configured to disconnect, discards the buffer and resets the session.
 * Optional timing statistics and a buffer-fill diagnostic can be attached.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.DefaultThreadFactory;
import com.zalrizo.protocol.IStreamBasedConnection;
import com.zalrizo.protocol.fast.diagnose.FastThroughputStatsRecordNanos;
import com.zalrizo.protocol.fast.error.FastBufferOverflowException;
import com.zalrizo.protocol.fast.error.FastSessionResetException;
import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.diagnostics.DiagnosticsCenter;
import com.zalrizo.util.diagnostics.IDiagnosableEx;
import com.zalrizo.util.execstats.ExecStatsRecord;
import com.zalrizo.util.execstats.ExecStatsRecordNanos;
import com.zalrizo.util.mutabletypes.MutableBoolean;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementation that maintains a sender buffer and outbound stream flushing thread.
 */
public class FastMessageBufferedDispatcher extends FastMessageDispatcher implements Runnable
{
  /**
   * Shared by all instances, so each dispatcher's thread name prefix gets a distinct number,
   * starting at 1.
   */
  private static final AtomicInteger threadCounter = new AtomicInteger(1);

  private final ExecutorService executor;
  private final DataSegment buffer;
  /**
   * Handshake flag guarded by its own monitor: run sets it once the output stream is obtained, and
   * open blocks until then.
   */
  private final MutableBoolean started = new MutableBoolean();
  private final boolean disconnectingIfFull;
  private final boolean loggingWait;
  /**
   * Total size of the messages whose writers are blocked in writeImpl waiting for room. It is
   * guarded by this object's monitor, and drainTo wakes writers only when it is above zero.
   */
  private int bytesWaiting;
  private final IDiagnosableEx diagnosable;
  private final FastMessageBufferedDispatcher.NoOpMeasurement noOpMeasurement;
  private final FastMessageBufferedDispatcher.ActiveMeasurement activeMeasurement;
  /**
   * Volatile because the stats methods swap it from other threads while the dispatcher thread
   * calls it; it points at either the no-op or the active measurement.
   */
  private volatile IFastMessageDispatcherMeasurement measurement;

  public FastMessageBufferedDispatcher(FastServerSession session, FastServerSessionSpec spec)
  {
    super(session, spec);
    executor = Executors.newSingleThreadExecutor(createThreadFactory());
    // Capacity is fixed here. For example, a spec of 64 KB gives a 65536-byte buffer, and no
    // single message larger than that can ever be written.
    buffer = new DataSegment(spec.getMaxCapacityInKB() * 1024);
    disconnectingIfFull = spec.isDisconnectingIfFull();
    loggingWait = spec.isLoggingWait();
    this.noOpMeasurement = new NoOpMeasurement();
    this.activeMeasurement = new FastMessageBufferedDispatcher.ActiveMeasurement();
    this.measurement = noOpMeasurement;
    DiagnosticsCenter diagnosticsCenter = GlobalSystem.getDiagnosticsCenter();
    // Diagnostics are optional; with no diagnostics center, the diagnosable stays null.
    if (null != diagnosticsCenter) {
      this.diagnosable = new Diagnosable(spec.getTroubleThresholdPct());
      diagnosticsCenter.registerDiagnosable(this.diagnosable);
    }
    else {
      this.diagnosable = null;
    }
  }

  protected ThreadFactory createThreadFactory()
  {
    return new DefaultThreadFactory(this.getClass().getSimpleName()) {
      protected String generateNamePrefix(String typeName)
      {
        // Appends the next shared counter value to the type name, so dispatchers created in turn
        // get prefixes numbered 1, 2, 3 and so on.
        return typeName + '-' + FastMessageBufferedDispatcher.threadCounter.getAndIncrement() + " thread-";
      }
    };
  }

  public final void open()
  {
    // Starts run on the single executor thread, then blocks until run has fetched the output
    // stream and set started. Interrupts are swallowed, so the wait keeps going until that
    // happens.
    executor.execute(this);
    synchronized (started) {
      while (!started.getValue()) {
        try {
          started.wait();
        }
        catch (InterruptedException e) {
        }
      }
    }
  }

  public final void write(byte[] data1, int offset1, int length1, byte[] data2, int offset2, int length2) throws IOException, FastSessionResetException
  {
    try {
      // The overflow exception is thrown only when disconnectingIfFull is set. In that case the
      // session is closed and the caller gets a reset exception naming this session.
      writeImpl(data1, offset1, length1, data2, offset2, length2);
    }
    catch (FastBufferOverflowException e) {
      closeSessionOnOverflow();
      throw new FastSessionResetException(e.getMessage(), new IFastSessionHandle[] {session_});
    }
  }

  /**
   * Runs under this object's monitor, which drainTo also holds while copying bytes out, so the
   * buffer and bytesWaiting are never changed by both at once. Both parts are appended back to
   * back, so another writer's bytes never land between them.
   */
  protected synchronized final void writeImpl(byte[] data1, int offset1, int length1, byte[] data2, int offset2, int length2) throws IOException, FastSessionResetException, FastBufferOverflowException
  {
    int totalLength = length1 + length2;
    long waitStart;
    // Fast path: with enough free space, the message is appended at once with no waiting.
    if (buffer.remaining() < totalLength) {
      // A message larger than the whole buffer could never fit and waiting would never end, so it
      // fails immediately instead.
      if (buffer.getMaxCapacity() < totalLength) {
        StringBuilder builder = new StringBuilder();
        builder.append("Unable to send ").append(totalLength).append(" byte message to session {");
        builder.append(session_).append("} because it exceeds the ").append(buffer.getMaxCapacity());
        builder.append(" byte buffer capacity, pmap=").append(length1);
        throw new IllegalStateException(builder.toString());
      }
      // In disconnect mode, all unsent buffered bytes are dropped before the overflow is reported,
      // so the session is torn down instead of blocking the caller.
      if (disconnectingIfFull) {
        StringBuilder builder = new StringBuilder();
        builder.append("Unable to write ").append(totalLength).append(" byte message to session {");
        builder.append(session_).append("} because only ").append(buffer.remaining());
        builder.append(" out of ").append(buffer.getMaxCapacity()).append(" bytes remain free in the sender buffer, pmap=").append(length1);
        buffer.reset();
        throw new FastBufferOverflowException(builder.toString());
      }
      // Announces the blocked bytes so drainTo knows to notify after freeing space. Example: with
      // capacity 1024 and 1000 bytes used, a 30-byte message sees only 24 bytes free and waits.
      bytesWaiting += totalLength;
      waitStart = 0L;
      do {
        if (loggingWait) {
          // Records when waiting began, on the first pass only, so the logged durations cover the
          // whole wait.
          if (0L == waitStart) {
            waitStart = System.currentTimeMillis();
          }
          StringBuilder builder = new StringBuilder();
          builder.append(this).append(" waiting to write ").append(totalLength);
          builder.append(" byte message to session {").append(session_).append("} free=").append(buffer.remaining());
          builder.append(" bytes, occupied=").append(buffer.size()).append(" bytes, capacity=").append(buffer.getMaxCapacity());
          builder.append(" bytes, pmap=").append(length1);
          GlobalSystem.getLogFacility().info().write(builder);
        }
        try {
          // Releases the monitor so the dispatcher thread can drain. The writer is woken by
          // notifyAfterFlush, by another writer filling an empty buffer, or by close. The loop
          // re-checks free space because a wake-up does not guarantee enough room.
          wait();
        }
        catch (InterruptedException e) {
        }
        // If the session closed during the wait, the message is silently dropped and the caller
        // returns normally.
        if (!isOpen()) {
          if (loggingWait) {
            StringBuilder builder = new StringBuilder();
            builder.append(this).append(" was closed while waiting ");
            builder.append(UtilityFunctions.roundToSignificantDigits((System.currentTimeMillis() - waitStart) / 1000.0D, 4));
            builder.append(" secs to write a ").append(totalLength);
            builder.append(" byte message to session {").append(session_).append("} free=").append(buffer.remaining());
            builder.append(" bytes, occupied=").append(buffer.size()).append(" bytes, capacity=").append(buffer.getMaxCapacity());
            builder.append(" bytes, pmap=").append(length1);
            GlobalSystem.getLogFacility().info().write(builder);
          }
          bytesWaiting -= totalLength;
          return;
        }
        if (loggingWait) {
          StringBuilder builder = new StringBuilder();
          builder.append(this).append(" waited ");
          builder.append(UtilityFunctions.roundToSignificantDigits((System.currentTimeMillis() - waitStart) / 1000.0D, 4));
          builder.append(" secs to write a ").append(totalLength).append(" byte message to session {");
          builder.append(session_).append("} free=").append(buffer.remaining());
          builder.append(" bytes, occupied=").append(buffer.size()).append(" bytes, capacity=").append(buffer.getMaxCapacity());
          builder.append(" bytes, pmap=").append(length1);
          GlobalSystem.getLogFacility().info().write(builder);
        }
      } while (buffer.remaining() < totalLength);
      bytesWaiting -= totalLength;
    }
    // Emptiness is sampled before appending because the dispatcher thread only waits in drainTo
    // when the buffer is empty. A notify is therefore needed only on the change from empty to
    // non-empty.
    boolean isEmpty = buffer.isEmpty();
    buffer.append2(data1, offset1, length1);
    buffer.append2(data2, offset2, length2);
    if (isEmpty) {
      notifyAll();
    }
  }

  /**
   * Body of the dispatcher thread: drains the buffer into the stream, then flushes, until the
   * session closes or the stream fails, and afterwards closes the whole protocol stack.
   */
  public void run()
  {
    Thread.currentThread().setPriority(spec_.getDispatcherThreadPriority());
    String originalThreadName = Thread.currentThread().getName();
    try {
      IStreamBasedConnection connection = session_.getStreamBasedConnection();
      OutputStream out = connection.getOutputStream();
      String connectionDesc = connection.toString();
      // Renames the thread after the connection while the task runs. The finally block restores
      // the name because the executor's thread outlives this task.
      Thread.currentThread().setName("SND " + connectionDesc);
      // Signals open only after the output stream is in hand, so writes issued after open returns
      // have a running drainer.
      synchronized (started) {
        started.setValue(true);
        GlobalSystem.getLogFacility().info().write("Dispatcher {" + session_ + "} started with max capacity of " + buffer.getMaxCapacity() + " bytes.");
        started.notifyAll();
      }
      try {
        while (isOpen()) {
          int bytesTransferred = drainTo(out);
          // A result of -1 means the session closed with an empty buffer, so there is nothing left
          // to send.
          if (-1 == bytesTransferred) {
            break;
          }
          measurement.startFlush(bytesTransferred, connection);
          // Keeps flushing while the connection reports pending output. A drain that moved no
          // bytes because the stream had no capacity still leads to a flush before the next try.
          while (0 < connection.getOutputStreamCount()) {
            out.flush();
          }
          measurement.finishFlush();
        }
      }
      catch (IOException e) {
        // I/O failures are logged as a warning with their message; any other throwable is logged
        // as an error together with the exception.
        GlobalSystem.getLogFacility().warning().write(connectionDesc + " - " + e.getLocalizedMessage());
      }
      catch (Throwable e) {
        GlobalSystem.getLogFacility().error().write(connectionDesc + " connection closed");
        GlobalSystem.getLogFacility().error().write(e);
      }
      GlobalSystem.getLogFacility().warning().write(connectionDesc + " message dispatcher thread is terminating");
      try {
        // Whatever ended the loop, the protocol stack is closed so the session does not remain
        // without a sender.
        session_.getProtocolStack().close();
      }
      catch (Throwable e) {
        GlobalSystem.getLogFacility().error().write(e);
      }
    }
    finally {
      Thread.currentThread().setName(originalThreadName);
    }
  }

  /**
   * Moves as many buffered bytes as the stream can take while holding this object's monitor, so
   * writers are blocked meanwhile. Returns the count moved (0 if the stream has no capacity), or
   * -1 once closed and empty. Example: with 500 bytes buffered and capacity 200, it writes 200 and
   * returns 200, leaving 300. With capacity 800, it writes all 500, loops, finds the buffer empty
   * and returns 500.
   */
  private synchronized int drainTo(OutputStream out) throws IOException
  {
    IStreamBasedConnection streamBasedConnection = session_.getStreamBasedConnection();
    int bytesTransferred = 0;
    while (true) {
      if (buffer.isEmpty()) {
        // Ends the dispatcher only when the buffer is also empty; bytes still buffered after close
        // are written first.
        if (!isOpen()) {
          return -1;
        }
        if (0 < bytesTransferred) {
          if (0 < bytesWaiting) {
            notifyAfterFlush(bytesTransferred);
          }
          return bytesTransferred;
        }
        // Nothing is buffered and nothing has been sent yet, so the thread sleeps until a writer
        // fills the empty buffer or close wakes it.
        try {
          wait();
        }
        catch (InterruptedException e) {
        }
        continue;
      }
      // Timing starts at the first byte of this drain, not while the thread sat idle waiting.
      if (0 == bytesTransferred) {
        measurement.startTransferToOut();
      }
      int outCapacity = streamBasedConnection.getOutputStreamRemainingCapacity();
      int length = buffer.size();
      // The stream cannot take everything, so only what fits is sent and the method returns so run
      // can flush; the rest stays buffered.
      if (outCapacity < length) {
        if (0 < outCapacity) {
          buffer.writeTo(out, outCapacity);
          bytesTransferred += outCapacity;
        }
        if (0 < bytesWaiting) {
          notifyAfterFlush(bytesTransferred);
        }
        return bytesTransferred;
      }
      buffer.writeTo(out, length);
      bytesTransferred += length;
      if (0 >= outCapacity) {
        if (0 < bytesWaiting) {
          notifyAfterFlush(bytesTransferred);
        }
        return bytesTransferred;
      }
    }
  }

  /**
   * Called from drainTo with the monitor held, after bytes have left the buffer, to wake writers
   * blocked for room. Each writer re-checks the free space itself.
   */
  private void notifyAfterFlush(int bytesTransferred)
  {
    if (loggingWait) {
      StringBuilder builder = new StringBuilder();
      builder.append(this).append(" notify after ").append(bytesTransferred);
      builder.append(" byte sent on session {").append(session_).append("} free=").append(buffer.remaining());
      builder.append(" bytes, occupied=").append(buffer.size()).append(" bytes, capacity=").append(buffer.getMaxCapacity());
      builder.append(" bytes, ").append(bytesWaiting).append(" bytes waiting to be written");
      GlobalSystem.getLogFacility().info().write(builder);
    }
    notifyAll();
  }

  /**
   * shutdownNow interrupts the dispatcher thread, and notifyAll under the monitor wakes both the
   * drainer and any blocked writers so they re-check isOpen, which follows the session state.
   */
  public void close()
  {
    if (!executor.isShutdown()) {
      executor.shutdownNow();
    }
    synchronized (this) {
      notifyAll();
    }
    DiagnosticsCenter diagnosticsCenter = GlobalSystem.getDiagnosticsCenter();
    if (null != diagnosticsCenter) {
      diagnosticsCenter.unregisterDiagnosable(this.diagnosable);
    }
  }

  /**
   * Circular byte buffer with a fixed maximum capacity.
   */
  private static final class DataSegment
  {
    /**
     * Ring storage: usedBytes bytes start at readIndex and wrap past the array end, and writeIndex
     * is where the next byte goes.
     */
    private final byte[] data;
    private int readIndex;
    private int writeIndex;
    private int usedBytes;

    public DataSegment(int maxCapacity)
    {
      data = new byte[maxCapacity];
    }

    /** Append data, wrapping around the end of the buffer when necessary. */
    private final int append2(byte[] addedData, int offset, int len)
    {
      // Null, empty or non-positive input is ignored and returns 0. Callers must already have
      // checked remaining(), because an append larger than the free space would land on unread
      // bytes.
      if (null != addedData && 0 != addedData.length && 0 < len) {
        // Counts the bytes that fit before the array end. Example: with a 16-byte array,
        // writeIndex 12 and len 6, it copies 4 bytes to 12..15 and then 2 bytes to 0..1, and
        // writeIndex becomes (12+6)%16 = 2.
        int contigAvailBytes = data.length < writeIndex + len ? data.length - writeIndex : len;
        System.arraycopy(addedData, offset, data, writeIndex, contigAvailBytes);
        if (contigAvailBytes < len) {
          System.arraycopy(addedData, offset + contigAvailBytes, data, 0, len - contigAvailBytes);
        }
        writeIndex = wrapIndex(writeIndex, len);
        usedBytes += len;
        return len;
      }
      return 0;
    }

    /** Maximum buffer capacity. */
    public final int getMaxCapacity()
    {
      return data.length;
    }

    /** Number of used bytes in the buffer. */
    public final int size()
    {
      return usedBytes;
    }

    /** Whether the buffer is empty. */
    public final boolean isEmpty()
    {
      return 0 == usedBytes;
    }

    /** Clear the buffer. */
    public final boolean reset()
    {
      usedBytes = 0;
      writeIndex = 0;
      readIndex = 0;
      // Always returns false, and both indices go back to the array start.
      return false;
    }

    /** How much capacity remains available. */
    private final int remaining()
    {
      return data.length - usedBytes;
    }

    /**
     * Write data out to an OutputStream.
     * @throws IOException if an error occurs while writing to the stream
     */
    private final void writeTo(OutputStream out, int len) throws IOException
    {
      // Uses the same split as append2 on the read side. Example: with a 16-byte array, readIndex
      // 14 and len 5, it writes 2 bytes from 14..15 and then 3 from 0..2, leaving readIndex at 3.
      // Callers must pass a len no larger than size().
      int contigUsedBytes = data.length < readIndex + len ? data.length - readIndex : len;
      out.write(data, readIndex, contigUsedBytes);
      if (contigUsedBytes < len) {
        out.write(data, 0, len - contigUsedBytes);
      }
      usedBytes -= len;
      // Once the buffer is emptied, the indices restart at 0 so the next append is written
      // contiguously from the array start.
      if (isEmpty()) {
        usedBytes = 0;
        writeIndex = 0;
        readIndex = 0;
      }
      else {
        readIndex = wrapIndex(readIndex, len);
      }
    }

    /**
     * Advance index forward wrapping around when necessary.
     */
    private final int wrapIndex(int index, int len)
    {
      // A len of 0 or less leaves the index unchanged; otherwise the sum wraps modulo the array
      // length.
      return 0 < len ? (index + len) % data.length : index;
    }
  }

  public final void startStatsMesurement()
  {
    // Switching the volatile field is what turns timing on or off; the dispatcher thread picks up
    // the change on its next call.
    measurement = activeMeasurement;
  }

  public final void resetStatsMeasurement()
  {
    // Clears the transfer and flush records and the pending start time; the throughput record is
    // left as it is.
    activeMeasurement.reset();
  }

  public final void stopStatsMeasurement()
  {
    measurement = noOpMeasurement;
    // Zeroing the start time makes a finishFlush already under way on the active object skip
    // recording.
    activeMeasurement.stop();
  }

  public void reportState(StringBuilder writer, String indent, boolean detailed) {
    measurement.reportState(writer, indent, detailed);
  }

  private interface IFastMessageDispatcherMeasurement {
    void startTransferToOut();
    void startFlush(int byteCount, IStreamBasedConnection streamBasedConnection);
    void finishFlush();
    void reportState(StringBuilder writer, String indent, boolean detailed);
  }

  private static final class NoOpMeasurement implements IFastMessageDispatcherMeasurement {
    public final void startTransferToOut() {}
    public final void startFlush(int byteCount, IStreamBasedConnection streamBasedConnection) {}
    public final void finishFlush() {}
    public final void reportState(StringBuilder writer, String indent, boolean detailed) {
      writer.append(indent).append("Dispatcher stats not active\n");
    }
  }

  private static final class ActiveMeasurement implements IFastMessageDispatcherMeasurement {
    /**
     * All three records are fed from finishFlush, using the time stamps taken around each drain
     * and flush cycle.
     */
    private final FastThroughputStatsRecordNanos throughputStats = new FastThroughputStatsRecordNanos("Send", "iteration", this);
    private final ExecStatsRecordNanos transferStats = ExecStatsRecord.createNanosRecord("Transfer", this);
    private final ExecStatsRecordNanos flushStats = ExecStatsRecord.createNanosRecord("Flush", this);
    private long transferStart;
    private long flushStart;
    private int outputStreamCount;

    public final synchronized void startTransferToOut() {
      transferStart = throughputStats.makeTimeStamp();
    }

    public final void startFlush(int byteCount, IStreamBasedConnection streamBasedConnection) {
      // The count is captured before flushing, because run keeps flushing until this count reaches
      // zero.
      outputStreamCount = streamBasedConnection.getOutputStreamCount();
      flushStart = throughputStats.makeTimeStamp();
    }

    /**
     * Records nothing unless startTransferToOut ran since the last reset or stop. For a cycle with
     * transfer starting at T, flush at F and the end at E, it records F-T as transfer time, E-F as
     * flush time, and E-T as throughput time with the captured stream count.
     */
    public final synchronized void finishFlush() {
      if (0 < transferStart) {
        long finishTime = throughputStats.makeTimeStamp();
        transferStats.processMeasurement(flushStart - transferStart);
        flushStats.processMeasurement(finishTime - flushStart);
        throughputStats.processMeasurement(finishTime - transferStart, outputStreamCount);
      }
    }

    public final synchronized void reset() {
      transferStart = 0L;
      transferStats.reset();
      flushStats.reset();
    }

    public final synchronized void stop() {
      transferStart = 0L;
    }

    public final synchronized void reportState(StringBuilder writer, String indent, boolean detailed) {
      writer.append(throughputStats.reportState(indent, detailed));
      String statsIndent = indent + "    ";
      writer.append(transferStats.reportState(statsIndent, detailed));
      writer.append(flushStats.reportState(statsIndent, detailed));
    }
  }

  /**
   * Reports how full the sender buffer is to the diagnostics center, reading the size under the
   * dispatcher's monitor.
   */
  private class Diagnosable implements IDiagnosableEx
  {
    private final double troubleThresholdPct;
    private final StringBuilder messageBuilder;

    private Diagnosable(double troubleThresholdPct) {
      this.troubleThresholdPct = troubleThresholdPct;
      messageBuilder = new StringBuilder();
    }

    public final String getName()
    {
      return FastMessageBufferedDispatcher.this.toString();
    }

    public final String getDiagnosticMessage(boolean onlyIfTroubled)
    {
      synchronized (FastMessageBufferedDispatcher.this) {
        // With onlyIfTroubled, a message is produced only when the threshold is positive and the
        // fill percentage exceeds it. Example: with threshold 80 and 900 of 1024 bytes used, the
        // fill is about 87.9%, so the detailed message is returned. A threshold of 0 never reports
        // trouble.
        if (!onlyIfTroubled || (0.D < troubleThresholdPct && troubleThresholdPct < (100.D * FastMessageBufferedDispatcher.this.buffer.size()) / FastMessageBufferedDispatcher.this.buffer.getMaxCapacity())) {
          return getDetailedMessage();
        }
        return null;
      }
    }

    public final String getDetailedMessage()
    {
      int usedBytes;
      synchronized (FastMessageBufferedDispatcher.this) {
        usedBytes = FastMessageBufferedDispatcher.this.buffer.size();
      }
      // Only the size needs the monitor, since the capacity never changes. Example: 512 of 1024
      // bytes used gives 50 percent filled.
      double percentFilled = (100.D * usedBytes) / FastMessageBufferedDispatcher.this.buffer.getMaxCapacity();
      // The single builder is cleared and reused on each call.
      messageBuilder.setLength(0);
      messageBuilder.append(UtilityFunctions.roundToPrecision(percentFilled, 2)).append("% buffer filled, size = ").append(usedBytes);
      messageBuilder.append(" bytes, capacity = ").append(FastMessageBufferedDispatcher.this.buffer.getMaxCapacity()).append(" bytes");
      return messageBuilder.toString();
    }
  }
}
