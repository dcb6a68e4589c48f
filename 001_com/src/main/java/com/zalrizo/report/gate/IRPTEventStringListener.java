/*
 * Callback that receives an event in its string form, one string per call.
 */
package com.zalrizo.report.gate;

public interface IRPTEventStringListener {

    public void processEventString(String eventString);

}
