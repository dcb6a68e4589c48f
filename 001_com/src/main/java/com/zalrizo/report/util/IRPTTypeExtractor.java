package com.zalrizo.report.util;

/**
 * IRPTTypeExtractor is used to work with bulk group elements.
 */
public interface IRPTTypeExtractor {
    /**
     * Extract type from given string.
     *
     * @param str given string
     * @return element type
     */
    public String extractTypeString(String str);
}
