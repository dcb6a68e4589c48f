/*
 * A tree field computed by a Groovy script taken from script metadata. The constructor parses the
 * expression once, with a binding built from the declared dependency names. Value lookups hand the
 * script and the context node to RPTGroovyRecordBinding. Same-level dependencies are exactly the
 * declared names, and there are none below. Clone reparses, so each copy gets its own Script and
 * binding.
 */
package com.zalrizo.report.tree.fields;

import com.zalrizo.report.RPTEvent;
import com.zalrizo.report.fields.IRPTStatefulField;
import com.zalrizo.report.fields.RPTGroovyRecordBinding;
import com.zalrizo.report.tree.RPTNode;
import com.zalrizo.report.tree.RPTTreeElement;
import com.zalrizo.report.tree.RPTTreeElementSpec;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

public class RPTTreeGroovyField extends RPTTreeFieldBase implements IRPTStatefulField {
    private Script script;
    private String expression;
    private String[] dependencies;

	public RPTTreeGroovyField(IRPTTreeFieldMetaData metaData) {
        super(metaData);
        if (metaData instanceof RPTTreeScriptFieldMetaData) {
            RPTTreeScriptFieldMetaData data = (RPTTreeScriptFieldMetaData) metaData;
            this.expression = data.getExpression();
            this.dependencies = data.getDependencies();
            // Null is rejected because the names seed both the binding and the same-level
            // dependencies.
            if (this.dependencies == null) {
                throw new IllegalStateException("Dependencies should be specified");
            }
            parseScript ();
        } else {
            throw new IllegalStateException(
                    "Field meta data should be of \"" +
                    RPTTreeScriptFieldMetaData.class.getName() +
                    "\" type");
        }
    }

    private void parseScript() {
        Binding binding = new RPTGroovyRecordBinding(dependencies);
        GroovyShell shell = new GroovyShell(binding);

        script = shell.parse(expression);
    }

    public String getStringValue(RPTNode contextNode, RPTTreeElement treeElement, RPTEvent event) {
        // treeElement and event are not used by either value method.
        return RPTGroovyRecordBinding.getStringValue(script, contextNode);
    }

    public double getNumericValue(RPTNode contextNode, RPTTreeElement treeElement, RPTEvent event) {
        return RPTGroovyRecordBinding.getNumericValue(script, contextNode);
	}

    public Object[] getSameLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
        return dependencies;
    }

    public Object[] getLowerLevelDependencies(RPTTreeElementSpec treeSpec, Object groupingIdentifier) {
		return NO_FIELD_DEPENDENCIES;
	}

    public RPTTreeGroovyField clone() {
        RPTTreeGroovyField field = (RPTTreeGroovyField) super.clone();
        // Reparsing creates a new binding and Script instead of sharing the original's.
        field.parseScript();
        return field;
    }
}
