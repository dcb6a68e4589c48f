/*
 * BeanShell namespace that looks script variables up in a settable value provider before its own
 * scope, and sends assignments to defaulter fields when the provider is a defaulter helper.
 */
package com.zalrizo.util.defaulting.beanshell;

import bsh.NameSpace;
import bsh.UtilEvalError;

import com.zalrizo.util.IValueProvider;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.value.Value;

public class ValueProviderNameSpace extends NameSpace
{
    private static final long serialVersionUID = -289469035302879429L;
    private IValueProvider valueProvider;

    public ValueProviderNameSpace(NameSpace parent, String name)
    {
        super(parent, name);
    }

    public void setValueProvider(IValueProvider valueProvider)
    {
        this.valueProvider = valueProvider;
    }

    @Override
    public Object getVariable(String name) throws UtilEvalError
    {
        // A provider must be set before any lookup; a null result falls back to ordinary script
        // variables.
        Object value = valueProvider.getValue(name);
        if (value == null)
            return super.getVariable(name);

        if (value instanceof Value)
        {
            Value valueObj = (Value)value;
            // Types that can be numeric come back as a double so script arithmetic works; other
            // Values come back as strings.
            if (Value.canHaveNumericRepresentation(valueObj.type()))
                return valueObj.doubleValue();
            return valueObj.stringValue();
        }
        return value.toString();
    }

    @Override
    public void setVariable(String name, Object value, boolean recurse) throws UtilEvalError
    {
        // Only names the field metadata knows are written through the helper; any other name stays
        // an ordinary script variable.
        if (valueProvider instanceof IDefaulterHelper
                && ((IDefaulterHelper)valueProvider).getFieldsMetaData().getFieldMetaDataById(name) != null)
        {
            ((IDefaulterHelper)valueProvider).setValue(name, value);
        }
        else
        {
            super.setVariable(name, value, recurse);
        }
    }
}
