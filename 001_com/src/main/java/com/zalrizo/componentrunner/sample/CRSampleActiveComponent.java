/*
 * Active sample component that times each call to the passive component and hands the latency in
 * nanoseconds to the stats collector. It is READY only once both peers are found in READY state;
 * until then, initialization reports WAITING_FOR_DEPENDENCIES.
 */
package com.zalrizo.componentrunner.sample;

import com.zalrizo.componentrunner.CRAbstractActiveComponent;
import com.zalrizo.componentrunner.CRComponentState;
import com.zalrizo.componentrunner.CRUtils;
import com.zalrizo.componentrunner.ICRComponent;
import com.zalrizo.componentrunner.ICRContext;

import java.util.List;

final class CRSampleActiveComponent extends CRAbstractActiveComponent {
  
  private CRSamplePassiveComponent passiveComponent;
  private CRLatencyStatsCollector statsCollector;
  
  @Override
  protected CRComponentState initializeImpl(ICRContext ctx,
      List<ICRComponent> peerComponents) throws Exception {
    passiveComponent = CRUtils.findInitializedComponent(peerComponents, CRSamplePassiveComponent.class);
    if (passiveComponent == null) {
      return CRComponentState.WAITING_FOR_DEPENDENCIES;
    } else {
      statsCollector = CRUtils.findInitializedComponent(
          peerComponents, CRLatencyStatsCollector.class);
      if (statsCollector == null) {
        return CRComponentState.WAITING_FOR_DEPENDENCIES;
      } else {
        return CRComponentState.READY;
      }
    }
  }
  
  @Override
  public void act(ICRContext ctx) throws Exception {
    final long startNanos = ctx.getClock().nowNanos();
    // The passive component returns its own clock reading, so the measured span is the call
    // itself; e.g. readings 1200 and 1500 give 300 ns.
    final long finishNanos = passiveComponent.call(ctx);
    // The narrowing cast keeps the low 32 bits of the difference.
    final int takenNanos = (int) (finishNanos - startNanos);
    statsCollector.trackLatency(ctx, takenNanos);
  }
  
  @Override
  protected CRComponentState uninitializeImpl(ICRContext ctx) throws Exception {
    this.passiveComponent = null;
    this.statsCollector = null;
    return CRComponentState.UNINITIALIZED;
  }
}
