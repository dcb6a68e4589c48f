/*
 * Computes a field value by evaluating the given field value's text as a BeanShell script, with
 * the data provider bound so that script variables resolve through it.
 */
package com.zalrizo.util.defaulting.beanshell;

import bsh.EvalError;
import bsh.Interpreter;

import com.zalrizo.util.defaulting.IDefaulterDataProvider;
import com.zalrizo.util.defaulting.IFieldValueProvider;

public class BeanShellFieldValueProvider implements IFieldValueProvider
{
    /**
     * One interpreter and namespace are reused for every getValue call on this instance.
     */
    private final Interpreter interpreter;

    public BeanShellFieldValueProvider()
    {
        interpreter = new Interpreter();
        interpreter.setNameSpace(new ValueProviderNameSpace(interpreter.getNameSpace(), null));
        // TODO: enable imports of BeanShellUtil
    }

    @Override
    public Object getValue(Object targetFieldId, IDefaulterDataProvider dataProvider, Object fieldValue)
    {
        ValueProviderNameSpace nameSpace = (ValueProviderNameSpace)interpreter.getNameSpace();
        String script = fieldValue.toString();
        try

        {
            // The provider is bound just before evaluation, and the script's result is returned as
            // it is.
            nameSpace.setValueProvider(dataProvider);
            return interpreter.eval(script);
        }
        catch (EvalError e)
        {
            // TODO: error handling?
            throw new RuntimeException(e);
        }
        finally
        {
            // TODO: isolate loop-protection algorithm from value provider and apply it here
            nameSpace.setValueProvider(null);
        }
    }

}
