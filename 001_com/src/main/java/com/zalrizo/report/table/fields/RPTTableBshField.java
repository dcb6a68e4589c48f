/*
 * Computes a table cell by evaluating a BeanShell expression from RPTTableScriptFieldMetaData
 * against each record. The constructor requires that metadata type and a non-null dependency list.
 * It then builds an interpreter whose namespace is an RPTBshRecordNameSpace over those
 * dependencies. Both value getters hand the interpreter, the record and the expression to static
 * helpers of RPTBshRecordNameSpace.
 */
package com.zalrizo.report.table.fields;

import bsh.Interpreter;
import bsh.NameSpace;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.fields.RPTBshRecordNameSpace;
import com.zalrizo.report.table.IRPTTableRecord;
import com.zalrizo.report.table.RPTAbstractTableElement;
import com.zalrizo.report.table.RPTTableElementSpec;

public class RPTTableBshField extends RPTTableFieldBase<IRPTTableFieldMetaData> implements
		IRPTStatefulField {

    /**
     * Each instance needs its own interpreter, so every clone gets a new one through
     * createInterpreter.
     */
    private Interpreter interpreter;
    private String expression;
    private String[] dependencies;

	public RPTTableBshField(IRPTTableFieldMetaData fieldMetaData) {
       super(fieldMetaData);
        if (!(fieldMetaData instanceof RPTTableScriptFieldMetaData)) {
            throw new IllegalStateException("Field meta data should be of \""
                    + RPTTableScriptFieldMetaData.class.getName() + "\" type");
        }
        RPTTableScriptFieldMetaData md = (RPTTableScriptFieldMetaData) fieldMetaData;
        expression = md.getExpression();

        dependencies = md.getDependencies();
        // The list feeds both the namespace and getDependencies, so a missing list is rejected up
        // front.
        if (dependencies == null) {
            throw new IllegalStateException("Dependencies should be specified");
        }
        createInterpreter();
    }

    private void createInterpreter() {
        interpreter = new Interpreter();
        NameSpace nameSpace = new RPTBshRecordNameSpace(interpreter, dependencies,
                null);
        interpreter.setNameSpace(nameSpace);
    }

	public String getStringValue(IRPTTableRecord rec, RPTAbstractTableElement te,
			RPTEvent fp) {
		return RPTBshRecordNameSpace.getStringValue(interpreter, rec, expression);
	}

	public double getNumericValue(IRPTTableRecord rec, RPTAbstractTableElement te,
			RPTEvent fp) {
		return RPTBshRecordNameSpace.getNumericValue(interpreter, rec, expression);
	}

    public Object[] getDependencies(RPTTableElementSpec override) {
        return dependencies;
    }

	@Override
	public Object clone() {
		RPTTableBshField obj = (RPTTableBshField)super.clone();
		//we should create new interpreter
		obj.createInterpreter();
		return obj;
	}
}
