package com.zalrizo.componentrunner;

/**
 * Provides acces to contextual data required for components to perform
 * their work.
 */
public interface ICRContext {
  
  /**
   * Request termination with the given status.
   * 
   * @param terminationStatus exit status.
   */
  public void terminate(int terminationStatus);
  
  /**
   * Get exit status given to terminate().
   */
  public int getTerminationStatus();
  
  /**
   * @return true if {@link #terminate(int)} has been invoked; otherwise false.
   */
  public boolean isTerminated();

  /**
   * Get Clock for accesing current time.
   */
  public ICRClock getClock();
  
  /**
   * Get trace facility.
   */
  public ICRTraceFacility getTraceFacility();
  
}
