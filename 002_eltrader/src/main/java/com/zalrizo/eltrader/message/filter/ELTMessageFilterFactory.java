/*
 * Builds and configures message filters from XML, returning null instead of throwing when the
 * element is missing or disabled, or when creating or configuring the filter fails. One overload
 * finds the first element with a given tag name, following includes, and uses its
 * implementationClass or a supplied default. The other takes a "MessageFilter" element and picks
 * the class from its attributes. Both create the class by name and call configure on the same
 * element, logging and dropping the instance if configure throws.
 */
package com.zalrizo.eltrader.message.filter;

import com.zalrizo.eltrader.ELTSystem;
import com.zalrizo.util.ISizedIterator;
import com.zalrizo.util.UtilityFunctions;
import com.zalrizo.util.xml.XMLData;

/**
 * Helper class to create ELTMessageFilter-instances.
 */
public final class ELTMessageFilterFactory {

    public static IELTMessageFilter createFilter(
        String tagName, String defaultClassImplementation, XMLData xml) {
        IELTMessageFilter result = null;

        // Only the first matching element is used and any others are ignored. A null or empty
        // result gives no filter.
        ISizedIterator cfgIt = xml.getDocumentPartsByTagNameWithIncludes(tagName, false);
        XMLData cfg = ((null != cfgIt) && (cfgIt.size() > 0) ? (XMLData)cfgIt.next() : null);

        if (null != cfg) {
            String className = cfg.getAttributeStringValue("implementationClass", defaultClassImplementation);
            // A disabled element yields null without the class ever being created.
            if (!cfg.getAttributeBooleanValue("disabled", false)) {
                ELTSystem.getLogFacility().debug().
                    write(tagName + ": " + className);

                result =
                    (IELTMessageFilter)
                    UtilityFunctions.instantiateObject(className);

                // Catching Throwable also covers runtime errors inside the filter's parseConfig.
                // The instance is then discarded so the caller never gets a half-configured
                // filter.
                try {
                    if (null != result)
                        result.configure(cfg);
                } catch(Throwable t) {
                    ELTSystem.getLogFacility().warning().write(t);
                    result = null;
                }
            }
        }

        return result;
    } //createFilter() - general convenience method


    public static IELTMessageFilter createFilter(XMLData cfg) {
        IELTMessageFilter result = null;

        // An element with another name, or one marked disabled, gives null without any log entry.
        if ((null != cfg) &&
            cfg.getName().equals("MessageFilter") &&
            !cfg.getAttributeBooleanValue("disabled", false)) {
            final String attrCondition = cfg.getAttributeStringValue("condition", null);
            final String attrMsgTypes = cfg.getAttributeStringValue("msgTypes", null);
            final String attrImplClassName = cfg.getAttributeStringValue("implementationClass", null);

            // With none of the three attributes there is no way to choose a class, so the error is
            // logged and null is returned.
            if ((null == attrCondition) &&
                (null == attrMsgTypes) &&
                (null == attrImplClassName)) {
                ELTSystem.getLogFacility().error().
                    write("Either 'condition' or 'msgTypes' or 'implementationClass' attribute "+
                          "should be specified in: " + cfg.stringValue(XMLData.FORMAT_ONE_LINE));
            }
            else
            if ((null == attrImplClassName) && (null != attrCondition) && (null != attrMsgTypes)) {
                ELTSystem.getLogFacility().error().
                    write("Attributes 'condition' and 'msgTypes' cannot be specified both "
                        + "at the same time in: " + cfg.stringValue(XMLData.FORMAT_ONE_LINE));
            }
            else {
                String className = attrImplClassName;

                // condition selects ELTMessageFilterExpr, otherwise msgTypes selects
                // ELTMessageFilterByType. For example, msgTypes="D, F" alone creates the by-type
                // filter.
                if (null == className) {
                    if (null != attrCondition)
                        className = ELTMessageFilterExpr.class.getName();
                    else
                    if (null != attrMsgTypes)
                        className = ELTMessageFilterByType.class.getName();
                }

                if (null != className) {
                    //initialize and configure an object
                    result =
                        (IELTMessageFilter)
                        UtilityFunctions.instantiateObject(className);

                    try {
                        if (null != result)
                            result.configure(cfg);
                    } catch(Throwable t) {
                        ELTSystem.getLogFacility().warning().write(t);
                        result = null;
                    }
                }
            }
        }

        return result;
    } //createFilter() - from a "<MessageFilter ...>" element

} //class
