/*
 * Provider postprocessor that prints to standard output a separator line and then, for each field
 * the checker reports as changed, the field number and its new value; initialize does nothing.
 */
package com.zalrizo.recorddata;

import com.zalrizo.util.IIntIterator;

public class SimulatorPostprocessor  implements IRDProviderPostprocessor 
{

	public SimulatorPostprocessor() {
	}


	public void initialize( IRDRecordFacilityForProvider facility ) {
	}


	public void process( IRDRecord record, IRDRecordFieldChecker fieldChecker ) {
		System.out.println("\n===========================================");
		IIntIterator iterator = fieldChecker.getFieldIterator();
		while ( iterator.hasNext() ) {
			int field = iterator.next();
			if ( fieldChecker.hasFieldChanged(field) ) {
				// Numeric fields print as double values, all others as strings.
				if ( record.getContext().isFieldNumeric(field) ) {
					System.out.print(" changed " + field + ": " + record.getDoubleFieldValue(field));
				}
				else {
					System.out.print(" changed " + field + ": " + record.getStringFieldValue(field) );					
				}
			}
		}
	}
}
