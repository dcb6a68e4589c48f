/*
 * Holds the settings for a recent-average field: the name of the field to average and how many
 * recent values to include. The count arrives as text and is parsed when it is set.
 */
package com.zalrizo.recorddata.fields;

import com.zalrizo.recorddata.RDFieldMetaData;
import com.zalrizo.util.GlobalSystem;

public class RDRecentAvgFieldMetaData extends RDFieldMetaData {
	protected String fieldToAvg_;
	protected int numOfRecentValuesToAvg_;
	
	public void setFieldToAvg(String fieldToAvg) {
		fieldToAvg_ = fieldToAvg;
	}
	
	/**
	 * Text that does not parse, and any negative result, is logged and stored as 0. The field then
	 * treats the window as disabled and yields 0.0.
	 */
	public void setNumOfRecentValuesToAvg(String numOfRecentValuesToAvg) {
		try {
			numOfRecentValuesToAvg_ = Integer.parseInt(numOfRecentValuesToAvg);

		}
		catch (Throwable e) {
			numOfRecentValuesToAvg_ = 0;
			GlobalSystem.getLogFacility().error().write(new Object[] {"numOfRecentValuesToAvg attribute is not valid, exception: ", e});
		}
		if (numOfRecentValuesToAvg_ < 0) {
			numOfRecentValuesToAvg_ = 0;
			GlobalSystem.getLogFacility().error().write("numOfRecentValuesToAvg attribute is not positive");
		}
	}
	
	public String getFieldToAvg() {
		return fieldToAvg_;
	}
	
	public int getNumOfRecentValuesToAvg() {
		return numOfRecentValuesToAvg_;
	}
	
	@Override
	public String toString() {
		return "RDRecentAvgFieldMetaData[fieldToAvg=" + fieldToAvg_ + ", numOfRecentValuesToAvg=" + numOfRecentValuesToAvg_ + ", parent: " + super.toString() + "]";
	}
}
