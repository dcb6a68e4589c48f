/*
 * Builds a chart label by filling a template string with field values from a record. The template
 * comes from the parameters passed in, or from this calculator's own parameter values when none
 * are passed, and a filler held by this instance is pointed at the record before formatting.
 */
package com.zalrizo.report.chart.calculators;

import com.zalrizo.report.chart.IRPTLabelCalculatorParameters;
import com.zalrizo.report.record.IRPTRecord;
import com.zalrizo.report.record.RPTRecordFieldValueFiller;
import com.zalrizo.util.text.TextFormatter;

public class RPTTemplateLabelCalculator extends RPTLabelCalculatorBase
{
	public final static String IDENTIFIER = "TemplateLabelCalculator";
	public final static String PARAMETER_TEMPLATE_STRING = "templateString";

	private RPTRecordFieldValueFiller filler = new RPTRecordFieldValueFiller();

	public RPTTemplateLabelCalculator()
	{
		super(IDENTIFIER, new String[] {PARAMETER_TEMPLATE_STRING});
	}

	public String calculateLabel(IRPTRecord record, IRPTLabelCalculatorParameters parameters)
	{
		// The fallback to this calculator's own parameters happens only when the argument is null,
		// not when it lacks the template.
		Object tmpl = (parameters != null)
		              ? parameters.getParameterValue(PARAMETER_TEMPLATE_STRING)
					  : getParameterValue(PARAMETER_TEMPLATE_STRING);
		// The filler is a field of this instance, so the record set here stays in it between
		// calls; with no template the result is null.
		filler.setRecord(record);
		return (tmpl != null) ? TextFormatter.defaultFormat(tmpl.toString(), filler) : null;
	}
}
