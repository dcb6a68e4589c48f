package com.zalrizo.componentrunner;

/**
 * Component whose logic is executed in a loop.
 */
public interface ICRActiveComponent extends ICRComponent {
  
  /**
   * Performs one turn of the component's work.
   */
  public void act(ICRContext ctx) throws Exception;
}
