package com.zalrizo.util.configprovider;

import com.zalrizo.util.xml.XMLData;

/**
 * Reads a string value out of an XML attribute element.
 */
public interface IStringValueConfigProvider
{
   /**
    * @return the value of the property
    */
   String getAttributeStringValue(XMLData attrib);
   
}
// End of IStringValueConfigProvider interface definition
