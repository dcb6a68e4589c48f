/*
 * A message preprocessor that takes its settings from XML configuration data.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.util.xml.XMLData;

public interface IELTConfigurableMessagePreprocessor extends IELTMessagePreprocessor
{
    void configure(XMLData msgProcessorConfigData);
}
