/*
 * Invokes one resolved method on a given target with the given arguments.
 */
package com.zalrizo.net.service;

public interface IServiceInwardMethodInfo {
  public Object invoke(Object object, Object[] args) throws Throwable;
}
