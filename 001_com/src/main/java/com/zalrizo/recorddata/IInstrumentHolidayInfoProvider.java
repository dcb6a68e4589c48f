/*
 * Reports whether the given instrument is on a holiday.
 */
package com.zalrizo.recorddata;

public interface IInstrumentHolidayInfoProvider {

  public boolean isInstrumentHoliday(String pInstrument);
}
