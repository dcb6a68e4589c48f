/*
 * Single-method contract for running a configuration step.
 */
package com.zalrizo.eventsrvc;

public interface IESConfigFacility
{
  public abstract void configure();
}
