/*
 * Trace facility that discards everything. One shared instance answers the component lifecycle
 * with fixed states and returns itself from start and every write, so chained trace calls run with
 * no output and no clock.
 */
package com.zalrizo.componentrunner;

import java.util.List;

/**
 * Trace facility that ignores trace calls.
 */
public final class CRNullTraceFacility implements ICRTraceFacility {
  
  /**
   * Holds no state, so one instance serves all callers.
   */
  private static final CRNullTraceFacility instance = 
      new CRNullTraceFacility();
  
  public static CRNullTraceFacility getInstance() {
    return instance;
  }

  /**
   * Private, so callers go through getInstance.
   */
  private CRNullTraceFacility() {
    // Nothing to do.
  }

  @Override
  public CRComponentState initialize(ICRContext ctx,
      List<ICRComponent> components) throws Exception {
    return CRComponentState.READY;
  }

  /**
   * Reports READY even after uninitialize, since no state is kept.
   */
  @Override
  public CRComponentState getComponentState() {
    return CRComponentState.READY;
  }

  @Override
  public CRComponentState uninitialize(ICRContext ctx) throws Exception {
    return CRComponentState.UNINITIALIZED;
  }

  @Override
  public void warmUp(ICRContext ctx, CRBlackHole blackHole) throws Exception {
    // Nothing to do.
  }

  @Override
  public ICRTraceFacility start() {
    return this;
  }

  @Override
  public void finish() {
    // Nothing to do.
  }

  @Override
  public void finishln() {
    // Nothing to do.
  }

  /**
   * Returning this keeps chains like start().write(...).writeln() valid.
   */
  @Override
  public ICRTraceFacility write(String message) {
    return this;
  }

  @Override
  public ICRTraceFacility write(int value) {
    return this;
  }

  @Override
  public ICRTraceFacility write(long value) {
    return this;
  }

  @Override
  public ICRTraceFacility write(double value) {
    return this;
  }

  @Override
  public ICRTraceFacility write(Throwable t) {
    return this;
  }

  @Override
  public ICRTraceFacility writeln() {
    return this;
  }
}
