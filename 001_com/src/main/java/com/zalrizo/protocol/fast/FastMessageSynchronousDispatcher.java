/*
 * Sends each message on the caller's thread by writing both parts straight to the connection's
 * output stream and flushing, with no buffer or dispatcher thread, so open and close have nothing
 * to do. A writer strategy chosen from the spec decides whether writes lock the output stream. An
 * optional measurement wrapped around each write times it and records the byte count.
 */
package com.zalrizo.protocol.fast;

import com.zalrizo.protocol.fast.diagnose.FastThroughputStatsRecordNanos;
import com.zalrizo.protocol.fast.error.FastSessionResetException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementation of IFastMessageDispatcher that performs sending of the message from the calling thread.
 */
public class FastMessageSynchronousDispatcher extends FastMessageDispatcher
{
  private final IWriter writer;
  private final NoOpMeasurement noOpMeasurement;
  private final ActiveMeasurement activeMeasurement;
  private volatile IFastMessageDispatcherMeasurement measurement;

  public FastMessageSynchronousDispatcher(FastServerSession session, FastServerSessionSpec spec)
  {
    super(session, spec);
    // Synchronized mode locks the output stream object for each message, so concurrent callers
    // cannot interleave their parts; the other mode leaves ordering to the callers.
    writer = spec.isSynchronizedWrite() ? new SynchronizedWriter() : new UnsynchronizedWriter();
    this.noOpMeasurement = new NoOpMeasurement();
    this.activeMeasurement = new ActiveMeasurement();
    this.measurement = noOpMeasurement;
  }
  
  public void open()
  {
    // NOOP
  }

  public final void write(byte[] data1, int offset1, int length1, byte[] data2, int offset2, int length2) throws IOException, FastSessionResetException
  {
    // Reads the volatile measurement field on each call, so starting or stopping stats takes
    // effect on the next write. The recorded size counts both parts together, for example 4 + 120
    // = 124 bytes.
    measurement.start();
    writer.write(data1, offset1, length1, data2, offset2, length2);
    measurement.finish(length1 + length2);
  }

  /** Strategy splitting logic for thread synchronized and non-synchronized case. */
  protected interface IWriter
  {
    void write(byte[] data1, int offset1, int length1, byte[] data2, int offset2, int length2) throws IOException, FastSessionResetException;
  }

  protected class SynchronizedWriter implements IWriter
  {
    public final void write(byte[] data1, int offset1, int length1, byte[] data2, int offset2, int length2) throws IOException, FastSessionResetException
    {
      OutputStream output = session_.getStreamBasedConnection().getOutputStream();
      // Locking the stream object itself serializes this write with any other code that
      // synchronizes on the same stream.
      synchronized (output) {
        output.write(data1, offset1, length1);
        output.write(data2, offset2, length2);
        // Flushing after every message means each write returns only after the stream's flush
        // returns.
        output.flush();
      }
    }
  }

  protected class UnsynchronizedWriter implements IWriter
  {
    public final void write(byte[] data1, int offset1, int length1, byte[] data2, int offset2, int length2) throws IOException, FastSessionResetException
    {
      OutputStream output = session_.getStreamBasedConnection().getOutputStream();
      output.write(data1, offset1, length1);
      output.write(data2, offset2, length2);
      output.flush();
    }
  }

  public void close()
  {
    // NOOP
  }

  public final void startStatsMesurement()
  {
    measurement = activeMeasurement;
  }

  public final void resetStatsMeasurement()
  {
    activeMeasurement.reset();
  }

  public final void stopStatsMeasurement()
  {
    measurement = noOpMeasurement;
    activeMeasurement.stop();
  }

  public void reportState(StringBuilder writer, String indent, boolean detailed) {
    measurement.reportState(writer, indent, detailed);
  }

  private interface IFastMessageDispatcherMeasurement {
    void start();
    void finish(int byteCount);
    void reportState(StringBuilder writer, String indent, boolean detailed);
  }

  private static class NoOpMeasurement implements IFastMessageDispatcherMeasurement {
    public void start() {}
    public void finish(int byteCount) {}
    public void reportState(StringBuilder writer, String indent, boolean detailed) {
      writer.append(indent).append("Dispatcher stats not active\n");
    }
  }

  private static class ActiveMeasurement implements IFastMessageDispatcherMeasurement {
    private final FastThroughputStatsRecordNanos throughputStats = new FastThroughputStatsRecordNanos("Send", "message", this);
    private long startTime;

    public synchronized void start() {
      startTime = throughputStats.makeTimeStamp();
    }
    
    public synchronized void finish(int byteCount) {
      // A zero start time, as left by reset or stop, means no start was recorded, so the write is
      // skipped rather than recorded with a meaningless duration.
      if( 0 < startTime ) {
        long finishTime = throughputStats.makeTimeStamp();
        throughputStats.processMeasurement(finishTime - startTime, byteCount);
      }
    }

    /**
     * Only the pending start is cleared; the throughput record keeps its accumulated figures.
     */
    public synchronized void reset() {
      startTime = 0L;
    }

    public synchronized void stop() {
      startTime = 0L;
    }
    
    public synchronized void reportState(StringBuilder writer, String indent, boolean detailed) {
      writer.append(throughputStats.reportState(indent, detailed));
    }
  }
}
