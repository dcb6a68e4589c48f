package com.zalrizo.componentrunner;

/**
 * Provides an easy to use APIs to write-to-traces features of information.
 */
public interface ICRTraceFacility extends ICRPassiveComponent {
  
  /**
   * Starts a new trace entry. Use the write methods between {@link #start()}
   * and {@link #finish()} calls.
   */
  public ICRTraceFacility start();

  /**
   * Signal that the entry has ended.
   */
  public void finish();
  
  /**
   * Ends the line and the entry.
   */
  public void finishln();
  
  /**
   * Each write returns the facility so calls can be chained after start().
   */
  public ICRTraceFacility write(String msg);
  
  public ICRTraceFacility write(int n);

  public ICRTraceFacility write(long l);
  
  public ICRTraceFacility write(double d);
  
  public ICRTraceFacility write(Throwable t);
  
  public ICRTraceFacility writeln();
}
