/*
 * Drains an iterator into a growing list of connection message ids; getData returns them as an int
 * array in read order.
 */
package com.zalrizo.eltrader.engine.filedb;

import com.zalrizo.util.IntArrayList;

public class ELTFdbIntsListener {

    private static final int INITIAL_CAPACITY = 10000;

    private final IntArrayList msgIds = new IntArrayList(INITIAL_CAPACITY);

    public void readFromIterator(IELTFdbMessageTableIterator iterator) throws ELTFdbException {
        while (iterator.next()) {
            msgIds.add(iterator.getConnectionMsgId());
        }
    }

    public final int[] getData() {
        return msgIds.toArray();
    }

}
