/*
 * Trace facility that prints each entry to a PrintStream, prefixed by the clock's microseconds
 * since start and a colon. initializeImpl takes the clock from the context and uninitializeImpl
 * clears it, so start must be called between the two. Write methods append to the current line,
 * and finish, finishln or writeln end it. Warm-up runs all write paths against a throwaway stream
 * that feeds the black hole.
 */
package com.zalrizo.componentrunner;

import com.zalrizo.util.StringConvertUtilityFunctions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * TraceFacility that forwards messages to a {@link PrintStream}.
 * 
 * @NotThreadSafe
 */
public final class CRTraceFacility extends CRAbstractPassiveComponent
    implements ICRTraceFacility {
  
  /**
   * Swapped during warm-up and restored afterwards.
   */
  private PrintStream out;
  private ICRClock clock;

  /**
   * Create trace facility that prints to System.out.
   */
  public CRTraceFacility() {
    this(System.out);
  }

  /**
   * Create trace facility that prints to specified PrintStream.
   */
  public CRTraceFacility(PrintStream out) {
    this.out = out;
  }
  
  /**
   * Exercises every write path against a stream whose bytes go into the
   * black hole, then restores the real stream.
   */
  @Override
  protected void warmUpImpl(ICRContext ctx, final CRBlackHole blackHole)
      throws Exception {
    // Kept so the finally block can restore it even if a write throws.
    PrintStream realOut = out;
    try {
      // Replace out to track all writes;
      out = new PrintStream(new OutputStream() {
        @Override
        public void write(int b) throws IOException {
          blackHole.consume(b);
        }
      });
      
      blackHole
          .consume(
              start()
                  .write(blackHole.toString())
                  .write((byte)blackHole.getContent())
                  .write(blackHole.getContent())
                  .write((long)blackHole.getContent())
                  .write((double)blackHole.getContent())
                  .write(new Exception())
                  .writeln());
      finish();
      finishln();
    } finally {
      out = realOut;
    }
  }

  @Override
  protected CRComponentState initializeImpl(ICRContext ctx,
      List<ICRComponent> peerComponents) throws Exception {
    clock = ctx.getClock();
    return CRComponentState.READY;
  }

  @Override
  protected CRComponentState uninitializeImpl(ICRContext ctx) throws Exception {
    this.clock = null;
    return CRComponentState.UNINITIALIZED;
  }
  
  @Override
  public CRTraceFacility start() {
    // Reads the clock set in initializeImpl; before that, or after uninitializeImpl, clock is
    // null.
    out.print(clock.microsSinceStart());
    out.print(": ");
    return this;
  }

  @Override
  public void finish() {
    out.flush();
  }

  @Override
  public void finishln() {
    // Ends the line, then flushes through finish.
    out.println();
    finish();
  }

  @Override
  public CRTraceFacility write(String msg) {
    out.print(msg);
    return this;
  }

  @Override
  public CRTraceFacility write(int i) {
    // A failed append prints its stack trace to standard error and the chain carries on.
    try {
      StringConvertUtilityFunctions.appendInt(out, i);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return this;
  }
  
  @Override
  public CRTraceFacility write(long l) {
    out.print(l);
    return this;
  }

  @Override
  public CRTraceFacility write(double d) {
    try {
      StringConvertUtilityFunctions.appendDouble(this.out, d);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return this;
  }

  @Override
  public CRTraceFacility write(Throwable t) {
    // Prints the full stack trace into the stream, each trace line ending in its own line break.
    t.printStackTrace(out);
    return this;
  }

  @Override
  public CRTraceFacility writeln() {
    out.println();
    return this;
  }
}
