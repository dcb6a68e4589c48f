/*
 * Reads the three password policy minimums from integer attributes of one XML element and returns
 * them unchanged.
 */
package com.zalrizo.security.provider.xml;

import com.zalrizo.security.provider.IPasswordPolicyConfigProvider;
import com.zalrizo.util.xml.XMLData;

public class XmlPasswordPolicyConfigProvider implements IPasswordPolicyConfigProvider
{
    private static final String ATTR_MIN_LENGTH = "minLength";
    private static final String ATTR_MIN_ALPHABETIC_CHARACTERS = "minAlphabeticCharacters";
    private static final String ATTR_MIN_NUMERIC_CHARACTERS = "minNumericCharacters";

    /**
     * These fields are set only in the constructor, and the getters just return them.
     */
    protected int passwordMinLength_ = 0;
    protected int minAlphabeticCharacters_ = 0;
    protected int minNumericCharacters_ = 0;

    public XmlPasswordPolicyConfigProvider(XMLData configData)
    {
        // With null config data, or when an attribute is absent, each minimum keeps the value 0.
        // The values read are not checked against one another or for negatives.
        if(configData != null)
        {
            passwordMinLength_ = configData.getAttributeIntegerValue(ATTR_MIN_LENGTH, 0);
            minAlphabeticCharacters_ = configData.getAttributeIntegerValue(ATTR_MIN_ALPHABETIC_CHARACTERS, 0);
            minNumericCharacters_ = configData.getAttributeIntegerValue(ATTR_MIN_NUMERIC_CHARACTERS, 0);
        }
    }

    public int getPasswordMinLength()
    {
        return passwordMinLength_;
    }

    public int getPasswordMinAlphabeticCharacters()
    {
        return minAlphabeticCharacters_;
    }

    public int getPasswordMinNumericCharacters()
    {
        return minNumericCharacters_;
    }
}
