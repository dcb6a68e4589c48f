/*
 * Computes a table field's value by running a script expression taken from script field meta data,
 * with the declared dependency names handed to a record binding. The constructor checks the meta
 * data type, requires dependencies and then compiles the script. Both value getters pass the
 * compiled script and the current record to static helpers on the binding. Cloning compiles again,
 * so each copy holds its own Script instance.
 */
package com.zalrizo.report.table.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.fields.RPTGroovyRecordBinding;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

public class RPTTableGroovyField extends RPTTableFieldBase implements IRPTStatefulField
{

	private Script script;
	private String expression;
	private String[] dependencies;

	public RPTTableGroovyField( IRPTTableFieldMetaData metaData_ )
	{
		super(metaData_);
		if ( !(metaData_ instanceof RPTTableScriptFieldMetaData) )
			throw new IllegalStateException("Field meta data should be of \""+RPTTableScriptFieldMetaData.class.getName()+"\" type");

		RPTTableScriptFieldMetaData md = (RPTTableScriptFieldMetaData) metaData_;
		this.expression = md.getExpression();
		this.dependencies = md.getDependencies();
		// Null dependencies are rejected here, before compileScript passes them to the binding.
		if ( this.dependencies == null )
			throw new IllegalStateException("Dependencies should be specified");

		compileScript();
	}

	private void compileScript()
	{
		// The binding is built from the dependency names, and the shell parses the expression
		// against it.
		RPTGroovyRecordBinding binding = new RPTGroovyRecordBinding(dependencies);
		GroovyShell shell = new GroovyShell(binding);
		script = shell.parse(expression);
	}

	public String getStringValue(IRPTTableRecord record_, RPTAbstractTableElement forElement_, RPTEvent event_)
	{
		return RPTGroovyRecordBinding.getStringValue(script, record_);
	}

	public double getNumericValue(IRPTTableRecord record_, RPTAbstractTableElement forElement_, RPTEvent event_)
	{
		return RPTGroovyRecordBinding.getNumericValue(script, record_);
	}

	public Object[] getDependencies(RPTTableElementSpec forElementSpec_)
	{
		return dependencies;
	}

	public RPTTableGroovyField clone()
	{
		RPTTableGroovyField clone = (RPTTableGroovyField) super.clone();
		// super.clone copies the script reference. Compiling again gives the clone a separate
		// Script and binding, because both getters evaluate through that instance.
		clone.compileScript();
		return clone;
	}
}
