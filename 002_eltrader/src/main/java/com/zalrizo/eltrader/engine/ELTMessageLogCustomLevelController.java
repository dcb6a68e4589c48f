/*
 * Decides whether a message goes to the message log, using a sorted list of excluded message
 * types. A message is kept out whenever field 16588 is set to true. Otherwise, a set field 112
 * forces logging unless invertFilter is set. Any other message is logged only when its type is
 * absent from the list.
 */
package com.zalrizo.eltrader.engine;

import com.zalrizo.eltrader.message.ELTMessage;
import com.zalrizo.util.UtilityFunctions;

import java.util.Arrays;
import java.util.Comparator;

public class ELTMessageLogCustomLevelController {
    private String[] msgTypes;
    private boolean invertFilter;
    private Comparator stringComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            return ((String)o1).compareTo((String)o2);
        }
    };

    public ELTMessageLogCustomLevelController(String msgTypeStr, boolean invert) {
        initialize(UtilityFunctions.getTokens(msgTypeStr, ",", true), invert);
    }

    public ELTMessageLogCustomLevelController(String[] msgTypeArray, boolean invert) {
        initialize(msgTypeArray, invert);
    }

    public final boolean isMessageForLog(ELTMessage message)
    {
        if ((message.isFieldSet(16588)) && (message.getFieldValue(16588).booleanValue())) {
            return false;
        }
        if ((message.isFieldSet(112)) && (!invertFilter)) {
            return true;
        }
        String msgType = message.msgType();
        // binarySearch needs msgTypes sorted with the same comparator, which initialize ensures; a
        // negative result means the type is not listed.
        return Arrays.binarySearch(this.msgTypes, msgType, this.stringComparator) < 0;
    }

    protected void initialize(String[] msgTypeArray, boolean invert)
    {
        // A null list becomes empty, so every message type passes the final check.
        if (null == msgTypeArray) {
            msgTypeArray = new String[0];
        }
        this.invertFilter = invert;
        this.msgTypes = msgTypeArray;
        // The array is sorted in place, so a caller's array passed to the array constructor is
        // reordered.
        Arrays.sort(this.msgTypes, this.stringComparator);
    }
}
