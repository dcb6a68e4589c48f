package com.zalrizo.componentrunner;

/**
 * System Context.
 */
final class CRContext implements ICRContext {

  /**
   * Status given to the last terminate() call, 0 when none.
   */
  private int terminationStatus = 0;

  /**
   * True once terminate() has been called.
   */
  private boolean terminated = false;

  /**
   * Used to track time (now, start-of-run).
   */
  private ICRClock clock;

  /**
   * Used to inspect all components by trace.
   */
  private ICRTraceFacility traceFacility;

  /**
   * Setters are package-private; the clock and trace facility stay null until the runner sets
   * them.
   */
  void setClock(ICRClock clock) {
    this.clock = clock;
  }

  void setTraceFacility(ICRTraceFacility traceFacility) {
    this.traceFacility = traceFacility;
  }

  /**
   * A later call overwrites the status of an earlier one; the flag stays true.
   */
  @Override
  public void terminate(int terminationStatus) {
    this.terminationStatus = terminationStatus;
    this.terminated = true;
  }

  @Override
  public int getTerminationStatus() {
    return terminationStatus;
  }

  @Override
  public boolean isTerminated() {
    return terminated;
  }

  @Override
  public ICRClock getClock() {
    return clock;
  }

  @Override
  public ICRTraceFacility getTraceFacility() {
    return traceFacility;
  }

  /**
   * Clears both fields so the context can be reused after a terminate() request; status returns to
   * 0.
   */
  void resetTerminationStatus() {
    this.terminationStatus = 0;
    this.terminated = false;
  }
}
