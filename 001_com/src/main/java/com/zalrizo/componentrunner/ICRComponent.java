package com.zalrizo.componentrunner;

import java.util.List;

/**
 * Base interface for all components available in the library.
 */
public interface ICRComponent {
  
  /**
   * Component initialization.
   * 
   * @param ctx Provide access to clock and trace facility.
   * @param peerComponents Other components of the system, useful to find
   *        references to needed components during initialization.
   * @return READY when successfully initialized, WAITING_FOR_DEPENDENCIES
   *         when required components are not ready yet.
   */
  public CRComponentState initialize(ICRContext ctx,
      List<ICRComponent> peerComponents) throws Exception;
  
  /**
   * Get current component state.
   */
  public CRComponentState getComponentState();
  
  /**
   * Turn component from ready to uninitialized.
   */
  public CRComponentState uninitialize(ICRContext ctx) throws Exception;

  /**
   * Runs the component's code paths so that the JIT compiles them before
   * the measured run. Values produced are fed to the black hole so they are
   * not optimized away.
   */
  public void warmUp(ICRContext ctx, CRBlackHole blackhole) throws Exception;
}
