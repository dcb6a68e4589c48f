/*
 * Adds a static reader that builds time frames from the productionTimeInterval attribute of an XML
 * element.
 */
package com.zalrizo.eltrader.engine.util;

import com.zalrizo.util.GlobalSystem;
import com.zalrizo.util.xml.XMLData;

public class ELTProdTimeFrames extends ELTTimeFrames {
  private static final String productionTimeIntervalKey = "productionTimeInterval";

  /**
     * Reads production time frames from XML; returns null if not configured or unreadable.
     */
    public static ELTTimeFrames readTimeFramesFromXML(XMLData xmlData) {
      // Stays null when the attribute is missing or when building the time frames throws; the
      // exception is logged and not passed on, and the result is a plain ELTTimeFrames.
      ELTTimeFrames tf = null;
        try {
          String timeFrameParams = xmlData.getAttributeStringValue(productionTimeIntervalKey, null);
          if(timeFrameParams != null) {
            tf = new ELTTimeFrames(timeFrameParams);
          }
        } catch(Exception e) {
          GlobalSystem.getLogFacility().error().write("Exception during getting time frame from XML: " + e);
        }

        return tf;
    }

}
