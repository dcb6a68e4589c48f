package com.zalrizo.componentrunner;

import java.util.List;

/**
 * Clock that uses System clock implementation provided by System class.
 * 
 * @NotThreadSafe
 */
public final class CRSystemClock extends CRAbstractPassiveComponent implements
  ICRClock {

  /**
   * Accumulated microseconds; each call adds the whole micros not yet counted.
   */
  private long elapsedMicros = 0L;
  private long lastNanos;
  

  /**
   * The argument is ignored; the count always restarts from zero.
   */
  @Override
  public void initializeMicrosSinceStart(long microsSinceStart) {
    this.elapsedMicros = 0L;
    this.lastNanos = nowNanos();
  }

  @Override
  public long nowMillis() {
    return System.currentTimeMillis();
  }

  @Override
  public long nowNanos() {
    return System.nanoTime();
  }
  
  /**
   * Sub-microsecond remainders are carried to the next call, so frequent calls do not undercount;
   * e.g. two 1500 ns gaps add 1 + 2 = 3.
   */
  @Override
  public long microsSinceStart() {
    long currentNanos = nowNanos();
    long elapsedNanos = currentNanos - lastNanos;
    long elapsedMicros = elapsedNanos / 1000L;
    this.elapsedMicros += elapsedMicros;
    this.lastNanos += elapsedMicros * 1000L;
    return this.elapsedMicros;
  }

  @Override
  protected CRComponentState initializeImpl(ICRContext ctx,
      List<ICRComponent> peerComponents) throws Exception {
    initializeMicrosSinceStart(0L);
    return CRComponentState.READY;
  }
  
  @Override
  protected void warmUpImpl(ICRContext ctx, CRBlackHole blackHole)
      throws Exception {
    // Results go to the black hole so the calls are not optimized away.
    blackHole.consume(this.nowMillis());
    blackHole.consume(this.nowNanos());
    blackHole.consume(this.microsSinceStart());
  }
}
