/*
 * Reads the event type string out of an event string so a converter can be chosen for it.
 */
package com.zalrizo.report.gate;

public interface IRPTEventTypeExtractor {

    public String extractEventTypeString(String eventString);

}
