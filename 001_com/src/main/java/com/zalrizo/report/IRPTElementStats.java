/*
 * Serializable statistics of a report element that can be reset.
 */
package com.zalrizo.report;

import java.io.Serializable;

public interface IRPTElementStats extends Serializable {

    public void reset();
}
