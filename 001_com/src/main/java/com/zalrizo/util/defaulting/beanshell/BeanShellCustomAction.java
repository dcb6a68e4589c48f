/*
 * Runs a BeanShell script as a defaulter custom action. initialize builds one interpreter whose
 * namespace is a ValueProviderNameSpace, then takes the script from the "resource" attribute, else
 * from the param value, else from the first CDATA element of the advanced params. perform binds
 * the helper to that namespace and evaluates the script, so script variables read row values and
 * assignments to known fields write back through the helper.
 */
package com.zalrizo.util.defaulting.beanshell;

import bsh.EvalError;
import bsh.Interpreter;

import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterCustomAction;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.defaulting.actions.DefaulterCustomAction;
import com.zalrizo.util.xml.XMLData;

public class BeanShellCustomAction implements IDefaulterCustomAction
{
    private Interpreter interpreter;
    private String script;

    @Override
    public void initialize(Object paramValue, XMLData advancedParams)
    {
        try
        {
            // TODO: reusable tokenized interpreter?
            interpreter = new Interpreter();
            // Wrapping the default namespace routes variable lookups and assignments through the
            // value provider bound later in perform.
            interpreter.setNameSpace(new ValueProviderNameSpace(interpreter.getNameSpace(), null));
            String resource = advancedParams == null ? null : advancedParams.getAttributeStringValue("resource", null);
            if (resource != null)
                script = ResourceLoader.loadAsString(resource);
            else if (paramValue != null)
                script = paramValue.toString();
            else if (advancedParams != null)
                script = advancedParams.getCDATAElement(0);

            // A missing or empty script is rejected here rather than at evaluation time.
            if (script == null || script.isEmpty())
                throw new Exception(
                        "BeanShell script should be defined as param attr/resource attr of AdvancedParams/child CDATA element of AdvancedParams");
        }
        catch (Exception e)
        {
            // Resource loading errors and the missing-script error are all rethrown unchecked, so
            // a bad configuration fails initialize.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void perform(IDefaulterHelper defaulterHelper) throws DefaulterException
    {
        try
        {
            // Configure interpreter

            ValueProviderNameSpace nameSpace = (ValueProviderNameSpace)interpreter.getNameSpace();
            // TODO: reentrant aware local var maybe?
            synchronized (nameSpace)
            {
                try
                {
                    nameSpace.setValueProvider(defaulterHelper);
                    // Execute script
                    interpreter.eval(script);
                }
                finally
                {
                    // Unbinding in finally stops the helper being kept after the script, whether
                    // it succeeds or fails.
                    nameSpace.setValueProvider(null);
                }
            }
        }
        catch (EvalError e)
        {
            // Script errors are reported as an execution error of the custom action type.
            throw DefaulterException.createActionExecutionError(DefaulterCustomAction.ACTION_TYPE, e);
        }
    }

}
