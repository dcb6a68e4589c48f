/*
 * Declares what chart initialization reads from a provider: an optional coordinate calculator
 * registry, plus calculators and chart metadata exposed as a count and access by index below it.
 */
package com.zalrizo.report.system.chart;

import com.zalrizo.report.chart.IRPTChartMetaData;
import com.zalrizo.report.chart.IRPTCoordinateCalculator;
import com.zalrizo.report.chart.RPTCoordinateCalculatorRegistry;
import com.zalrizo.report.system.IRPTElementSystemConfigProvider;

public interface IRPTChartSystemConfigProvider extends IRPTElementSystemConfigProvider
{
	RPTCoordinateCalculatorRegistry getCoordinateCalculatorRegistry();
	int getCoordinateCalculatorCount();
	IRPTCoordinateCalculator getCoordinateCalculatorAt(int i);
	int getChartMetaDataCount();
	IRPTChartMetaData getChartMetaDataAt(int i);
}
