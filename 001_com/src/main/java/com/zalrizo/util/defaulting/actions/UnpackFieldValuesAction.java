package com.zalrizo.util.defaulting.actions;

import com.zalrizo.util.CollectedException;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.defaulting.DefaulterException;
import com.zalrizo.util.defaulting.IDefaulterCustomAction;
import com.zalrizo.util.defaulting.IDefaulterHelper;
import com.zalrizo.util.xml.XMLData;

/**
 * Simple action that has a (packed) field as a parameter and a list of (target) fields as advanced parameters. It
 * takes a value of the packed field and assigns its text sequences to the target fields in the order they are
 * defined. Substrings separators are defined in the "separator" attribute of the "advancedParams" node.
 *
 * Example:
 *
 * Event param = "2/3/87" advancedParams fields = "month day year" separator = "/"
 *
 * target fields values will be: month = "2" day = "3" year = "87"
 */
public class UnpackFieldValuesAction implements IDefaulterCustomAction
{
    private static String ACTION_NAME = "UnpackFieldValuesAction";
    private static String FIELDS_ATTRIBUTE = "fields";
    private static String SEPARATOR_ATTRIBUTE = "separator";

    private String compositeFieldName;
    private String[] fieldNames;
    private String separator;

    public void initialize(Object paramValue, XMLData advancedParams)
    {

        // The param holds the name of the packed field, and a blank name is rejected.
        if ((paramValue == null) || (paramValue.toString().trim().length() == 0))
        {
            throw new IllegalArgumentException("Composite field is not specified");
        }
        compositeFieldName = paramValue.toString();

        if (advancedParams == null)
        {
            throw new IllegalArgumentException("Advanced params are not specified");
        }
        // The order of these names decides which token each field receives. The first name gets
        // the first token.
        fieldNames = advancedParams.getAttributeArrayValue(FIELDS_ATTRIBUTE, true);
        separator = advancedParams.getAttributeStringValue(SEPARATOR_ATTRIBUTE);
    }

    public void perform(IDefaulterHelper defaulterHelper) throws DefaulterException
    {
        // Get composite value
        Object compositeObject = defaulterHelper.getValue(compositeFieldName);
        // With no packed value, the target fields are left untouched.
        if (compositeObject == null)
        {
            return;
        }

        String compositeValue = compositeObject.toString();
        String[] tokens =
                UtilityFunctions.getTokensWithFullDelimeter(compositeValue, separator, false, false);

        CollectedException collectedExceptions = null;

        // Extra tokens are ignored, and fields beyond the token count keep their values. For
        // example, "2/3" with "month day year" leaves year unchanged.
        for (int i = 0; i < fieldNames.length; i++)
        {
            if (i >= tokens.length)
            {
                break;
            }
            String s = tokens[i];
            // It is valid behaviour to set to empty string a value that already empty
            if ((s == null) || (s.length() == 0))
            {
                continue;
            }
            try
            {
                defaulterHelper.setValue(fieldNames[i], s);
            }
            catch (Throwable e)
            {
                if (collectedExceptions == null)
                {
                    collectedExceptions = new CollectedException();
                }
                collectedExceptions.addException(e);
            }
        }

        if (collectedExceptions != null)
        {
            throw DefaulterException.createActionExecutionError(ACTION_NAME, collectedExceptions);
        }
    }
}
