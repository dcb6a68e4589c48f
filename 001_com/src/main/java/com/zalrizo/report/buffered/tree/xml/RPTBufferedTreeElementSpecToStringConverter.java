/*
 * Converts buffered tree element specs to and from their XML string form by reusing the buffered
 * spec converter and changing only the spec class reported and the spec objects created. Because
 * the inherited writer takes its type attribute from getElementSpecClass(), written strings carry
 * the tree type.
 */
package com.zalrizo.report.buffered.tree.xml;

import com.zalrizo.report.IRPTElementSpec;
import com.zalrizo.report.buffered.RPTBufferedElementSpec;
import com.zalrizo.report.buffered.tree.RPTBufferedTreeElementSpec;
import com.zalrizo.report.buffered.xml.RPTBufferedElementSpecToStringConverter;
import com.zalrizo.report.specconverters.IRPTElementSpecToStringConverter;
import com.zalrizo.report.specconverters.RPTCannotConvertSpecException;

public class RPTBufferedTreeElementSpecToStringConverter extends RPTBufferedElementSpecToStringConverter {
    
    private static RPTBufferedTreeElementSpecToStringConverter defaultConverter;
    /**
     * Returns one shared instance, created lazily on the first call; the second null check inside
     * the class lock stops two threads that both saw null from each creating one.
     */
    public static IRPTElementSpecToStringConverter getDefaultConverter() {
        if (null == defaultConverter) {
            synchronized(RPTBufferedTreeElementSpecToStringConverter.class) {
                if (null == defaultConverter) {
                    defaultConverter = new RPTBufferedTreeElementSpecToStringConverter();
                }
            }
        }
        return defaultConverter;
    }

    public Class getElementSpecClass() {
        return RPTBufferedTreeElementSpec.class;
    }

    public IRPTElementSpec convertStringToRPTElementSpec(String specString) throws RPTCannotConvertSpecException {
        // The parent parses the XML, enforces the non-empty string and root element rules, and
        // applies its defaults; only the parsed timeout and event count are passed into the tree
        // spec.
        RPTBufferedElementSpec bufferedSpec = (RPTBufferedElementSpec)super.convertStringToRPTElementSpec(specString);
        return new RPTBufferedTreeElementSpec(bufferedSpec.getTimeout(), bufferedSpec.getEventCount());
    }

    public IRPTElementSpec createDefaultSpec() {
        return new RPTBufferedTreeElementSpec();
    }
}
