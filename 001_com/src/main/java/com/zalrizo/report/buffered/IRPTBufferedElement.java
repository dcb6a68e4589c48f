/*
 * Joins the report element contract with buffer control, so one object is both wired and flushed.
 */
package com.zalrizo.report.buffered;

import com.zalrizo.report.IRPTElement;
import com.zalrizo.report.IRPTElementSpec;

public interface IRPTBufferedElement<Spec extends IRPTElementSpec>
                                    extends IRPTElement<Spec>,
                                            IRPTBuffer{
	// Nothing new here
}
