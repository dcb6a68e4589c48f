/*
 * Declares a two-way mapping between field values and their aliases, with XML output and a
 * corrected copy built against one field's metadata.
 */
package com.zalrizo.report.util.importexport;

import com.zalrizo.util.IFieldMetaData;
import com.zalrizo.util.Pair;
import com.zalrizo.util.xml.XMLData;

import java.util.Collection;
import java.util.Set;

public interface IValueAliasesInfo {

    boolean put(String value, String alias);

    String getAlias(String value);

    String getValue(String alias);


    void convertToXML(XMLData xml);

    /**
     * The corrector passes null here when no messages are being logged.
     */
    IValueAliasesInfo getCorrectedInstance(IFieldMetaData fieldMetaData, Collection<String> wrongValues);

    Set<String> getValues();

    boolean isEmpty();

    Collection<Pair<String, String>> getValueAliasPairs();
}
