package com.zalrizo.eltrader.message.filter;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.BadConfigInfoException;
import com.zalrizo.util.IExternalizable;
import com.zalrizo.util.xml.XMLData;
import com.zalrizo.util.xml.XMLException;

/**
 * Interface to provide a sort of message filtering by any criteria.
 */
public interface IELTMessageFilter
extends IExternalizable {

    /**
     * Configure the filter from the given configuration data.
     */
    void configure(XMLData aConfig)
    throws XMLException, BadConfigInfoException;

    /**
     * @return true if ELTMessage passes the filter, false otherwise.
     */
    boolean accept(ELTMessage msg);

} //intf
