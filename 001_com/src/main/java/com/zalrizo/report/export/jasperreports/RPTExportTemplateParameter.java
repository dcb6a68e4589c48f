package com.zalrizo.report.export.jasperreports;

import com.zalrizo.report.export.IRPTExportTemplateParameter;
import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.value.Value;

import net.sf.jasperreports.engine.JRParameter;

/**
 *  Class is used to describe parameter of the report.<br>
 *  We need this parameter to run a report.
 *@see IRPTExportTemplateDescriptor
 */
public class RPTExportTemplateParameter implements IRPTExportTemplateParameter {
	// the JasperReports parameter
    JRParameter parameter_;
    //display to user?
    private final boolean hidden;
    //its meta data
    private final IFieldMetaData fieldMetaData; 
    private final boolean quoted;
    private final boolean unique;

    /**
     * 
     * @param parameter_ is JRParameter
     * @param fieldMetaData the field meta data
     * @param hidden is boolean
     * @param unique is boolean
     * @param quoted is boolean
     */
    public RPTExportTemplateParameter(JRParameter parameter_, IFieldMetaData fieldMetaData, boolean hidden, boolean unique, boolean quoted) {
        this.parameter_ = parameter_;
        this.fieldMetaData = fieldMetaData;
        this.hidden = hidden;
        this.unique = unique;
        this.quoted = quoted;
    }

    /**
     * @see IRPTExportTemplateParameter#getDefaultValue() 
     */
    @Override
    public Value getDefaultValue() {
        // Returns null when there is no default expression; callers must check isDefaultValue
        // first.
        if (!isDefaultValue()) {
            return null;
        }
        // A non-String parameter with a default gets an empty Value. For a String the raw
        // expression text is used as is, not evaluated, so quotes in the expression stay in the
        // result.
        Value retVal = new Value();
        if (String.class.equals(parameter_.getValueClass())) {
            retVal.setValue(parameter_.getDefaultValueExpression().getText());
        }
        return retVal;
    }

    /**
     * @see IRPTExportTemplateParameter#getParameterClass()
     */
    @Override
    public Class getParameterClass() {
        return parameter_.getValueClass();
    }

    /**
     * @see IRPTExportTemplateParameter#getParameterName()
     */
    @Override
    public String getParameterName() {
        return parameter_.getName();
    }

    /**
     * @see IRPTExportTemplateParameter#isDefaultValue()
     */
    @Override
    public boolean isDefaultValue() {
        return parameter_.getDefaultValueExpression() != null;
    }


    /**
     * @return the hidden
     */
    @Override
    public boolean isHidden() {
        return hidden;
    }

    /**
     * @return the field meta data
     */
    @Override
    public IFieldMetaData getFieldMetaData() {
        return this.fieldMetaData;
    }

    /**
     * @return the quoted
     */
    @Override
    public boolean shouldBeQuoted() {
        return this.quoted;
    }

    /**
     * @return the unique
     */
    @Override
    public boolean shouldBeUnique() {
        return this.unique;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The default value is shown only when one is defined, e.g. "region defaultValue = '...'".
        return getParameterName() + (isDefaultValue() ? " defaultValue = '" + getDefaultValue() + "'" : "");
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RPTExportTemplateParameter other = (RPTExportTemplateParameter) obj;
        // Equality depends only on the parameter name; the hidden, unique, quoted and metadata
        // fields are ignored. hashCode uses the same name, so equal instances share a hash bucket.
        if (this.parameter_ == null) {
            if (other.parameter_ != null) {
                return false;
            }
        } else if (!parameter_.getName().equals(other.parameter_.getName())) {
            return false;
        }
        return true;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return parameter_ == null ? 0 : UtilityFunctions.nullableHashCode(parameter_.getName());
    }
}
