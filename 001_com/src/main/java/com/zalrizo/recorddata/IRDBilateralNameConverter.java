/*
 * Name converter that adds a revert method from name to name.
 */
package com.zalrizo.recorddata;

public interface IRDBilateralNameConverter extends IRDNameConverter {

  String revert(String pName);
}
