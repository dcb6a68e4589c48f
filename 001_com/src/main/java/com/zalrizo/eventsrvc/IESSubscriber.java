package com.zalrizo.eventsrvc;

/**
 * Defines the interface for subscribers receiving topic events.
 * Currently it mimics the IESEventListener interface but it is here
 * as a placeholder to make sure code that is written which registers listeners
 * is coded to register subscribers so if these ever diverge, we aren't stuck with
 * having to go back and change code that builds on ES.
 */
public interface IESSubscriber extends IESEventListener
{
}
