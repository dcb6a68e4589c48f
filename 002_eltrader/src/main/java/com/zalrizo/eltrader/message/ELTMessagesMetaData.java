/*
 * Registry of field-group metadata keyed by message id, with header and trailer stored in the same
 * map under two reserved ids.
 */
package com.zalrizo.eltrader.message;

import java.util.HashMap;
import java.util.Iterator;

public class ELTMessagesMetaData {

    /**
     * Maps String ids to ELTFieldGroupMetaData; the getters cast each stored value back.
     */
    protected HashMap messagesMetaData_;

    public ELTMessagesMetaData() {
        messagesMetaData_ = new HashMap();
    }

    /**
     * Replaces any entry already stored under the same id.
     */
    public void addMessageMetaData(String id, ELTFieldGroupMetaData data) {
        messagesMetaData_.put(id, data);
    }

    public void addHeaderMetaData(ELTFieldGroupMetaData data) {
        addMessageMetaData(HEADER_ID, data);
    }

    public void addTrailerMetaData(ELTFieldGroupMetaData data) {
        addMessageMetaData(TRAILER_ID, data);
    }

    public void removeMessageMetaData(String id) {
        messagesMetaData_.remove(id);
    }

    /**
     * The result includes HEADER_ID and TRAILER_ID whenever header or trailer metadata has been
     * added.
     */
    public Object[] getMessagesId() {
        return messagesMetaData_.keySet().toArray();
    }

    public Iterator getMessagesIdIterator() {
        return messagesMetaData_.keySet().iterator();
    }

    public ELTFieldGroupMetaData getHeaderMetaData() {
        return (ELTFieldGroupMetaData) messagesMetaData_.get(HEADER_ID);
    }

    public ELTFieldGroupMetaData getTrailerMetaData() {
        return (ELTFieldGroupMetaData) messagesMetaData_.get(TRAILER_ID);
    }

    /**
     * Returns null for an id that has no entry.
     */
    public ELTFieldGroupMetaData getMessageMetaData(String id) {
        return (ELTFieldGroupMetaData) messagesMetaData_.get(id);
    }

    public static final String HEADER_ID = "_HeaderMetaData_";

    public static final String TRAILER_ID = "_TrailerMetaData_";

};
